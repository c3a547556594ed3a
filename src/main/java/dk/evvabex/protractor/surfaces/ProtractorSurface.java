/*
 * Runs a drawing loop on its own thread between resume and pause. The loop checks about every 16
 * ms, roughly 60 times a second, and draws a frame only when one is due. The frame is drawn while
 * holding syncToken. Code given the same object can lock it so its changes to the session never
 * land halfway through a frame.
 */
package dk.evvabex.protractor.surfaces;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.view.SurfaceView;

import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.SessionProvider;
import dk.evvabex.protractor.utils.ModeUtil;

/**
 * A transparent surface above the camera preview; its thread draws the project, the ruler, the
 * pointer on the selected point, the level scales and the loupe whenever they need a redraw.
 */
public class ProtractorSurface extends SurfaceView implements Runnable {

    public SessionProvider sessionProvider;

    private final Object syncToken;
    private Thread thread;
    /**
     * Volatile so that pause, called on another thread, is seen by the drawing loop without
     * locking.
     */
    private volatile boolean running;

    public ProtractorSurface(Context context, SessionProvider sessionProvider, Object syncToken) {
        super(context);
        this.sessionProvider = sessionProvider;
        this.syncToken = syncToken;
        // Media-overlay z-order places this surface above an ordinary surface view such as the
        // camera preview. The transparent format lets the preview show wherever nothing is drawn.
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    public void resume() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Joins the thread, so pause returns only after the loop has finished its current frame and
     * sleep. Resume then starts a fresh thread.
     */
    public void pause() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (running) {
            // A frame is due when the last one is stale, or whenever modeUtil's drawActive reports
            // true.
            if (!sessionProvider.isDrawn || sessionProvider.modeUtil.drawActive()) {
                // No canvas (the surface is not ready yet): this frame is skipped.
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    synchronized (syncToken) {
                        // Set before drawing, so a change made meanwhile asks for another frame.
                        sessionProvider.isDrawn = true;
                        drawFrame(canvas);
                    }
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once, even while running is still true.
                return;
            }
        }
    }

    public void drawFrame(Canvas canvas) {
        Project project = sessionProvider.getProject();
        // The surface keeps the previous frame's pixels, so they are cleared to full transparency
        // first. Without this, moved shapes would leave copies behind.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The picture is drawn only when the camera feature is off. In camera mode the live
        // preview shows through instead.
        sessionProvider.canvasUtil.drawProject(canvas, project, !sessionProvider.modeUtil.getFeature(ModeUtil.MODE_CAMERA));
        if (sessionProvider.modeUtil.getFeature(ModeUtil.MODE_RULER)) {
            sessionProvider.canvasUtil.drawRuler(canvas, project.getRuler());
        }
        PointF selected = project.selectedPoint;
        if (selected != null) {
            // The pointer bitmap is centred on the selected point by shifting it back by half its
            // width and height. For example, a 48 px wide pointer at x 100 is drawn from x 76.
            canvas.drawBitmap(sessionProvider.bmPointer, selected.x - sessionProvider.bmPointer.getWidth() / 2f,
                    selected.y - sessionProvider.bmPointer.getHeight() / 2f, null);
        }
        sessionProvider.orientation.draw(canvas, sessionProvider);
        sessionProvider.zoomView.draw(canvas, project);
    }
}
