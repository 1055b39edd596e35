/*
 * Base view for a ring of sectors placed around an oval. The constructor reads three padding
 * dimensions and then calls initSectors. setOvalRectF grows the given oval into padded and outer
 * rectangles, and setNumSectors sets the angle of each sector.
 */
package face.detection;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import resource.ids.DimenIds;

public abstract class SectorBaseView extends View {
    protected final float paddingStroke;
    protected final Path sectorPath = new Path();
    protected final float paddingInner;
    protected final float paddingOuter;
    protected RectF outerRect;
    protected RectF paddedRect;
    protected RectF ovalRect;
    /**
     * -1 means no sector is set; setOvalRectF(null) resets it to this value.
     */
    protected int sectorNumber = -1;
    protected float sectorAngle;
    protected float baseAngle = 22.5F;

    protected abstract void initSectors();

    public SectorBaseView(Context context) {
        super(context);
        paddingInner = context.getResources().getDimension(DimenIds.paddingInner);
        paddingOuter = context.getResources().getDimension(DimenIds.paddingOuter);
        paddingStroke = context.getResources().getDimension(DimenIds.paddingStroke);
        // Runs after the paddings are set, so initSectors may read them, but before any subclass
        // field initializer has run.
        this.initSectors();
    }

    public int getSectorNumber() {
        return this.sectorNumber;
    }

    public void setNumSectors(int numSectors) {
        // 360 / 7 gives 51.43, so the sectors close the circle.
        this.sectorAngle = 360f / numSectors;
    }

    public void setOvalRectF(RectF ovalRect) {
        // Null clears the rectangles and the sector but leaves outerRect as it was.
        if (ovalRect == null) {
            this.paddedRect = null;
            this.ovalRect = null;
            this.sectorNumber = -1;
            return;
        }

        float strokeWidth = this.paddingStroke;
        float padding = this.paddingOuter;

        // Each side moves out by paddingOuter plus half the stroke, and outerRect moves a further
        // full stroke: left 100, padding 10 and stroke 4 give 88 and 84.
        paddedRect = new RectF(
                ovalRect.left - padding - strokeWidth / 2,
                ovalRect.top - padding - strokeWidth / 2,
                ovalRect.right + padding + strokeWidth / 2,
                ovalRect.bottom + padding + strokeWidth / 2
        );

        this.outerRect = new RectF(
                paddedRect.left - this.paddingStroke,
                paddedRect.top - this.paddingStroke,
                paddedRect.right + this.paddingStroke,
                paddedRect.bottom + this.paddingStroke
        );

        // ovalRect keeps the padded rectangle, not the argument.
        this.ovalRect = paddedRect;
    }

    public void setSectorNumber(int sectorNumber) {
        this.sectorNumber = sectorNumber;
    }
}
