/*
 * A base for UI tests. Subclasses start screens through start, which records each controller so
 * leaveAll can take every still-open screen through pause, stop and destroy after each test. Input
 * is sent straight to the drawing surface as motion events, and dialogs are answered through
 * Robolectric's latest alert dialog. After clicks and answers the main looper runs until idle, so
 * posted work is done before the test checks results.
 */
package dk.evvabex.protractor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.SessionProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app's screens and works them as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Controllers of screens that are still open, in start order. leave removes each one as it
     * takes the screen down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    <T extends Activity> T start(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        started.add(controller);
        return controller.get();
    }

    ProtractorActivity start() {
        return start(ProtractorActivity.class);
    }

    /** Pauses and destroys the screen, as leaving the app does. */
    void leave(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                // Returning right after the removal keeps the loop from continuing over the
                // changed list.
                started.remove(controller);
                return;
            }
        }
    }

    @After
    public void leaveAll() {
        while (!started.isEmpty()) leave(started.get(0).get());
    }

    static SessionProvider session(ProtractorActivity activity) {
        return activity.protractorSurface.sessionProvider;
    }

    static Project project(ProtractorActivity activity) {
        return session(activity).getProject();
    }

    /** The button with this word on it. */
    static View button(Activity activity, String word) {
        return find(activity.getWindow().getDecorView(), word);
    }

    private static View find(View view, String word) {
        // Matches on content description, not visible text. The search is depth first: a view is
        // checked before its children, the first match in child order wins, and null means no view
        // matched.
        if (word.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), word);
            if (found != null) return found;
        }
        return null;
    }

    static void assertAt(PointF expected, PointF actual) {
        // Coordinates must agree within 0.01 px, which leaves room for float rounding.
        assertEquals(expected.x, actual.x, 0.01);
        assertEquals(expected.y, actual.y, 0.01);
    }

    static void click(Activity activity, String word) {
        button(activity, word).performClick();
        idle();
    }

    static void touch(ProtractorActivity activity, int action, float x, float y) {
        // Events go to the surface directly rather than through the window. Down time and event
        // time are both now, with no meta state.
        activity.protractorSurface.dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static void tap(ProtractorActivity activity, PointF p) {
        touch(activity, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(activity, MotionEvent.ACTION_UP, p.x, p.y);
    }

    static void drag(ProtractorActivity activity, PointF from, float dx, float dy) {
        float x = from.x, y = from.y;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // The move is split in two so a handler sees an intermediate step. For example, dragging
        // from (100, 100) by (40, 0) sends moves at x 120 and x 140, then lifts at 140.
        touch(activity, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(activity, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(activity, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Answers the open confirmation dialog. */
    static void answer(boolean ok) {
        // Takes the newest dialog, so it must be called while the dialog to answer is the last one
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and what it posts back run until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 seconds plus looper time, before the
        // final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A 64 by 48 image in one colour, encoded as PNG, for tests that need picture bytes.
     */
    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
