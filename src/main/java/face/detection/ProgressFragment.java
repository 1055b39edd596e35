/*
 * Inflates the progress layout and tints its indeterminate spinner with the accent color; the base
 * fragment gets no action view.
 */
package face.detection;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import res.ColorRes;
import resource.ids.LayoutIds;
import res.ViewIds;

import ui.BaseUiFragment;

public final class ProgressFragment extends BaseUiFragment {
    @Override
    protected View findActionView(View parent) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(LayoutIds.progress, container, false);
        ProgressBar progress = parent.findViewById(ViewIds.progress);
        int accentColor = getResources().getColor(ColorRes.accent);
        // SRC_ATOP keeps the spinner's shape and alpha and replaces its color with the accent.
        progress.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        return parent;
    }
}
