/*
 * Hosts the protractor tool: a camera preview with a drawing surface layered on top, both driven
 * by one SessionProvider that holds the current Project, the mode state in ModeUtil and the
 * orientation sensor. Lifecycle methods move the project in and out of ProjectsSaveHandler.
 * onResume reloads the latest stored project, and onPause saves it and builds a thumbnail if one
 * is needed. The button-bar click handlers change the project or the mode. Picture capture,
 * gallery import and thumbnail creation finish later through the AsyncResponse callbacks
 * savedPicture and thumbnailSaved. Saving is skipped while camera mode is active.
 */
package dk.evvabex.protractor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.handlers.AdHandler;
import dk.evvabex.protractor.handlers.PhotoHandler;
import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.handlers.ThumbnailHandler;
import dk.evvabex.protractor.handlers.TouchHandler;
import dk.evvabex.protractor.interfaces.AsyncResponse;
import dk.evvabex.protractor.objects.Orientation;
import dk.evvabex.protractor.objects.Points.PointCorner;
import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.SessionProvider;
import dk.evvabex.protractor.surfaces.CameraSurface;
import dk.evvabex.protractor.surfaces.ProtractorSurface;
import dk.evvabex.protractor.utils.DialogsUtil;
import dk.evvabex.protractor.utils.FileUtil;
import dk.evvabex.protractor.utils.ModeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ProtractorActivity extends AppCompatActivity implements SurfaceHolder.Callback, AsyncResponse {
    private static final String TAG = "activity_protractor";
    /**
     * Request code for the gallery picker, checked again in onActivityResult.
     */
    private static final int PICK_PHOTO = 1;
    /**
     * Thumbnail request ids passed to ThumbnailHandler and returned in thumbnailSaved. Only
     * THUMBNAIL_SEND leads to further work there.
     */
    private static final int THUMBNAIL_SAVE = 2;
    private static final int THUMBNAIL_SEND = 1;
    public AdHandler adHandler;
    CameraSurface cameraSurface;
    SurfaceHolder cameraSurfaceHolder;
    ProtractorSurface protractorSurface;
    TouchHandler touchHandler;
    /**
     * Lock object handed only to ProtractorSurface; which threads synchronise on it is decided
     * inside that class.
     */
    private final Object syncToken = new Object();
    /**
     * Shared state for the whole screen: the surfaces, the touch handler, ModeUtil and Orientation
     * all receive this same instance.
     */
    private SessionProvider sessionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instantiate must run first because it creates sessionProvider and protractorSurface,
        // which setupSensor and TouchHandler then receive.
        instantiate();
        setupSensor();
        touchHandler = new TouchHandler(sessionProvider, this, protractorSurface);
        adHandler = new AdHandler(this);
    }

    private void setupSensor() {
        sessionProvider.orientation = new Orientation(sessionProvider, this);
    }

    private void instantiate() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_protractor);
        sessionProvider = new SessionProvider(this);
        sessionProvider.modeUtil = new ModeUtil(this, this, sessionProvider);
        addSurfaces();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Preferences are reread each time the screen returns, so changes made in SettingsActivity
        // take effect without restarting it.
        sessionProvider.updatePrefs();
    }

    private void addSurfaces() {
        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.frame_layout_main);
        protractorSurface = new ProtractorSurface(this, sessionProvider, syncToken);
        cameraSurface = new CameraSurface(getApplicationContext(), sessionProvider);
        cameraSurfaceHolder = cameraSurface.getHolder();
        cameraSurfaceHolder.addCallback(this);
        cameraSurface.asyncResponse = this;
        // The camera view is added before the protractor view, so the protractor is drawn on top
        // and receives touches first.
        mainLayout.addView(cameraSurface);
        mainLayout.addView(protractorSurface);
        protractorSurface.setOnTouchListener(touchHandler);
        protractorSurface.sessionProvider = sessionProvider;
    }

    public void save() {
        // While camera mode is active nothing is saved, so the project state captured before the
        // camera turned on is what stays stored.
        if (!sessionProvider.modeUtil.getFeature(ModeUtil.MODE_CAMERA))
            ProjectsSaveHandler.saveProject(this, sessionProvider.getProject());
    }

    @Override
    protected void onResume() {
        super.onResume();
        protractorSurface.resume();
        sessionProvider.resume();
        // Loading the latest project here picks up a project chosen in ProjectsActivity, which
        // only records the choice and finishes.
        loadLatestProject();
        sessionProvider.modeUtil.updateUi();
    }

    @Override
    protected void onPause() {
        // The project is saved before the surfaces and session pause, while the current state is
        // still complete.
        save();
        super.onPause();
        sessionProvider.pause();
        cameraSurface.pause();
        protractorSurface.pause();
        // Built after pausing so the thumbnail reflects the state that was just saved.
        saveThumbnail();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    private void cameraOnOff() {
        if (!cameraSurface.cameraIsOn()) {
            // The save happens before the camera starts because save does nothing once camera mode
            // is on.
            save();
            cameraSurface.resume();
        } else {
            cameraSurface.pause();
        }
    }

    @Override
    public void savedPicture(File picture) {
        // Called when PhotoHandler finishes writing an image, whether it came from the camera or
        // from the gallery, and makes that file the project's background.
        sessionProvider.getProject().setImageFile(picture);
        save();
        adHandler.adAction(5);
    }

    public void pickImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == PICK_PHOTO && resultCode == ProtractorActivity.RESULT_OK) {
            try {
                // A successful result can still carry no data, and openInputStream needs the
                // returned Uri, so nothing is done in that case.
                if (imageReturnedIntent == null) return;
                InputStream imageStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
                PhotoHandler photoHandler = new PhotoHandler(this, sessionProvider);
                photoHandler.delegate = this;
                // PhotoHandler writes the stream out and then calls savedPicture on this delegate,
                // which attaches the file to the project.
                photoHandler.SaveImage(imageStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "Failed to open picture", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void cameraOn(boolean cameraOn) {
        // CameraSurface reports its on/off state here so that ModeUtil can switch the UI mode to
        // match.
        sessionProvider.modeUtil.modeCamera(cameraOn);
    }

    @Override
    public void thumbnailSaved(Project p, int id) {
        switch (id) {
            case THUMBNAIL_SEND:
                File root = Environment.getExternalStorageDirectory();
                // Makes sure the external storage root exists before the share copy is written
                // into it.
                root.mkdirs();

                File image = new File(root, p.name + ".png");
                try {
                    FileUtil.copyFile(p.getScreenShotFile(), image);
                    Uri screenshotUri = Uri.fromFile(image);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("image/png");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Failed to Send", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void loadLatestProject(){
        // The project is rebuilt from the stored latest entry, replacing the in-memory one, and
        // then saved again straight away.
        sessionProvider.setProject(new Project(this, ProjectsSaveHandler.getLatestProject(this)));
        save();
    }

    @Override
    public void newProject() {
        // When three or more projects are already stored, the limit toast is shown and the current
        // project is kept.
        if ("free".equals("free") &&
                ProjectsSaveHandler.getAllAsJSONArray(this) != null &&
                ProjectsSaveHandler.getAllAsJSONArray(this).length() >= 3){
            Toast.makeText(this, "Max 3 projects with free version", Toast.LENGTH_LONG).show();
        }else {
            // The current project is saved before it is replaced so its edits are not lost; the
            // second save stores the new blank project.
            save();
            sessionProvider.setProject(new Project(this));
            save();
            adHandler.adAction(10);
        }
    }

    private void saveThumbnail() {
        // A thumbnail is only needed when the project has an image and its thumbnail is marked out
        // of date. THUMBNAIL_SAVE means the callback does nothing further.
        if (sessionProvider.getProject().getImageFile() != null && !sessionProvider.getProject().thumbnailUpToDate) {
            ThumbnailHandler tHandler = new ThumbnailHandler(this);
            tHandler.makeThumbnail(sessionProvider.getProject(), THUMBNAIL_SAVE, this);
        }
    }

    /************************
     * button bar clicks
     ***********************/

    public void clickCamera(View view) {
        cameraOnOff();
        // The UI is refreshed after toggling because ModeUtil's state changes through the cameraOn
        // callback.
        sessionProvider.modeUtil.updateUi();
    }

    public void clickSwitchCamera(View view) {
        cameraSurface.nextCamera();
    }

    public void clickSettings(View view) {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    public void clickDelete(View view) {
        if (sessionProvider.modeUtil.getFeature(ModeUtil.MODE_SHAPES)) {
            if (sessionProvider.getProject().selectedPoint == null) {
                Toast.makeText(this, "Please select a point", Toast.LENGTH_SHORT).show();
            } else if (sessionProvider.getProject().getSelectedProtractorShape() == null) {
                Toast.makeText(this, "Please select a Shape", Toast.LENGTH_SHORT).show();
            }else if (sessionProvider.getProject().selectedPoint instanceof PointCorner &&
                    sessionProvider.getProject().getSelectedProtractorShape().getPoints().length <= 2 ||
                    sessionProvider.getProject().selectedPoint instanceof ProtractorShape) {
                // At least one shape must remain in the project, so the dialog is only shown when
                // there are two or more.
                if (sessionProvider.getProject().protractorShapes.length>1){
                    DialogsUtil.deleteProtratorshape(sessionProvider.getProject(), this);
                }else {
                    Toast.makeText(this, "You can't delete the last shape", Toast.LENGTH_SHORT).show();
                }
            } else if (sessionProvider.getProject().selectedPoint instanceof PointCorner) {
                DialogsUtil.deletePoint(sessionProvider.getProject(), this);
            }
        }
    }

    public void clickReset(View view) {
        if (sessionProvider.modeUtil.getFeature(ModeUtil.MODE_RULER)) {
            DialogsUtil.resetRulerDialog(sessionProvider.getProject());
        } else {
            DialogsUtil.resetProtractorshapesDialog(sessionProvider.getProject());
        }
        adHandler.adAction(2);
    }

    public void clickEditRuler(View view) {
        sessionProvider.modeUtil.toggleRulerSettings();
    }

    public void clickToggleRuler(View view) {
        sessionProvider.modeUtil.toggleRuler();
        sessionProvider.getProject().selectedPoint = null;
        adHandler.adAction(1);
    }

    public void clickAddPoint(View view) {
        // With more than two points the user picks where the new point goes through addPointMode.
        // With exactly two, a point is inserted at once at the selected point's index in its
        // parent shape.
        if (sessionProvider.getProject().selectedPoint != null &&
                sessionProvider.getProject().getSelectedProtractorShape().getPoints().length > 2) {
            sessionProvider.modeUtil.addPointMode();
        } else if (
                sessionProvider.getProject().selectedPoint != null &&
                        sessionProvider.getProject().getSelectedProtractorShape().getPoints().length == 2) {
            if (sessionProvider.getProject().selectedPoint.getParent() instanceof ProtractorShape) {
                ProtractorShape parent = (ProtractorShape) sessionProvider.getProject().selectedPoint.getParent();
                parent.addPoint(parent.getPointInt(sessionProvider.getProject().selectedPoint));
                parent.update();
            }
        } else {
            Toast.makeText(this, "Please select a point", Toast.LENGTH_SHORT).show();
        }
        // Runs on every branch, including the toast branch, so the session redraws after any
        // change.
        sessionProvider.update();
    }

    public void clickAddShape(View view) {
        adHandler.adAction(2);
        sessionProvider.getProject().addProtractorShape(new ProtractorShape(this));
    }

    public void clickTakePicture(View view) {
        cameraSurface.takePicture();
        // The delegate is set so that the saved photo comes back to savedPicture on this activity.
        cameraSurface.photoHandler.delegate = this;
    }

    public void clickToggleToolbar(View view) {
        sessionProvider.modeUtil.toggleToolbar();
    }

    public void clickPickFromGallery(View view) {
        // The stored latest project is reloaded first so that the imported image is attached to
        // it, not to unsaved in-memory edits.
        loadLatestProject();
        pickImage();
    }

    public void clickFocus(View view) {
        cameraSurface.focusCamera();
    }

    public void clickOpen(View view) {
        Intent projectsIntent = new Intent(this, ProjectsActivity.class);
        startActivity(projectsIntent);
    }

    public void clickSave(View view) {
        adHandler.adAction(1);
        ProjectsSaveHandler.saveProject(this, sessionProvider.getProject());
        saveThumbnail();
    }

    public void clickSend(View view) {
        adHandler.adAction(3);
        // Reloading the stored project means the shared snapshot shows the saved state.
        loadLatestProject();
        if (sessionProvider.getProject().thumbnailUpToDate) {
            // When the thumbnail is current it is shared at once. Otherwise one is built with the
            // THUMBNAIL_SEND id, and thumbnailSaved does the sharing when it finishes.
            thumbnailSaved(sessionProvider.getProject(), THUMBNAIL_SEND);
        } else {
            Toast.makeText(this, "Saving Snapshot", Toast.LENGTH_LONG).show();
            ThumbnailHandler tHandler = new ThumbnailHandler(this);
            tHandler.makeThumbnail(sessionProvider.getProject(), THUMBNAIL_SEND, this);
        }
    }

    public void clickMoreMenu(View view) {
        sessionProvider.modeUtil.toggleMore();
    }

    public void clickNew(View view) {
        // The dialog decides whether to continue; creating the project goes through newProject,
        // where the three-project limit is enforced.
        DialogsUtil.newProject(sessionProvider, this);
    }

    public void clickToogleLevelSensor(View view) {
        adHandler.adAction(1);
        sessionProvider.modeUtil.toggleOrientation();
    }

    public void clickHelp(View view) {
        Intent helpIntent = new Intent(this, Help.class);
        startActivity(helpIntent);
    }
}
