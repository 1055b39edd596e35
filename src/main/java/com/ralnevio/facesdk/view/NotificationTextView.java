/*
 * Shows hints in a text view that hides itself for null or empty text and switches between the
 * normal and alarm colours. It blinks only when the text really changes and blinking is enabled.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatTextView;

import res.ColorRes;

/**
 * The capture hint: hidden while empty, in the normal or alarm colour, and blinking on each new
 * hint when blinking is on.
 */
public class NotificationTextView extends AppCompatTextView {
    private boolean showBlinkingAnimation;

    public NotificationTextView(Context context) {
        this(context, null);
    }

    public NotificationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts in the normal colour, so a new view never shows the alarm colour.
        setNormalStyle();
    }

    public void setShowBlinkingAnimation(boolean showBlinkingAnimation) {
        this.showBlinkingAnimation = showBlinkingAnimation;
    }

    public void setHintText(String text) {
        // Computed before setText, because afterwards the text would always match; repeating the
        // same hint therefore does not blink again.
        boolean changed = text != null && !text.contentEquals(getText());
        setText(text);
        setVisibility(text == null || text.isEmpty() ? INVISIBLE : VISIBLE);
        if (changed && showBlinkingAnimation) {
            Animation blink = new AlphaAnimation(0.2f, 1f);
            blink.setDuration(300);
            // One repeat plays the fade from 20% to full opacity twice, 600 ms in all.
            blink.setRepeatCount(1);
            startAnimation(blink);
        }
    }

    public void setNormalStyle() {
        setTextColor(getResources().getColor(ColorRes.hintNormal, null));
    }

    public void setAlarmStyle() {
        setTextColor(getResources().getColor(ColorRes.hintAlarm, null));
    }
}
