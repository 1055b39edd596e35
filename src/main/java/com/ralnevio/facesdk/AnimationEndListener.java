/*
 * Clears the capture activity's animating flag when a hint animation finishes, so later processing
 * states can update the hint text and sector animation again.
 */
package com.ralnevio.facesdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimationEndListener extends AnimatorListenerAdapter {
    final FaceCaptureBaseActivity activity;

    AnimationEndListener(FaceCaptureBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.animating = false;
    }
}
