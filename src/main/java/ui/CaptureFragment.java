/*
 * Capture-screen fragment whose layout and views come from subclass hooks. onCreateView inflates
 * getLayoutId and binds handlers that forward primary and secondary clicks to the activity's
 * CaptureListener. The show methods then switch which of three stored views is visible, and
 * showSecondary first lets the subclass fill in messages through applyState. Those methods
 * dereference the stored views directly, so they need onCreateView to have run with each find hook
 * returning a view.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger;

public abstract class CaptureFragment extends BaseUiFragment<CaptureFragment.CaptureListener> {
    private View primaryView;
    private View secondaryView;
    private View tertiaryView;

    protected abstract int getLayoutId ();

    protected abstract View findPrimaryView (View parent);

    protected abstract View findStateView (View parent);

    protected abstract View findSecondaryView (View parent);

    protected abstract View findTertiaryView (View parent);

    protected abstract void applyState (int[] messageIds);

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        bindViews(view);

        return view;
    }

    @Override
    protected void bindViews (View parent) {
        super.bindViews(parent);

        View primaryActionView = findPrimaryView(parent);
        if (primaryActionView != null) {
            primaryActionView.setOnClickListener(view -> onPrimaryClick(view));
        }

        View secondaryActionView = findSecondaryView(parent);
        if (secondaryActionView != null) {
            secondaryActionView.setOnClickListener(view -> onSecondaryClick(view));
        }

        // These fields are the views the show methods toggle: primaryView comes from
        // findTertiaryView, secondaryView from findStateView and tertiaryView from findExtraView.
        primaryView = findTertiaryView(parent);
        secondaryView = findStateView(parent);
        tertiaryView = findExtraView(parent);
    }

    protected abstract View findExtraView (View parent);

    private void onPrimaryClick (View view) {
        if (listener == null) {
            Logger.error("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onPrimary();
    }

    private void onSecondaryClick (View view) {
        if (listener == null) {
            Logger.error("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onSecondary();
    }

    public final void showPrimary () {
        primaryView.setVisibility(View.VISIBLE);
        secondaryView.setVisibility(View.INVISIBLE);
    }

    public final void showSecondary (int[] messageIds) {
        applyState(messageIds);

        primaryView.setVisibility(View.INVISIBLE);
        secondaryView.setVisibility(View.VISIBLE);
    }

    /**
     * showPrimary and showSecondary never touch tertiaryView, so once shown here it stays visible
     * until a caller hides it.
     */
    public final void showTertiary () {
        primaryView.setVisibility(View.INVISIBLE);
        secondaryView.setVisibility(View.INVISIBLE);
        tertiaryView.setVisibility(View.VISIBLE);
    }

    public interface CaptureListener extends UiListener {
        void onPrimary ();
        void onSecondary ();
    }
}
