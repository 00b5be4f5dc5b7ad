/*
 * Builds the screen from the MoreGames singleton. It decodes the button and icon paths into
 * bitmaps, adds one 64dp tappable view per icon that decodes, and may animate the panel. Taps go
 * back to MoreGames by icon position, and every close passes through finish, which sends the
 * notice.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.common.android.R;
import com.common.android.moregame.moregameanimation.MoreGameAnimation;
import com.common.android.utils.TLog;

/**
 * The more-games screen started by MoreGames.show(): the button image and the app icons that
 * MoreGames holds. Extra "an" picks the entry animation. Closing it sends the disappear notice.
 */
public class MoreGamesActivityForJNI extends Activity {
    private static final String TAG = "MoreGamesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MoreGames moreGames = MoreGames.getInstance();
        // Without the singleton there are no paths to show, so the screen closes before any layout
        // is set. The overridden finish then sends no notice, because the singleton is still null.
        if (moreGames == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_more_games);

        Bitmap button = decode(moreGames.getButtonImagePath());
        if (button != null) {
            ((ImageView) findViewById(R.id.more_games_button_image)).setImageBitmap(button);
        }

        LinearLayout icons = findViewById(R.id.more_games_icons);
        // This converts 64dp to pixels: at density 2.0 each icon is 128 by 128 px.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        // Keys are positions in the full apps list, which clickedMoreGameButton expects.
        for (int i = 0; i < moreGames.moreGamesReultBean.IconsPath.size(); i++) {
            Bitmap icon = decode(moreGames.moreGamesReultBean.IconsPath.get(i));
            // An icon whose file is missing or cannot be decoded is skipped, so no view is added
            // and its position is never passed to moreGameIconChanged.
            if (icon == null) {
                continue;
            }
            // The position is copied to a final local so that each click listener captures its own
            // position.
            final int index = i;
            ImageView iconView = new ImageView(this);
            iconView.setImageBitmap(icon);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreGames.clickedMoreGameButton(index);
                }
            });
            icons.addView(iconView, new LinearLayout.LayoutParams(size, size));
            // This is called only for icons that were actually added to the row.
            moreGames.moreGameIconChanged(index);
        }

        findViewById(R.id.more_games_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Animation animation = null;
        // A missing extra reads as 0. Only the bounce and expand cases create an animation; any
        // other value leaves the panel still.
        switch (MoreGameAnimation.value(getIntent().getIntExtra("an", 0))) {
            case MGAT_BOUNCE:
                // Slides the panel down from one parent height above its place to its place over
                // 800 ms, bouncing at the end.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0);
                animation.setInterpolator(new BounceInterpolator());
                animation.setDuration(800);
                break;
            case MGAT_EXPAND:
                // Grows the panel from zero to full size around its own centre in 300 ms.
                animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(300);
                break;
            default:
                break;
        }
        if (animation != null) {
            findViewById(R.id.more_games_panel).startAnimation(animation);
        }
    }

    private Bitmap decode(String path) {
        // Null and empty paths return before BitmapFactory is called. decodeFile returns null for
        // a file it cannot read, and both cases give null to the caller.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            TLog.w(TAG, "can not decode " + path);
        }
        return bitmap;
    }

    @Override
    public void finish() {
        // The close button, the back key and the finish in onCreate all come through here, so the
        // disappear notice is sent from one place.
        super.finish();
        if (MoreGames.getInstance() != null) {
            MoreGames.getInstance().notifyMoreGamesClosed();
        }
    }
}
