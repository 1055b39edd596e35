/*
 * Base fragment that picks up the hosting activity as its listener on attach and routes a click on
 * the subclass-chosen action view to onAction. Subclasses call bindViews once their layout is
 * inflated. The listener is set in onAttach and cleared in onDetach, and while it is null a click
 * only logs an error.
 */
package ui;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import logging.Logger;

public abstract class BaseUiFragment<T extends UiListener> extends Fragment {
    protected T listener;

    protected abstract View findActionView (View parent);

    protected void bindViews (View parent) {
        View actionView = findActionView(parent);
        if (actionView != null) {
            actionView.setOnClickListener(view -> onActionClick(view));
        }
    }

    private void onActionClick (View view) {
        notifyListener();
    }

    protected void notifyListener() {
        if (listener == null) {
            Logger.error("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onAction();
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        // If the activity does not implement UiListener, listener stays null and every
        // notification just logs.
        if (activity instanceof UiListener) {
            listener = (T) activity;
        }
    }

    @Override
    public void onDetach () {
        super.onDetach();

        listener = null;
    }
}
