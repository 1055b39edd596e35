package com.ralnevio.facesdk.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import face.detection.FaceOverlayView;
import face.detection.FeedbackMessage;
import face.detection.NumberSectorView;
import face.detection.PointPair;
import face.detection.ProcessingStage;
import face.detection.ProgressSectorView;

import res.ColorRes;

import resource.ids.DimenIds;

/**
 * The face area over the camera preview: it dims everything outside the oval the face must fit,
 * draws the oval, and hosts the sector views: one progress sector per sector of the oval, the
 * indicator of the target sector and the face overlay.
 */
public class FaceAreaView extends FrameLayout {
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path overlayPath = new Path();
    private final List<ProgressSectorView> progressSectors = new ArrayList<>();
    private NumberSectorView targetIndicator;
    private FaceOverlayView faceOverlay;
    private List<PointPair> faceRegions;
    private float scaleY;
    private float scaleX;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * The normal stage draws the first face region's oval.
     */
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    private RectF ovalRect;
    private boolean overlayTransparent;
    private boolean lightState;
    private boolean faceHoldStill;
    private int numSectors;
    private int rotation;
    /**
     * -1 means no target or current sector.
     */
    private int targetSector = -1;
    private int currentSector = -1;
    /**
     * 1 draws the oval at its own size; showMessageAnimation moves it away from 1 and back.
     */
    private float messageScale = 1f;
    private ValueAnimator holdStillAnimator;

    public FaceAreaView(Context context) {
        this(context, null);
    }

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; without this the overlay and oval are never
        // drawn.
        setWillNotDraw(false);
        ovalPaint.setStyle(Paint.Style.STROKE);
        ovalPaint.setStrokeWidth(getResources().getDimension(DimenIds.paddingStroke));
        // With EVEN_ODD the oval inside the full-view rectangle becomes a hole, so the dimming
        // leaves the oval clear.
        overlayPath.setFillType(Path.FillType.EVEN_ODD);
    }

    /**
     * The oval of the given region in view coordinates: the region's first point holds the oval's
     * half axes and the second its centre, both in frame pixels; the scales map frame pixels to the
     * surface, which is centred in the view.
     */
    public static RectF computeOval(FaceAreaView view, PointPair region, float scaleY, float scaleX, int surfaceWidth, int surfaceHeight) {
        // Before layout the width is 0 and no offset is used. Example: a 1080-wide view over a
        // 1200-wide surface gives an offset of -60.
        float offsetX = view.getWidth() > 0 ? (view.getWidth() - surfaceWidth) / 2f : 0;
        float offsetY = view.getHeight() > 0 ? (view.getHeight() - surfaceHeight) / 2f : 0;
        // x values use scaleY and y values use scaleX, so callers must pass the scales in that
        // order. Example: half axes 100 and 150, centre 240 and 320, both scales 2 and no offset
        // give left 280, top 340, right 680, bottom 940.
        float centerX = offsetX + region.bottomRight.x * scaleY;
        float centerY = offsetY + region.bottomRight.y * scaleX;
        float halfWidth = region.topLeft.x * scaleY;
        float halfHeight = region.topLeft.y * scaleX;
        return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }

    public void setFaceRegions(List<PointPair> regions, float scaleY, float scaleX, int surfaceWidth, int surfaceHeight) {
        this.faceRegions = regions;
        this.scaleY = scaleY;
        this.scaleX = scaleX;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        // Recomputes the oval and passes it to every sector child.
        updateOval();
    }

    /**
     * The normal stage uses the first region's oval, the near stage the second one.
     */
    public void setStage(ProcessingStage stage) {
        this.stage = stage;
        updateOval();
    }

    public RectF getOvalRectF() {
        return ovalRect;
    }

    /**
     * Creates a progress sector per sector of the oval, the target indicator and the face overlay;
     * the stages come one after another, so their number needs no view of its own.
     */
    public void configureSectors(int numSectors, int numSteps) {
        // Removes all earlier children, so each call replaces the sector views instead of adding
        // to them.
        removeAllViews();
        progressSectors.clear();
        targetIndicator = null;
        // Added first, so the sector views drawn after it appear on top.
        faceOverlay = new FaceOverlayView(getContext());
        addView(faceOverlay);
        for (int i = 0; i < numSectors; i++) {
            ProgressSectorView sector = new ProgressSectorView(getContext());
            addView(sector);
            progressSectors.add(sector);
        }
        if (numSectors > 0) {
            targetIndicator = new NumberSectorView(getContext());
            // Hidden until beginFaceMatch.
            targetIndicator.setVisibility(INVISIBLE);
            addView(targetIndicator);
        }
        setNumSectors(numSectors);
        // The new children need the current oval.
        updateOval();
    }

    public void setNumSectors(int numSectors) {
        this.numSectors = numSectors;
        // A count of zero or less stops here; sectorView then returns null for every sector.
        if (numSectors <= 0) {
            return;
        }
        for (int i = 0; i < progressSectors.size(); i++) {
            progressSectors.get(i).setNumSectors(numSectors);
            progressSectors.get(i).setSectorNumber(i);
            progressSectors.get(i).resetSector();
        }
        if (targetIndicator != null) {
            targetIndicator.setNumSectors(numSectors);
        }
    }

    /**
     * Quarter turns of the camera image against the screen; the core's sector numbers are turned
     * by as much before they are shown.
     */
    public void setRotation(int quarterTurns) {
        // Only stored: sectors already shown keep their place until they are set again.
        this.rotation = quarterTurns;
    }

    public void setTargetSector(int sector) {
        targetSector = sector;
        // A negative sector leaves the indicator where it was.
        if (targetIndicator != null && sector >= 0) {
            targetIndicator.setSectorNumber(toScreenSector(sector));
        }
        // The current sector is redrawn, since it may have become the target or stopped being it.
        showSector(currentSector);
    }

    public void setCurrSector(int sector) {
        // When the sector changes, the old one is hidden while it is still current, then the new
        // one takes its place.
        if (sector != currentSector) {
            showSector(-1);
            currentSector = sector;
        }
        showSector(sector);
    }

    /**
     * Progress of the current sector, from 0 to 1.
     */
    public void setProgress(float progress) {
        ProgressSectorView sector = sectorView(currentSector);
        // NaN is ignored, and without a current sector nothing happens.
        if (sector != null && !Float.isNaN(progress)) {
            sector.setProgress(progress);
        }
    }

    public void beginFaceMatch() {
        if (targetIndicator != null) {
            targetIndicator.setVisibility(VISIBLE);
        }
    }

    public void endFaceMatch() {
        if (targetIndicator != null) {
            targetIndicator.setVisibility(INVISIBLE);
        }
    }

    public void setFaceHoldStill(boolean holdStill) {
        faceHoldStill = holdStill;
        invalidate();
    }

    /**
     * Marks the oval as hold-still and lets the face overlay pulse until stopHoldStill.
     */
    public void startHoldStill() {
        setFaceHoldStill(true);
        // At most one animator: a second call while it pulses adds none. configureSectors must
        // have created the overlay first.
        if (holdStillAnimator == null && faceOverlay != null) {
            // Alpha goes from 1 to 0.4 over 600 ms and back, repeating until cancelled.
            holdStillAnimator = ValueAnimator.ofFloat(1f, 0.4f);
            holdStillAnimator.setDuration(600);
            holdStillAnimator.setRepeatMode(ValueAnimator.REVERSE);
            holdStillAnimator.setRepeatCount(ValueAnimator.INFINITE);
            holdStillAnimator.addUpdateListener(animation -> faceOverlay.setAlpha((float) animation.getAnimatedValue()));
            holdStillAnimator.start();
        }
    }

    public void stopHoldStill() {
        setFaceHoldStill(false);
        if (holdStillAnimator != null) {
            holdStillAnimator.cancel();
            holdStillAnimator = null;
            // Cancelling leaves the last alpha, so it is set back to fully opaque.
            faceOverlay.setAlpha(1f);
        }
    }

    /**
     * Pulses the oval outline toward where the face should go: larger for a move closer, smaller for
     * a move away, both ways for the other hints. Returns false, starting nothing, without an oval.
     */
    public boolean showMessageAnimation(RectF ovalRect, FeedbackMessage message, Animator.AnimatorListener listener) {
        if (ovalRect == null) {
            return false;
        }
        // Example: on a 200 by 300 oval, MoveCloser peaks at 230 by 345, MoveAway at 170 by 255,
        // and any other hint at 216 by 324.
        float target = message == FeedbackMessage.eFL_Message_MoveCloser ? 1.15f
                : message == FeedbackMessage.eFL_Message_MoveAway ? 0.85f : 1.08f;
        // Goes out and back to 1, so after 800 ms the oval is at its own size again.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, target, 1f);
        animator.setDuration(800);
        animator.addUpdateListener(animation -> {
            messageScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        // The caller's listener learns when the pulse ends or is cancelled.
        animator.addListener(listener);
        animator.start();
        return true;
    }

    /**
     * With the light on the overlay turns bright, so the screen lights the face.
     */
    public void setLightState(boolean lightState) {
        this.lightState = lightState;
        invalidate();
    }

    public int getOverlayColor() {
        if (overlayTransparent) {
            // Colour 0 is fully transparent, so no dimming shows.
            return 0;
        }
        return getResources().getColor(lightState ? ColorRes.overlayLight : ColorRes.overlayDark, null);
    }

    public void setBackgroundOverlayTransparent(boolean transparent) {
        overlayTransparent = transparent;
        invalidate();
    }

    /**
     * Shows the face area once the screen is set up.
     */
    public void start() {
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Back to the first stage with no sector progress, for a new attempt.
     */
    public void reset() {
        // stopHoldStill runs first so the overlay alpha is reset; setStage runs last to recompute
        // the oval and redraw.
        stopHoldStill();
        endFaceMatch();
        // Cleared without hiding first; the sector views are reset just below.
        targetSector = -1;
        currentSector = -1;
        for (ProgressSectorView sector : progressSectors) {
            sector.resetSector();
        }
        setStage(ProcessingStage.eFL_ProcessingStage_Normal);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        overlayPaint.setColor(getOverlayColor());
        // Rebuilt on every draw, because the view size and the oval can change.
        overlayPath.reset();
        overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (ovalRect != null) {
            overlayPath.addOval(ovalRect, Path.Direction.CW);
        }
        canvas.drawPath(overlayPath, overlayPaint);
        if (ovalRect != null) {
            // While holding still, the outline takes the target sector's colour.
            ovalPaint.setColor(getResources().getColor(faceHoldStill ? ColorRes.sectorTarget : ColorRes.ovalStroke, null));
            // The scale grows the oval around its centre: a width of 200 at scale 1.15 moves each
            // side out by 15.
            float dx = ovalRect.width() * (messageScale - 1) / 2;
            float dy = ovalRect.height() * (messageScale - 1) / 2;
            canvas.drawOval(ovalRect.left - dx, ovalRect.top - dy, ovalRect.right + dx, ovalRect.bottom + dy, ovalPaint);
        }
    }

    private void updateOval() {
        // The near stage uses region 1 and every other stage region 0; a missing region means no
        // oval.
        int index = stage == ProcessingStage.eFL_ProcessingStage_Near ? 1 : 0;
        if (faceRegions == null || faceRegions.size() <= index) {
            ovalRect = null;
        } else {
            ovalRect = computeOval(this, faceRegions.get(index), scaleY, scaleX, surfaceWidth, surfaceHeight);
        }
        // Every sector child gets the same oval, including null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof face.detection.SectorBaseView) {
                ((face.detection.SectorBaseView) child).setOvalRectF(ovalRect);
                child.invalidate();
            }
        }
        invalidate();
    }

    /**
     * Shows the given sector, coloured as the target when it is one; -1 hides the current one.
     */
    private void showSector(int sector) {
        // -1 picks the current sector and puts it in state 1; any other sector gets state 0.
        ProgressSectorView view = sectorView(sector < 0 ? currentSector : sector);
        if (view != null) {
            view.setState(sector < 0 ? 1 : 0, sector == targetSector);
        }
    }

    private ProgressSectorView sectorView(int sector) {
        // No view without a sector, a positive count or any sector views.
        if (sector < 0 || numSectors <= 0 || progressSectors.isEmpty()) {
            return null;
        }
        // The modulo keeps the index inside the list if there are fewer views than sectors.
        return progressSectors.get(toScreenSector(sector) % progressSectors.size());
    }

    private int toScreenSector(int sector) {
        // Each quarter turn shifts by a quarter of the sectors: with 8 sectors and rotation 1,
        // sector 7 becomes (7 + 2) % 8 = 1. Integer division means 6 sectors shift by 1.
        return (sector + rotation * numSectors / 4) % numSectors;
    }
}
