/*
 * Lists the more-game animation types with integer codes 0 to 2, and converts a code back to its
 * constant.
 */
package com.common.android.moregame.moregameanimation;

public enum MoreGameAnimation {
    MGAT_NORMAL(0),
    MGAT_BOUNCE(1),
    MGAT_EXPAND(2);
    private final int type;
    private MoreGameAnimation(int type)
    {
        this.type = type;
    }

    /**
     * Any code other than 0, 1 or 2, including negatives, falls back to MGAT_NORMAL rather than
     * throwing.
     */
    public static MoreGameAnimation value(int type)
    {
        if (type == 0)
        {
            return MoreGameAnimation.MGAT_NORMAL;
        }
        else if (type == 1)
        {
            return MoreGameAnimation.MGAT_BOUNCE;
        }
        else if (type == 2)
        {
            return MoreGameAnimation.MGAT_EXPAND;
        }
        return MoreGameAnimation.MGAT_NORMAL;
    }
}
