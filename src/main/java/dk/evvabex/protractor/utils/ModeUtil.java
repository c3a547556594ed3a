/*
 * Keeps a map of named on/off modes for the main screen and turns those flags into view
 * visibility. Every mode change goes through setMode, which stores the flag and then rebuilds the
 * whole UI through updateUi, so a method that sets several modes refreshes once per flag. updateUi
 * reads the flags and the project's selected point from SessionProvider, shows or hides each
 * button and panel, places the context toolbar beside the zoom view and clears
 * sessionProvider.isDrawn so the scene is redrawn. All views are looked up once in the
 * constructor, so the activity's layout must be inflated before this object is built.
 */
package dk.evvabex.protractor.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.objects.Points.PointCorner;
import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.SessionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModeUtil {

    public boolean drawActive;

    Context c;
    Activity activity;
    SessionProvider sessionProvider;

    /**
     * Maps a mode name to its flag. A mode that was never set has no entry, and getFeature reads
     * that as false.
     */
    private HashMap<String, Boolean> features = new HashMap<>();

    private ImageButton buttonMenu;
    private ImageButton buttonRuler;
    private ImageButton buttonCamera;
    private ImageButton buttonTakePicture;
    private ImageButton buttonSwitchCamera;
    private ImageButton buttonAddShape;
    private ImageButton buttonAddPoint;
    private ImageButton buttonResetPoints;
    private ImageButton buttonRulerSettings;
    private ImageButton buttonDelete;
    private ImageButton buttonSettings;
    private ImageButton buttonSave;
    private ImageButton buttonSelectFromGallery;
    private ImageButton buttonOpen;
    private ImageButton buttonSend;
    private ImageButton buttonToggleLevelSensor;
    private ImageButton buttonHelp;

    private LinearLayout rulerSettings;
    private LinearLayout toolbar;
    private LinearLayout cameraLayout;
    private LinearLayout moreLayout;
    private LinearLayout contextToolbar;

    /**
     * The main layout's own views, filled in the constructor; setAll shows or hides them.
     */
    private List<View> all = new ArrayList<>();

    public static final String MODE_SHAPES = "MODE_SHAPES";
    public static final String MODE_CAMERA = "MODE_CAMERA";
    public static final String MODE_SELECT_POINTS = "MODE_SELECT_POINTS";
    public static final String MODE_RULER = "MODE_RULER";
    public static final String MODE_RULER_SETTINGS = "MODE_RULER_SETTINGS";
    /**
     * Set from outside this class. While it is false, both toggleOrientation methods do nothing
     * and the level-sensor button stays hidden.
     */
    public boolean sensorIsAvliable = false;
    public static final String MODE_TOOLBAR = "MODE_TOOLBAR";
    public static final String MODE_MORE = "MODE_MORE";
    public static final String MODE_ORIENTATION = "MODE_ORIENTATION";

    private EditText editTextRulerLength;
    private EditText editTextRulerUnit;


    /**
     * The constructor ends in modeDefault, which runs updateUi. So sessionProvider must already
     * hold a project, a zoom view and display metrics when this object is created.
     */
    public ModeUtil(Context context, Activity activity, SessionProvider sessionProvider) {
        this.c = context;
        this.activity = activity;
        this.sessionProvider = sessionProvider;

        this.buttonMenu = (ImageButton) activity.findViewById(R.id.button_menu);
        this.buttonRuler = (ImageButton) activity.findViewById(R.id.button_ruler);
        this.buttonCamera = (ImageButton) activity.findViewById(R.id.button_camera);
        this.buttonTakePicture = (ImageButton) activity.findViewById(R.id.button_take_picture);
        this.buttonSwitchCamera = (ImageButton) activity.findViewById(R.id.button_camera_switch);
        this.buttonAddShape = (ImageButton) activity.findViewById(R.id.button_add_shape);
        this.buttonAddPoint = (ImageButton) activity.findViewById(R.id.button_add_point);
        this.buttonResetPoints = (ImageButton) activity.findViewById(R.id.button_reset_points);
        this.buttonRulerSettings = (ImageButton) activity.findViewById(R.id.button_ruler_settings);
        this.buttonDelete = (ImageButton) activity.findViewById(R.id.button_delete);
        this.buttonSettings = (ImageButton) activity.findViewById(R.id.button_settings);
        this.buttonSave = (ImageButton) activity.findViewById(R.id.button_save);
        this.buttonSelectFromGallery = (ImageButton) activity.findViewById(R.id.button_pick_gallery);
        this.buttonOpen = (ImageButton) activity.findViewById(R.id.button_open);
        this.buttonSend = (ImageButton) activity.findViewById(R.id.button_send);
        this.buttonToggleLevelSensor = (ImageButton) activity.findViewById(R.id.button_toggle_level_sensor);
        this.buttonHelp = (ImageButton) activity.findViewById(R.id.button_help);

        this.rulerSettings = (LinearLayout) activity.findViewById(R.id.linear_layout_ruler_settings);
        this.toolbar = (LinearLayout) activity.findViewById(R.id.linear_layout_toolbar);
        this.cameraLayout = (LinearLayout) activity.findViewById(R.id.linear_layout_camera);
        this.moreLayout = (LinearLayout) activity.findViewById(R.id.linear_layout_more);
        this.contextToolbar = (LinearLayout) activity.findViewById(R.id.context_toolbar);
        // Every direct child of the main frame goes into all, so setAll can hide or show the whole
        // screen at once.
        FrameLayout layout = (FrameLayout) activity.findViewById(R.id.frame_layout_main);
        for (int i = 0; i < layout.getChildCount(); i++)
            all.add(layout.getChildAt(i));

        setEditTexts();

        modeDefault();

    }

    /**
     * Recomputes every view from the current flags instead of applying only what changed. The
     * result depends only on the final flag values, not on the order in which they were set.
     */
    public void updateUi() {

        // Specific mode's buttons
        showView(buttonRulerSettings, getFeature(MODE_RULER));
        // The settings panel needs both flags. modeRuler sets both together, while
        // toggleRulerSettings flips only the panel flag.
        showView(rulerSettings, getFeature(MODE_RULER_SETTINGS) && getFeature(MODE_RULER));
        // Adding a point is offered only in shapes mode and only when the selected point is a
        // corner.
        showView(buttonAddPoint, getFeature(MODE_SHAPES) && sessionProvider.getProject().selectedPoint != null && sessionProvider.getProject().selectedPoint instanceof PointCorner);
        showView(buttonAddShape, getFeature(MODE_SHAPES));
        // Delete accepts either a selected corner or a whole selected shape, but again only in
        // shapes mode.
        showView(buttonDelete, getFeature(MODE_SHAPES) && (sessionProvider.getProject().selectedPoint != null &&
                (sessionProvider.getProject().selectedPoint instanceof PointCorner || sessionProvider.getProject().selectedPoint instanceof ProtractorShape)));
        showView(buttonSwitchCamera, getFeature(MODE_CAMERA));
        showView(buttonTakePicture, getFeature(MODE_CAMERA));
        showView(cameraLayout, getFeature(MODE_CAMERA));
        // Specific context buttons after state
        showView(toolbar, getFeature(MODE_TOOLBAR));
        // The extra panel belongs to the toolbar, so hiding the toolbar also hides it, even while
        // MODE_MORE is still true.
        showView(moreLayout, getFeature(MODE_MORE) && getFeature(MODE_TOOLBAR));
        // This reads the map directly rather than through getFeature. MODE_SHAPES is the first
        // flag modeDefault stores, so the first updateUi already finds it true and stops before
        // looking up MODE_RULER.
        showView(buttonResetPoints, features.get(MODE_SHAPES) || features.get(MODE_RULER));
        showView(buttonToggleLevelSensor, sensorIsAvliable);

        // Toggle everything else
        setViewVisible(buttonSettings);
        showView(buttonRuler, true);
        showView(buttonToggleLevelSensor, sensorIsAvliable);

        setViewVisible(buttonHelp);
        setViewVisible(buttonCamera);
        setViewVisible(buttonSelectFromGallery);
        setViewVisible(buttonSave);
        setViewVisible(buttonOpen);
        setViewVisible(buttonSend);
        setViewVisible(contextToolbar);

        setViewVisible(buttonMenu);

        updateContextToolbar();

        // Mark as not drawn so it gets redrawn
        sessionProvider.isDrawn = false;

    }

    /**
     * Docks the context toolbar on the same side as the zoom view and places its top at half the
     * screen height plus half the zoom rectangle's height. For example, heightPixels 1920 and a
     * rectangle height of 400 give Y = 960 + 200 = 1160.
     */
    public void updateContextToolbar() {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) contextToolbar.getLayoutParams();
        if (sessionProvider.zoomView.zoomToTheRight) {
            param.gravity = Gravity.RIGHT;

            contextToolbar.setY(sessionProvider.displayMetrics.heightPixels / 2 + sessionProvider.zoomView.zoomViewRect.height() / 2);
        }
        else {
            param.gravity = Gravity.LEFT;

            contextToolbar.setY(sessionProvider.displayMetrics.heightPixels / 2 + sessionProvider.zoomView.zoomViewRect.height() / 2);
        }
        contextToolbar.setLayoutParams(param);

    }

    /**
     * Wires the two ruler fields so that every edit goes straight into the project's ruler. No
     * separate save step is needed.
     */
    private void setEditTexts() {
        editTextRulerLength = (EditText) activity.findViewById(R.id.edit_text_ruler_length);
        editTextRulerLength.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is not yet a number, such as "" or ".", keeps the last length.
                try {
                    sessionProvider.getProject().getRuler().setKnownLength(Double.parseDouble(s.toString()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextRulerUnit = (EditText) activity.findViewById(R.id.edit_text_ruler_units);
        editTextRulerUnit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke stores the whole field, so clearing the field sets an empty unit.
                sessionProvider.getProject().getRuler().setUnit(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * For a mode that was never set, features.get returns null, and this method returns false in
     * that case.
     */
    public boolean getFeature(String mode) {

        // Avoid Null Pointer
        return features.get(mode) != null ? features.get(mode) : false;

    }

    private void showView(View view, boolean vis) {
        if (vis) setViewVisible(view);
        else setViewGone(view);

    }

    /**
     * Turns shapes and the toolbar on and every other listed mode off. MODE_RULER_SETTINGS is left
     * as it was, but its panel stays hidden anyway because it also needs MODE_RULER.
     */
    public void modeDefault() {
        setMode(MODE_SHAPES, true);
        setMode(MODE_CAMERA, false);
        setMode(MODE_RULER, false);
        setMode(MODE_TOOLBAR, true);
        setMode(MODE_SELECT_POINTS, false);
        setMode(MODE_MORE, false);
        setMode(MODE_ORIENTATION, false);
    }

    /**
     * Flips the extra panel. The panel only appears while the toolbar is shown as well.
     */
    public void toggleMore() {
        setMode(MODE_MORE, !getFeature(MODE_MORE));

    }

    /**
     * Flips orientation tracking, and only when a sensor is available.
     */
    public void toggleOrientation() {

        if (sensorIsAvliable) {
            toggleOrientation(!getFeature(MODE_ORIENTATION));
        }

    }

    /**
     * Ruler and shapes modes exclude each other. Turning the ruler on also opens its settings
     * panel and turns shapes off, and turning it off turns shapes back on.
     */
    public void modeRuler(boolean v) {
        setMode(MODE_RULER, v);
        setMode(MODE_RULER_SETTINGS, v);
        setMode(MODE_SHAPES, !v);
        setMode(MODE_SELECT_POINTS, false);
    }

    /**
     * An unset or false ruler flag gives true, and the new state is returned to the caller.
     */
    public boolean toggleRuler() {
        boolean newMode = features.get(MODE_RULER) == null || !features.get(MODE_RULER);
        modeRuler(newMode);

        return newMode;
    }

    public void modeShapes() {
        setMode(MODE_RULER, false);
        setMode(MODE_SHAPES, true);
        setMode(MODE_SELECT_POINTS, false);
    }

    public void modeCamera(boolean v) {
        setMode(MODE_CAMERA, v);
    }

    public void modeRulerSettings(boolean v) {
        setMode(MODE_RULER_SETTINGS, v);
    }

    /**
     * Treats an unset flag as off, so the first call opens the panel.
     */
    public void toggleRulerSettings() {
        modeRulerSettings(features.get(MODE_RULER_SETTINGS) == null ||
                !features.get(MODE_RULER_SETTINGS));
    }

    /**
     * The menu button turns to 180 degrees over 200 ms when the toolbar hides and back to 0 when
     * it shows, which gives the user a visual cue of the state.
     */
    public void toggleToolbar() {
        if (features.get(MODE_TOOLBAR) != null && features.get(MODE_TOOLBAR)) {
            setMode(MODE_TOOLBAR, false);
            buttonMenu.animate().rotation(180).setDuration(200).start();
        }
        else {
            setMode(MODE_TOOLBAR, true);
            buttonMenu.animate().rotation(0).setDuration(200).start();
        }
    }

    /**
     * Each call triggers a full updateUi, so it must not be called before the views and the
     * session are ready.
     */
    private void setMode(String mode, boolean value) {
        features.put(mode, value);

        updateUi();
    }

    /**
     * Acts on the main frame's direct children only. Views nested inside them keep their own
     * visibility.
     */
    public void setAll(Boolean visible) {
        if (visible)
            for (View v : all)
                setViewVisible(v);
        else
            for (View v : all)
                setViewGone(v);
    }

    private void setViewGone(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Passes through GONE before VISIBLE, then calls bringToFront, which moves the view to the end
     * of its parent's child order so that it draws above its siblings.
     */
    private void setViewVisible(View v) {
        v.setVisibility(View.GONE);
        v.setVisibility(View.VISIBLE);
        v.bringToFront();

    }

    private void toggleButtonGone(View v) {

        if (v.getVisibility() == View.GONE) setViewVisible(v);
        else setViewGone(v);

    }

    /**
     * Turns shapes and ruler off, which hides the add, delete and ruler-settings buttons while
     * points are being picked.
     */
    public void addPointMode() {
        setMode(MODE_SHAPES, false);
        setMode(MODE_RULER, false);
        setMode(MODE_SELECT_POINTS, true);
    }

    /**
     * Without a sensor this does nothing. Otherwise it stores the flag and pauses or resumes the
     * orientation source so that it matches.
     */
    public void toggleOrientation(boolean b) {
        if (sensorIsAvliable) {
            setMode(MODE_ORIENTATION, b);
            if (!b) sessionProvider.orientation.pause();
            else sessionProvider.orientation.resume();
        }

    }

    /**
     * True while either orientation tracking or camera mode is on.
     */
    public boolean drawActive() {

        return getFeature(MODE_ORIENTATION) || getFeature(MODE_CAMERA);
    }
}
