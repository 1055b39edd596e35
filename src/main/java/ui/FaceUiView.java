/*
 * Base for face-capture UI fragments. onCreateView inflates the subclass layout and asks the
 * subclass hooks for its action, hint and extra views, and bindViews wires their clicks to the
 * activity's FaceUiListener. The root action view triggers onPrimaryAction, and the primary action
 * view requests a toggle through notifyToggle, which subclasses can extend. The public setters
 * change visibility, enablement, hint text and message style, and each does nothing while its view
 * is missing. applyBrightness ties the toggled state to both window brightness and onStateChanged,
 * the theme hook that subclasses override.
 */
package ui;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnevio.facesdk.view.NotificationTextView;

import face.detection.MessageStyle;

import logging.Logger;

import res.ViewIds;

public abstract class FaceUiView extends BaseUiFragment<FaceUiView.FaceUiListener> {
    // Elements
    private View primaryActionView;
    /**
     * Filled from findPrimaryActionView and used as the toggle button, while primaryActionView
     * comes from findRootActionView.
     */
    private View secondaryActionView;
    /**
     * The same view that BaseUiFragment binds to onAction, kept here so setExtraVisibility can
     * reach it.
     */
    private View extraView;

    private TextView hintView;

    /**
     * Whether the front camera is in use, for UIs that show it.
     */
    protected boolean frontCamera;

    protected abstract int getLayoutId ();

    protected abstract View findRootActionView (View parent);

    protected abstract TextView findHintView (View parent);

    protected abstract View findPrimaryActionView (View parent);

    public void onBoundsChanged (RectF newRect) {

    }

    public void notifyToggle (boolean state) {
        if (listener == null) {
            Logger.error("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onToggle(state);
    }

    public void onStateChanged (boolean lightTheme) {

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        // The fields are filled before bindViews because bindViews attaches the click handlers to
        // them.
        if (view != null) {
            // Create actions bindings
            primaryActionView = findRootActionView(view);
            secondaryActionView = findPrimaryActionView(view);

            hintView = findHintView(view);

            extraView = findActionView(view);
        }

        bindViews(view);

        return view;
    }

    @Override
    public void onPause () {
        super.onPause();
    }

    @Override
    protected void bindViews (View parent) {
        super.bindViews(parent);

        if (primaryActionView != null) {
            primaryActionView.setOnClickListener(view -> onPrimaryClick(view));
        }

        if (secondaryActionView != null) {
            secondaryActionView.setOnClickListener(view -> onSecondaryClick(view));
        }

        // The showHelpTextAnimation argument defaults to false and only applies to a
        // NotificationTextView hint. Without an arguments bundle the animation setting is left
        // untouched.
        Bundle arguments = getArguments();
        if (arguments != null) {
            boolean showHelpTextAnimation = arguments.getBoolean("showHelpTextAnimation", false);
            if (hintView != null) {
                if (hintView instanceof NotificationTextView) {
                    ((NotificationTextView) hintView).setShowBlinkingAnimation(showHelpTextAnimation);
                }
            }
        }
    }

    private void onPrimaryClick (View view) {
        if (listener == null) {
            Logger.error("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onPrimaryAction();
    }

    private void onSecondaryClick (View view) {
        // Requests the opposite of the current toggled state; for example, isToggled false gives
        // notifyToggle(true). With no listener it passes false, and notifyToggle then logs the
        // error.
        notifyToggle(listener != null && !listener.isToggled());
    }

    public void clearHint () {
        if (hintView == null) {
            return;
        }
        // A NotificationTextView only has its hint text cleared, while a plain TextView is also
        // hidden with GONE; setHintText shows it again.
        if (hintView instanceof NotificationTextView) {
            ((NotificationTextView) hintView).setHintText(null);
        }else {
            hintView.setText(null);
            hintView.setVisibility(View.GONE);
        }
    }

    public void setPrimaryEnabled (boolean state) {
        if (primaryActionView == null) {
            return;
        }

        primaryActionView.setEnabled(state);
    }

    public void setPrimaryVisibility (int state) {
        if (primaryActionView == null) {
            return;
        }

        primaryActionView.setVisibility(state);
    }

    public void setExtraVisibility (int state) {
        if (extraView == null) {
            return;
        }

        extraView.setVisibility(state);
    }

    public void setSecondaryVisibility (int state) {
        if (secondaryActionView == null) {
            return;
        }

        secondaryActionView.setVisibility(state);
    }

    public void setMessageStyle (MessageStyle messageStyle) {
        if (!(hintView instanceof NotificationTextView)) {
            return;
        }
        if (messageStyle == null) {
            return;
        }
        // Any message style other than the two cases below leaves the hint style unchanged.
        switch (messageStyle){
            case eFL_MessageStyle_Normal:
                ((NotificationTextView) hintView).setNormalStyle();
                break;
            case eFL_MessageStyle_Alarm:
                ((NotificationTextView) hintView).setAlarmStyle();
                break;
        }
    }

    public void setHintText (String text){
        if (hintView == null) {
            return;
        }
        if (hintView instanceof NotificationTextView) {
            ((NotificationTextView) hintView).setHintText(text);
        }else {
            hintView.setText(text);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    public void setFrontCamera (boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    /**
     * Hides the hint, or shows it again; the next hint text shows it too.
     */
    public void setHintEnabled (boolean enabled) {
        if (hintView == null) {
            return;
        }

        hintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the whole UI.
     */
    public void setContentVisibility (int state) {
        View view = getView();
        if (view == null) {
            return;
        }

        view.setVisibility(state);
    }

    /**
     * Shows or hides the UI's progress view, in layouts that have one.
     */
    public void setProgressVisibility (int state) {
        View view = getView();
        // getView is null before onCreateView and after the view is destroyed; that case and a
        // layout without ViewIds.progress both return without effect.
        View progress = view == null ? null : view.findViewById(ViewIds.progress);
        if (progress == null) {
            return;
        }

        progress.setVisibility(state);
    }

    /**
     * Without a listener neither brightness nor theme changes. With one, the toggled state also
     * becomes the lightTheme flag passed to onStateChanged, even when the activity is gone.
     */
    public void applyBrightness (float brightness) {
        if (listener == null) {
            Logger.error("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        // Set brightness
        Activity activity = getActivity();
        if (activity != null) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // Example: when toggled the window gets full brightness 1f whatever value was passed;
            // otherwise it gets the given value, which the window attribute reads as 0 to 1, or as
            // the system default when negative.
            layoutParams.screenBrightness = listener.isToggled() ? 1f : brightness;
            activity.getWindow().setAttributes(layoutParams);
        }

        // Notify to change theme
        onStateChanged(listener.isToggled());
    }

    public interface FaceUiListener extends UiListener {
        /**
         * Read when the toggle button is clicked and in applyBrightness; onToggle receives the
         * requested new state.
         */
        boolean isToggled ();

        void onPrimaryAction ();

        // Toggle state
        void onToggle (boolean state);
    }
}
