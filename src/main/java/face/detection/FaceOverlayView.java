/*
 * Draws one drawable stretched over the padded rectangle supplied by the base view, with no
 * sectors of its own. The drawable is loaded once, in the constructor.
 */
package face.detection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.camera.DrawableIds;

public class FaceOverlayView extends SectorBaseView {
    private Drawable icon;

    public FaceOverlayView(Context context) {
        super(context);
        loadIcon();
    }

    private void loadIcon() {
        this.icon = ContextCompat.getDrawable(getContext(), DrawableIds.faceOverlay);
    }

    @Override
    protected void initSectors() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until paddedRect is set or if the drawable failed to load; the float
        // edges are truncated to ints.
        if (this.paddedRect != null && this.icon != null) {
            RectF rect = this.paddedRect;
            this.icon.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            this.icon.draw(canvas);
        }
    }
}
