/*
 * Robolectric tests of how the main screen takes in, draws and shares pictures: gallery picks, the
 * camera, saving with a thumbnail, sending a snapshot, the labels that settings switch on and off,
 * the ruler, the loupe and the level sensors. pickFromGallery stands in for the gallery by serving
 * a PNG from a content Uri and answering the recorded pick request, then waits until the project
 * points at a new file. send presses Send and decodes the PNG named in the share intent, and count
 * tallies pixels of one exact colour, so the drawing tests check colours rather than shapes.
 */
package dk.evvabex.protractor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.objects.Orientation;
import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.SessionProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

public class PicturesTest extends AppTest {

    /**
     * One opaque colour; pictures made of it can be recognised pixel by pixel in later snapshots.
     */
    private static final int PICTURE = Color.rgb(0, 64, 255);

    /** Picks a picture of one colour from the gallery. */
    private static File pickFromGallery(ProtractorActivity activity, byte[] png) throws Exception {
        // The previous file is kept so that a second pick in the same test waits for the new file,
        // not for the old one still set.
        File before = project(activity).getImageFile();
        Uri uri = Uri.parse("content://gallery/picture");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        click(activity, "Gallery");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick request also sits in Robolectric's plain started-activity queue; taking it off
        // keeps send's later wait from mistaking it for the share chooser.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, ProtractorActivity.RESULT_OK, new Intent().setData(uri));
        // The project's file changes only after the picture has been stored, so the test polls
        // until it differs from the earlier one.
        await(() -> project(activity).getImageFile() != null && !project(activity).getImageFile().equals(before));
        return project(activity).getImageFile();
    }

    /** Presses Send and returns the shared snapshot. */
    private static Bitmap send(ProtractorActivity activity) throws Exception {
        click(activity, "Send");
        // The chooser is started some time after the click, so the test waits for any started
        // activity before taking it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The share intent's stream Uri is read as a plain file path, which is where the snapshot
        // PNG lies.
        return BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /**
     * Counts exact colour matches only, so anti-aliased edge pixels of a paint colour are not
     * counted; the scan visits every pixel once.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheProjectsPicture() throws Exception {
        ProtractorActivity activity = start();
        byte[] png = png(PICTURE);
        File picture = pickFromGallery(activity, png);
        // The stored file holds the picked bytes unchanged, byte for byte.
        assertArrayEquals(png, Files.readAllBytes(picture.toPath()));
        // The latest-project record names the picture by its absolute path.
        assertEquals(picture.getAbsolutePath(), new JSONObject(ProjectsSaveHandler.getLatestProject(activity)).getString("PICTUREFILE"));
    }

    @Test
    public void theCameraPreviewsSwitchesFocusesAndTakesThePicture() throws Exception {
        // Two cameras are registered so that Switch camera has camera 1 to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ProtractorActivity activity = start();
        click(activity, "Camera");
        assertTrue(session(activity).modeUtil.getFeature("MODE_CAMERA"));
        assertEquals(View.VISIBLE, button(activity, "Take picture").getVisibility());
        click(activity, "Switch camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(activity, "Focus");
        // The camera object is private to the surface, so it is read by reflection to check that
        // Focus asked for autofocus.
        Camera camera = ReflectionHelpers.getField(activity.cameraSurface, "camera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // Taking the picture closes the camera and leaves camera mode at once, while the picture
        // file appears later.
        click(activity, "Take picture");
        assertFalse(activity.cameraSurface.cameraIsOn());
        assertFalse(session(activity).modeUtil.getFeature("MODE_CAMERA"));
        await(() -> project(activity).getImageFile() != null);
        assertTrue(project(activity).getImageFile().exists());
        assertEquals(project(activity).getImageFile().getAbsolutePath(),
                new JSONObject(ProjectsSaveHandler.getLatestProject(activity)).getString("PICTUREFILE"));
    }

    @Test
    public void saveStoresTheProjectAndItsThumbnail() throws Exception {
        ProtractorActivity activity = start();
        pickFromGallery(activity, png(PICTURE));
        project(activity).name = "Roof";
        // The name is saved at once, but the thumbnail is written later, so the test waits for the
        // project's up-to-date flag before checking the stored screenshot path and its file.
        click(activity, "Save");
        assertEquals("Roof", new JSONObject(ProjectsSaveHandler.getLatestProject(activity)).getString("NAME"));
        await(() -> project(activity).thumbnailUpToDate);
        JSONObject saved = new JSONObject(ProjectsSaveHandler.getLatestProject(activity));
        assertTrue(saved.getBoolean("KEY_SCREENSHOT_UPDATED"));
        assertTrue(new File(saved.getString("SCREENSHOT")).exists());
    }

    @Test
    public void sendSharesASnapshotWithTheLatestPictureAndTheShapes() throws Exception {
        ProtractorActivity activity = start();
        pickFromGallery(activity, png(PICTURE));
        Bitmap snapshot = send(activity);
        // The picture fills the corner of the snapshot, and the primary line colour shows that the
        // shapes are drawn over it.
        assertEquals(PICTURE, snapshot.getPixel(1, 1));
        assertTrue(count(snapshot, session(activity).paintLinePrimary.getColor()) > 0);
        // A newly picked picture makes the next snapshot anew.
        pickFromGallery(activity, png(Color.RED));
        assertEquals(Color.RED, send(activity).getPixel(1, 1));
    }

    @Test
    public void theDrawingShowsTheLabelsTheSettingsAskFor() {
        ProtractorActivity activity = start();
        SessionProvider sp = session(activity);
        Project project = project(activity);
        Bitmap all = sp.canvasUtil.getSnapshot(project);
        // Each kind of label is recognised by its paint colour; by default angles, lengths and the
        // area are all drawn.
        assertTrue(count(all, sp.paintAnglesText.getColor()) > 0);
        assertTrue(count(all, sp.paintLengthsText.getColor()) > 0);
        assertTrue(count(all, sp.paintAreaText.getColor()) > 0);

        // The preferences are read when each snapshot is drawn, so changing them changes the next
        // snapshot with no restart.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("key_show_area", false).putBoolean("key_show_angles", false).commit();
        Bitmap some = sp.canvasUtil.getSnapshot(project);
        assertEquals(0, count(some, sp.paintAnglesText.getColor()));
        assertEquals(0, count(some, sp.paintAreaText.getColor()));
        assertTrue(count(some, sp.paintLengthsText.getColor()) > 0);

        // A two-point shape is a line: its length and no angle.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("key_show_angles", true).commit();
        // Deleting one corner of the default triangle leaves two points.
        project.protractorShapes[0].deletePoint(0);
        Bitmap line = sp.canvasUtil.getSnapshot(project);
        assertEquals(0, count(line, sp.paintAnglesText.getColor()));
        assertTrue(count(line, sp.paintLengthsText.getColor()) > 0);
    }

    @Test
    public void theRulerIsDrawnOnlyInRulerModeAndTheLoupeShowsThePicture() throws Exception {
        ProtractorActivity activity = start();
        SessionProvider sp = session(activity);
        // A frame the size of the display is drawn directly, without a running surface thread.
        Bitmap frame = Bitmap.createBitmap(sp.displayMetrics.widthPixels, sp.displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
        // The probe pixel lies on the ruler's line, ten pixels before its end point.
        int rulerY = (int) project(activity).getRuler().y, rulerX = (int) project(activity).getRuler().p2().x - 10;
        activity.protractorSurface.drawFrame(new Canvas(frame));
        // Outside ruler mode the ruler is not drawn, so that pixel stays transparent.
        assertEquals(Color.TRANSPARENT, frame.getPixel(rulerX, rulerY));
        click(activity, "Ruler");
        activity.protractorSurface.drawFrame(new Canvas(frame));
        assertTrue(frame.getPixel(rulerX, rulerY) != Color.TRANSPARENT);

        // The second Ruler click leaves ruler mode before the picture is picked.
        click(activity, "Ruler");
        pickFromGallery(activity, png(PICTURE));
        // Touching a corner shows the loupe, which magnifies the picture beneath it.
        tap(activity, project(activity).protractorShapes[0].getPoint(0));
        activity.protractorSurface.drawFrame(new Canvas(frame));
        Rect loupe = sp.zoomView.zoomViewRect;
        // A pixel two in from the loupe's lower-left corner must show the picture's colour.
        assertEquals(PICTURE, frame.getPixel(loupe.left + 2, loupe.bottom - 2));
    }

    @Test
    public void theLevelButtonTogglesTheScalesThatTheSensorsFeed() {
        SensorManager manager = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are registered before the activity starts so that it can find them when
        // Level is pressed.
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(magnetometer);
        ProtractorActivity activity = start();
        Orientation orientation = session(activity).orientation;
        click(activity, "More");
        assertEquals(View.VISIBLE, button(activity, "Level").getVisibility());
        click(activity, "Level");
        assertTrue(session(activity).modeUtil.drawActive());
        for (int i = 0; i < 15; i++) {
            // Gravity split as 4.9 along y and 8.5 along z is tilted about 30 degrees; the
            // readings are given fifteen times before the angle is checked.
            orientation.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 4.9f, 8.5f}).build());
            orientation.onSensorChanged(SensorEventBuilder.newBuilder(magnetometer, new float[]{0, 20, -40}).build());
        }
        // The pitch is read in radians and must be within one degree of -30.
        assertEquals(-30, Math.toDegrees(orientation.getY()), 1);

        click(activity, "Level");
        assertFalse(session(activity).modeUtil.drawActive());
        // Turning Level off also unregisters the orientation listener from the sensor manager.
        assertFalse(shadowOf(manager).hasListener(orientation));
    }
}
