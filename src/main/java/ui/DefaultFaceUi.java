/*
 * Concrete face UI that supplies FaceUiView with a layout and four views (close, back, menu and
 * hint title) and recolors them for a light or dark theme. Each find hook both returns its view
 * and stores it in a field, so the tint and theme methods can reach the views later. Each of those
 * methods returns early while its field is null, as it is before onCreateView. onStateChanged,
 * reached from FaceUiView.applyBrightness, handles theme changes. notifyToggle adds a menu icon
 * swap to the base toggle notification.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.camera.DrawableIds;

import res.ColorRes;
import resource.ids.LayoutIds;
import res.ViewIds;

public class DefaultFaceUi extends FaceUiView {
    private View backButton;
    private View closeButton;
    private View menuButton;
    private TextView titleView;

    @Override
    public void onBoundsChanged (RectF newRect) {

    }

    @Override
    protected int getLayoutId () {
        return LayoutIds.defaultFaceUi;
    }

    @Override
    protected View findActionView (View parent) {
        // The close button is the base action view, so its click reaches UiListener.onAction
        // through BaseUiFragment.
        return closeButton = parent.findViewById(ViewIds.closeButton);
    }

    @Override
    protected View findRootActionView (View parent) {
        // FaceUiView stores this back button as its primary action view, so a click calls
        // onPrimaryAction.
        return backButton = parent.findViewById(ViewIds.backButton);
    }

    @Override
    protected TextView findHintView (View parent) {
        return titleView = parent.findViewById(ViewIds.hintText);
    }

    @Override
    protected View findPrimaryActionView (View parent) {
        // The menu button becomes FaceUiView's secondary action view, whose click requests the
        // opposite of the listener's toggled state.
        return menuButton = parent.findViewById(ViewIds.menuButton);
    }

    @Override
    public void notifyToggle (boolean state) {
        // Notify activity about new state
        super.notifyToggle(state);

        // Update menu icon
        updateMenuIcon(state);
    }

    @Override
    public void onStateChanged (boolean lightTheme) {
        // Example: lightTheme true tints the three buttons Color.BLACK and false tints them
        // Color.WHITE; the title takes its colors from resources in applyTheme.
        int tintColor = getThemeColor(lightTheme);
        tintCloseButton(tintColor);
        tintBackButton(tintColor);
        tintMenuButton(tintColor);
        applyTheme(lightTheme);
    }

    protected int getThemeColor (boolean lightTheme) {
        return lightTheme ? Color.BLACK : Color.WHITE;
    }

    protected void applyTheme (boolean lightTheme) {
        // Set title background
        Context context = getContext();
        if (context != null) {
            // Without a context only the background step is skipped; the text color step below
            // still runs.
            setTitleBackground(getIconDrawable(context, lightTheme));
        }
        int textColor = getTintColor(lightTheme);
        setTitleTint(textColor);
    }

    protected int getTintColor(boolean lightTheme) {
        return getResources().getColor(lightTheme ? ColorRes.lightThemeText : ColorRes.darkThemeText);
    }

    protected Drawable getIconDrawable(Context context, boolean lightTheme) {
        return ContextCompat.getDrawable(context, lightTheme ? DrawableIds.lightThemeBackground : DrawableIds.darkThemeBackground);
    }

    protected void setTitleBackground (Drawable drawable) {
        if (titleView == null) {
            // Not inflated yet
            return;
        }

        titleView.setBackground(drawable);
    }

    protected void setTitleTint (int color) {
        if (titleView == null) {
            // Not inflated yet
            return;
        }

        titleView.setTextColor(color);
    }

    protected void tintBackButton (int color) {
        if (backButton == null) {
            // Not inflated yet
            return;
        }

        // The color filter needs an ImageButton; any other view type keeps its colors.
        if (!(backButton instanceof ImageButton)) {
            return;
        }

        ((ImageButton) backButton).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    protected void tintMenuButton (int color) {
        if (menuButton == null) {
            // Not inflated yet
            return;
        }

        if (!(menuButton instanceof ImageButton)) {
            return;
        }

        ((ImageButton) menuButton).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    protected void tintCloseButton (int color) {
        if (closeButton == null) {
            // Not inflated yet
            return;
        }

        if (!(closeButton instanceof ImageButton)) {
            return;
        }

        ((ImageButton) closeButton).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A true state picks cameraForegroundId and false picks cameraBackgroundId. The swap is
     * skipped unless the menu view is an ImageButton and a context is available.
     */
    protected void updateMenuIcon (boolean lightTheme) {
        if (menuButton == null) {
            // Not inflated yet
            return;
        }

        if (!(menuButton instanceof ImageButton)) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        ((ImageButton) menuButton).setImageDrawable(ContextCompat.getDrawable(context, lightTheme ? DrawableIds.cameraForegroundId : DrawableIds.cameraBackgroundId));
    }
}
