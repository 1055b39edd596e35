/*
 * Draws one dot on a SurfaceView, placed by sector around the view's centre. Drawing happens only
 * once showSector has asked for it and the surface exists, so whichever of the two comes last
 * triggers the render.
 */
package com.ralnevio.facesdk.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for the SDK's animation renderer, which draws the turning head over the oval: this
 * plain version draws a dot on the oval's edge at the sector the user should turn to, in the
 * highlight colour when asked.
 */
public class AnimationSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int numSectors = 1;
    private int sector = -1;
    private boolean highlight;
    private boolean rendering;
    private boolean surfaceReady;

    public AnimationSurfaceView(Context context) {
        this(context, null);
    }

    public AnimationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setNumSectors(int numSectors) {
        // Clamped to at least 1, so the angle division in render never divides by zero.
        this.numSectors = Math.max(1, numSectors);
    }

    public void showSector(int sector, boolean highlight) {
        this.sector = sector;
        this.highlight = highlight;
        // The flag is set before render so the draw can go ahead; if the surface is not ready yet,
        // surfaceCreated draws this sector later.
        rendering = true;
        setVisibility(VISIBLE);
        render();
    }

    public void stopRendering() {
        rendering = false;
    }

    public void fadeOutAndHide() {
        stopRendering();
        setVisibility(INVISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        render();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        render();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that render no longer locks a canvas on a surface that is gone.
        surfaceReady = false;
    }

    private void render() {
        // A negative sector, such as the initial -1, means no sector has been asked for yet.
        if (!rendering || !surfaceReady || sector < 0) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas can return null while the surface is not usable; the frame is then skipped.
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Sector 0 points right and sectors go counter-clockwise: with 4 sectors, sector 1 is at
        // 90 degrees, drawn above the centre because y is subtracted.
        double angle = Math.toRadians(sector * 360.0 / numSectors);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(highlight ? Color.GREEN : Color.WHITE);
        // The dot sits at 80% of half the shorter side, with a radius of 15% of it. In a 400x600
        // view the half side is 200, so the dot lies 160 px from the centre and has a 30 px
        // radius.
        canvas.drawCircle(getWidth() / 2f + (float) Math.cos(angle) * radius * 0.8f,
                getHeight() / 2f - (float) Math.sin(angle) * radius * 0.8f, radius * 0.15f, paint);
        getHolder().unlockCanvasAndPost(canvas);
    }
}
