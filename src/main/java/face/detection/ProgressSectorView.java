/*
 * Draws one sector band whose thickness follows a progress value and which fades in or out with
 * its state. setProgress animates ovalRect outward from outerRect by paddingInner times progress,
 * and setState picks the colour and visibility. onDraw fills the band between the two ovals at the
 * angle of sectorNumber unless the view is hidden.
 */
package face.detection;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import logging.Logger;

import res.ColorRes;

public class ProgressSectorView extends SectorBaseView {
    // 0: shown, 1: hidden
    private int sectorState = 1;
    private Paint fillPaint;
    /**
     * Stored even before layout, so setState(0) and later animations start from it; a progress of
     * 0 makes ovalRect equal to outerRect, which onDraw skips.
     */
    private float progress;

    public ProgressSectorView(Context context) {
        super(context);
    }

    // Moves the inner edge from the previous progress by the progress change over animation steps 1..60.
    private void animateSector(float previousProgress, float progressChange, ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        // The animated value runs 1..60, so at step 30 with a change of 0.4 the progress is the
        // previous one plus 0.2; like setState, the radius is paddingInner times that progress.
        float radius = paddingInner * (previousProgress + progressChange * value / 60.0f);
        // ovalRect is rebuilt from outerRect on every frame, so outerRect must already be set;
        // setProgress checks this before starting the animation.
        ovalRect = new RectF(outerRect.left-radius, outerRect.top-radius, outerRect.right+radius, outerRect.bottom+radius);
        invalidate();
    }

    @Override
    protected void initSectors() {
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(ColorRes.sectorDefault));
        fillPaint.setStrokeWidth(paddingStroke);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
    }

    public void setState(int state, boolean isTargetSector) {
        Logger.debug("Set state: "+state+" is target: "+isTargetSector+" sector: "+sectorNumber);
        // Stored before the switch, so any value other than 1, even one the switch does not
        // handle, lets onDraw draw the band.
        this.sectorState = state;

        clearAnimation();
        switch (state) {
            case 0:
                animate().alpha(1).setDuration(500);
                if (outerRect != null) {
                    fillPaint.setColor(getResources().getColor(isTargetSector ?
                            ColorRes.sectorTarget :
                            ColorRes.sectorDefault));

                    // Applies the current progress at once instead of animating: paddingInner 20
                    // with progress 0.5 pushes each edge out by 10.
                    float radius = paddingInner * progress;
                    ovalRect = new RectF(outerRect.left - radius, outerRect.top - radius, outerRect.right + radius, outerRect.bottom + radius);
                }
                break;
            case 1:
                animate().alpha(0).setDuration(250);
                if (outerRect != null) {
                    fillPaint.setColor(getResources().getColor(ColorRes.sectorDefault));
                }
                break;
            default:
                break;
        }
    }

    public void resetSector() {
        Logger.debug("Reset sector view");
        fillPaint.setColor(getResources().getColor(ColorRes.sectorDefault));
        // Alpha drops to 0 at once rather than fading, while setProgress(0) still animates the
        // band back to outerRect once outerRect exists.
        setAlpha(0f);
        setProgress(0);
        this.sectorState = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (outerRect == null || outerRect.equals(ovalRect) || sectorState == 1) {
            return;
        }
        sectorPath.reset();
        // Same angle formula as NumberSectorView, so both views put a given sector number at the
        // same position.
        float current = -sectorNumber * sectorAngle + baseAngle;
        sectorPath.arcTo(ovalRect, current, sectorAngle);
        sectorPath.arcTo(outerRect, current + sectorAngle, -sectorAngle);
        canvas.drawPath(sectorPath, fillPaint);
    }

    public void setProgress(float newProgress) {
        Logger.debug("Progress in view: "+newProgress+" prev progress: "+progress+" sector: "+sectorNumber+" alpha: "+getAlpha());
        float previous = progress;
        progress = newProgress;

        if (outerRect == null) return;

        // Example: going from progress 0.2 to 0.6 gives a change of 0.4, animated over 100 ms.
        float progressDiff = (newProgress - previous);
        ValueAnimator animator = ValueAnimator.ofInt(1, 60);
        animator.setDuration(100);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener((anim) -> animateSector(previous, progressDiff, anim));
        animator.start();
    }
}
