/*
 * Makes the hint image visible as soon as its animation begins; the end and repeat events need no
 * handling.
 */
package com.ralnevio.facesdk;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Shows the start screen's hint image while it fades in, unless the screen is closing.
 */
class HintAnimationListener implements Animation.AnimationListener {
    private final Activity activity;
    private final ImageView imageView;

    HintAnimationListener(Activity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The isFinishing check keeps a screen that is already closing from bringing the image
        // back into view.
        if (!activity.isFinishing()) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
