/*
 * Three no-argument callbacks that follow the more-games flow from icons ready to screen closed.
 */
package com.common.android.moregame;

/**
 * More-games notices: images ready, screen (or store page) shown, and closed.
 */
public interface MoreGameListener {
    void onMoreGameIconDowloaded();

    void onMoreGameDidAppeared();

    void onMoreGameDidDisappeared();
}
