/*
 * Holds the shared drawing state for a session: the current project, plus the paints, font
 * metrics, flags and pixel sizes that drawing code reads through public fields, along with the
 * zoom loupe and canvas helper. The constructor loads the latest saved project, builds the
 * helpers, registers for preference changes and then calls updatePrefs, which rebuilds every paint
 * and size from the default shared preferences; each later preference change repeats that rebuild.
 * modeUtil and orientation are assigned from outside and must be set before update(), pause() or
 * resume() run.
 */
package dk.evvabex.protractor.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.interfaces.Update;
import dk.evvabex.protractor.providers.PaintProvider;
import dk.evvabex.protractor.providers.SettingsProvider;
import dk.evvabex.protractor.utils.BitmapUtil;
import dk.evvabex.protractor.utils.CanvasUtil;
import dk.evvabex.protractor.utils.JSONUtil;
import dk.evvabex.protractor.utils.ModeUtil;

public class SessionProvider implements SharedPreferences.OnSharedPreferenceChangeListener, Update {

    private static final String TAG = "Protractor_Project";
    private Context c;
    public ModeUtil modeUtil;

    /**
     * Selection radius in pixels; the 50dp set in the constructor is replaced by updatePrefs with
     * the pointer bitmap height times the select-radius setting.
     */
    public float pointRad;

    public Vector2 zoomVector2;

    public Paint paintLinePrimary;
    public Paint paintLineSecondary;

    public Paint paintLinePrimaryTint;
    public Paint paintLineSecondaryTint;

    public boolean showAngles;
    public boolean showLengths;
    public boolean showArea;

    public int decimalPoints;

    public int dotRadius;

    public Paint paintAnglesText;
    public Paint paintLengthsText;
    public Paint paintAreaText;

    public Paint paintAnglesBg;
    public Paint paintLengthsBg;
    public Paint paintAreaBg;

    public Paint.FontMetrics fmAngles = new Paint.FontMetrics();
    public Paint.FontMetrics fmLengths = new Paint.FontMetrics();
    public Paint.FontMetrics fmArea = new Paint.FontMetrics();

    public DisplayMetrics displayMetrics;

    /**
     * resume() clears this each time, and pause() leaves it unchanged.
     */
    public boolean isDrawn = false;

    public int anglesTextPadding; // padding to the angles text
    public int anglesTextOffset; // offset from the point

    public Orientation orientation;
    public ZoomView zoomView;

    /**
     * Project
     */
    private Project project;

    /**
     * Settings provider.
     */
    public SettingsProvider settingsProvider;

    public Bitmap bmPointer;

    public Paint paintDotFill;

    public CanvasUtil canvasUtil;

    public SessionProvider(Context context) {
        c = context;
        displayMetrics = c.getResources().getDisplayMetrics();
        settingsProvider = new SettingsProvider(c);

        // The project is loaded before the listener registration and updatePrefs.
        loadCurrentProject(c);

        pointRad = BitmapUtil.dpToPx(50, c);

        zoomVector2 = new Vector2();

        // Pointer image at 48 by 48 dp; updatePrefs derives pointRad from its height, so it must
        // be loaded before that call.
        bmPointer = BitmapUtil.loadBitmapFromResourceDp(c, R.drawable.point, 48, 48);

        settingsProvider.getDefault().registerOnSharedPreferenceChangeListener(this);

        // canvasUtil must be created before ZoomView, whose constructor copies
        // sessionProvider.canvasUtil. Both must exist before updatePrefs, which writes into
        // zoomView.
        canvasUtil = new CanvasUtil(this);
        zoomView = new ZoomView(this);
        updatePrefs();
    }

    private void loadCurrentProject(Context c) {
        setProject(new Project(c, ProjectsSaveHandler.getLatestProject(c)));
    }

    /**
     * Set the current project.
     *
     * @param project
     */
    public void setProject(Project project) {
        this.project = project;
        // Stores this session in the project's updater field, so every project set here, including
        // the one built by reset(), is linked back to this session.
        this.project.updater = this;
    }

    /**
     * Reloads the settings from the shared preferences.
     */
    public void updatePrefs() {

        // Numeric settings are stored as strings and parsed here, so each must hold a number. The
        // drag sensitivity is the drag multiplier times the zoom, so with both defaults of 5 it
        // becomes 25.
        zoomView.zoom = Float.parseFloat(settingsProvider.getDefault().getString("key_zoom_multiplier", "5"));
        zoomView.zoomSensitivity = (Float.parseFloat(settingsProvider.getDefault().getString("key_zoom_drag_multiplier", "5")) * zoomView.zoom);

        zoomView.setZoomViewRectSize(settingsProvider.getDefault().getString("key_zoom_size", "2"));

        showAngles = settingsProvider.getDefault().getBoolean("key_show_angles", true);
        showLengths = settingsProvider.getDefault().getBoolean("key_show_lengths", true);
        showArea = settingsProvider.getDefault().getBoolean("key_show_area", true);

        // Text size is converted from dp to pixels, and the font metrics are copied into the
        // reused FontMetrics object right after each text paint is built, so they always match the
        // current size.
        paintAnglesText = PaintProvider.textPaint(
                BitmapUtil.dpToPx(Float.parseFloat(settingsProvider.getDefault().getString("key_angles_text_size", "15")), c),
                settingsProvider.getDefault().getInt(getKey(R.string.key_color_angles_text),
                        c.getResources().getColor(R.color.defaultAnglesTextPrimary)));
        paintAnglesText.getFontMetrics(fmAngles);

        // Uses the angles text size setting; only the colour comes from the lengths keys.
        paintLengthsText = PaintProvider.textPaint(
                BitmapUtil.dpToPx(Float.parseFloat(settingsProvider.getDefault().getString("key_angles_text_size", "15")), c),
                settingsProvider.getDefault().getInt(getKey(R.string.key_color_lengths_text),
                        c.getResources().getColor(R.color.defaultLengthsTextPrimary)));
        paintLengthsText.getFontMetrics(fmLengths);

        paintAreaText = PaintProvider.textPaint(BitmapUtil.dpToPx(Float.parseFloat(settingsProvider.getDefault().getString("key_area_text_size", "15")), c),
                settingsProvider.getDefault().getInt(getKey(R.string.key_color_area_text),
                        c.getResources().getColor(R.color.defaultAreaTextPrimary)));
        paintAreaText.getFontMetrics(fmArea);

        paintAnglesBg = PaintProvider.rectPaint(settingsProvider.getDefault().getInt(getKey(R.string.key_color_angles_bg),
                c.getResources().getColor(R.color.defaultTextBoxPrimary)));

        paintLengthsBg = PaintProvider.rectPaint(settingsProvider.getDefault().getInt(getKey(R.string.key_color_lengths_bg),
                c.getResources().getColor(R.color.defaultTextBoxPrimary)));

        paintAreaBg = PaintProvider.rectPaint(settingsProvider.getDefault().getInt(getKey(R.string.key_color_area_bg),
                c.getResources().getColor(R.color.defaultTextBoxPrimary)));

        // The width setting is halved before the dp conversion here, while the secondary paint
        // uses it unhalved; with the default 4 that gives 2dp and 4dp.
        paintLinePrimary = PaintProvider.linePaint(
                BitmapUtil.dpToPx((Float.parseFloat(settingsProvider.getDefault().getString(getKey(R.string.key_line_primary_width),
                        "4")) / 2), c),
                settingsProvider.getDefault().getInt("key_line_primary_color", c.getResources().getColor(R.color.colorLinePrimary)));
        paintLineSecondary = PaintProvider.linePaint(
                BitmapUtil.dpToPx((Float.parseFloat(settingsProvider.getDefault().getString(getKey(R.string.key_line_primary_width), "4"))), c),
                settingsProvider.getDefault().getInt("key_line_secondary_color", c.getResources().getColor(R.color.colorLineSecondary)));

        // Tint paints are copies of the freshly built line paints with alpha 150 out of 255 and
        // 60% of the stroke width, so a 2dp primary line gives a 1.2dp tint.
        paintLinePrimaryTint = new Paint(paintLinePrimary);
        paintLinePrimaryTint.setAlpha(150);
        paintLinePrimaryTint.setStrokeWidth(paintLinePrimary.getStrokeWidth()*0.6f);
        paintLineSecondaryTint = new Paint(paintLineSecondary);
        paintLineSecondaryTint.setAlpha(150);
        paintLineSecondaryTint.setStrokeWidth(paintLineSecondary.getStrokeWidth()*0.6f);

        // Both key and default come from string resources through getKey, and the default string
        // is parsed the same way as a stored value.
        pointRad = bmPointer.getHeight() * Float.parseFloat(settingsProvider.getDefault().getString(getKey(R.string.key_select_radius), getKey(R.string.default_select_radius)));

        decimalPoints = Integer.parseInt(settingsProvider.getDefault().getString(getKey(R.string.key_decimal_points), getKey(R.string.default_decimal_points)));

        dotRadius = BitmapUtil.dpToPx(Integer.parseInt(settingsProvider.getDefault().getString(getKey(R.string.key_dot_radius), getKey(R.string.default_dot_radius))), c);

        paintDotFill = PaintProvider.dotPaintFill(settingsProvider.getDefault().getInt(getKey(R.string.key_line_primary_color), c.getResources().getColor(R.color.colorLinePrimary)));

        anglesTextOffset = BitmapUtil.dpToPx(60, c);
        anglesTextPadding = BitmapUtil.dpToPx(3, c);

    }

    private String getKey(int id) {
        return c.getResources().getString(id);
    }

    public Context getContext() {
        return c;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePrefs();
    }

    @Override
    public String toString(){
        // Serializes only the project through JSONUtil, not the session settings.
        return JSONUtil.getProjectObject(this.project).toString();
    }

    /**
     * Reset the project (reset points, lines etc.)
     */
    public void reset() {
        // Replaces the project with a new one built from the context alone.
        setProject(new Project(c));
    }

    public void pause() {
        // orientation must have been assigned before this runs.
        orientation.pause();
    }

    public void resume() {
        isDrawn = false;
        orientation.resume();

    }

    @Override
    public void update() {
        // Called through the Update interface and forwarded to modeUtil.updateUi(), so modeUtil
        // must be non-null by then.
        modeUtil.updateUi();
    }

    /**
     * Get project.
     * @return Project.
     */
    public Project getProject(){
        return project;
    }

}
