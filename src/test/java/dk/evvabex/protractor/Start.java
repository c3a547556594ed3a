/*
 * Only checks that launching and drawing do not throw; nothing about the resulting screen is
 * asserted. The launcher activity is taken from the package manager rather than named, so the test
 * follows whatever the manifest marks as the entry.
 */
package dk.evvabex.protractor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import dk.evvabex.protractor.surfaces.ProtractorSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, from its launcher entry, and writes the screen to
 * target/screen.png. Robolectric gives a SurfaceView no canvas, so the drawing surface's project
 * is drawn onto the screen here, as the surface's own thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = (Activity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frame_layout_main);
        // Each ProtractorSurface in the main frame has its project drawn over the views just
        // rendered. The picture is always included here, whatever the mode.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof ProtractorSurface) {
                ProtractorSurface surface = (ProtractorSurface) frame.getChildAt(i);
                surface.sessionProvider.canvasUtil.drawProject(canvas, surface.sessionProvider.getProject(), true);
            }
        }
        // FileOutputStream does not create folders, so target must already exist. The file is
        // closed after compress finishes.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + launch.getComponent().getClassName() + ", screen in target/screen.png");
    }
}
