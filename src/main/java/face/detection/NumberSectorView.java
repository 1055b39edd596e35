/*
 * Draws one highlighted band segment and the oval outline, and moves the segment when the sector
 * number changes. setOvalRectF derives ovalRect from the base view's padded oval, and onDraw
 * builds the segment at currentAngle. setSectorNumber either jumps to the new angle or animates
 * there over 500 ms.
 */
package face.detection;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import res.ColorRes;

/**
 * Draws the moving indicator sector plus the oval outline, starting at currentAngle degrees.
 */
public class NumberSectorView extends SectorBaseView {
    private Paint fillPaint;
    private Paint strokePaint;
    private float currentAngle;

    public NumberSectorView(Context context) {
        super(context);
        initSectors();
    }

    // Turns the sector from the start angle by the given delta over animation steps 1..60.
    private void animateAngle(float startAngle, float angleDelta, ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        // Step 30 of 60 with start 90 and delta -30 gives 75.
        currentAngle = startAngle + angleDelta * (value / 60.0f);
        invalidate();
    }

    @Override
    protected void initSectors() {
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(ColorRes.sectorIndicator));
        fillPaint.setStrokeWidth(paddingStroke);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(getResources().getColor(ColorRes.ovalStroke));
        strokePaint.setStrokeWidth(paddingStroke);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paddedRect == null) return;
        sectorPath.reset();
        // arcTo joins each arc to the path with a straight line, so the forward arc on ovalRect
        // and the reversed arc on outerRect close into one segment sectorAngle degrees wide.
        sectorPath.arcTo(ovalRect, currentAngle, sectorAngle);
        sectorPath.arcTo(outerRect, currentAngle + sectorAngle, -sectorAngle);
        canvas.drawPath(sectorPath, fillPaint);

        // Drawn after the segment so the outline stays on top of it.
        canvas.drawOval(paddedRect, strokePaint);
    }

    @Override
    public void setOvalRectF(RectF ovalRectF) {
        super.setOvalRectF(ovalRectF);
        if (paddedRect == null) return;
        // Each side moves out by paddingInner: (100, 100, 300, 400) with paddingInner 10 gives
        // (90, 90, 310, 410).
        ovalRect = new RectF(paddedRect.left - paddingInner, paddedRect.top - paddingInner, paddedRect.right + paddingInner, paddedRect.bottom + paddingInner);
    }

    @Override
    public void setSectorNumber(int sectorNumber) {
        int oldSectorNumber = this.sectorNumber;
        super.setSectorNumber(sectorNumber);
        // An old number of -1 is treated as no earlier sector, so the angle is set directly
        // without animation.
        if (oldSectorNumber == -1) {
            currentAngle = baseAngle - sectorNumber * sectorAngle;
        } else {
            float startAngle = baseAngle - oldSectorNumber * sectorAngle;
            float endAngle = baseAngle - sectorNumber * sectorAngle;
            // Example with sectorAngle 30: going from sector 1 to sector 3 gives a delta of -60
            // degrees, spread over animation steps 1..60.
            float angleDelta = endAngle - startAngle;
            ValueAnimator animator = ValueAnimator.ofInt(1, 60);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener((animation) -> animateAngle(startAngle, angleDelta, animation));
            animator.start();
        }
    }
}
