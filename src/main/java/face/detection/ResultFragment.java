/*
 * Shows a capture result screen whose retry, close, preview, header, hint and footer views are
 * handed to CaptureFragment through the find hooks. applyState fills the status area from the
 * message ids that FaceCheck.getMessageIds produces and switches between a one-message and a
 * two-message look.
 */
package face.detection;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import logging.Logger;

import res.ColorRes;
import app.camera.DrawableIds;
import resource.ids.LayoutIds;
import res.StringIds;
import res.ViewIds;

import ui.CaptureFragment;

public final class ResultFragment extends CaptureFragment {
    private ImageView statusIcon;
    private ImageView secondaryIcon;
    private TextView statusText;
    private TextView secondaryText;

    @Override
    protected View findActionView(View parent) {
        return parent.findViewById(ViewIds.header);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null view from the base class skips the lookups below, and the fields then stay null.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
            return null;

        statusIcon = view.findViewById(ViewIds.statusIcon);
        statusText = view.findViewById(ViewIds.statusText);
        secondaryIcon = view.findViewById(ViewIds.secondaryIcon);
        secondaryText = view.findViewById(ViewIds.secondaryText);

        ProgressBar progress = view.findViewById(ViewIds.progress);
        int accentColor = getResources().getColor(ColorRes.accent);
        progress.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    @Override
    protected View findStateView(View parent) {
        return parent.findViewById(ViewIds.hint);
    }

    @Override
    protected void applyState(int[] messages) {
        // A null list, which getMessageIds returns for a missing or unmapped error, is shown as
        // the two-message case.
        if (messages == null) {
            messages = new int[]{StringIds.lowQualityMessage, StringIds.faceIssueMessage};
            Logger.warning("Not defined error caught");
        }

        // One message, e.g. [lowQualityMessage], shows that text with lowQualityIcon; any other
        // single id gets faceIssueIcon.
        if (messages.length == 1) {
            secondaryIcon.setVisibility(View.INVISIBLE);
            secondaryText.setVisibility(View.INVISIBLE);
            statusText.setText(messages[0]);

            int resId = messages[0] == StringIds.lowQualityMessage ? DrawableIds.lowQualityIcon : DrawableIds.faceIssueIcon;
            statusIcon.setImageResource(resId);
        } else {
            // Two messages, or an empty array, show the face-issue text and icon at the top and
            // reveal the secondary pair, whose content comes from the layout because nothing here
            // sets it.
            secondaryIcon.setVisibility(View.VISIBLE);
            secondaryText.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(DrawableIds.faceIssueIcon);
            statusText.setText(StringIds.faceIssueMessage);
        }
    }

    @Override
    protected View findExtraView(View parent) {
        return parent.findViewById(ViewIds.footer);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.result;
    }

    @Override
    protected View findSecondaryView(View parent) {
        return parent.findViewById(ViewIds.close);
    }

    @Override
    protected View findTertiaryView(View parent) {
        return parent.findViewById(ViewIds.preview);
    }

    @Override
    protected View findPrimaryView(View parent) {
        return parent.findViewById(ViewIds.retry);
    }
}
