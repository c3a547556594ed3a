/*
 * Robolectric tests of the main protractor screen: each test starts a fresh ProtractorActivity,
 * drives it with taps, drags, button clicks and dialog answers, and then reads the open project's
 * shapes and ruler, the toolbar views, toasts and the stored project JSON. The corner helper
 * copies a point's coordinates before a gesture, so the expected positions stay fixed while the
 * live points move. Dialog steps always follow the click that opens the dialog, and measurements
 * are compared with small tolerances because they are floats.
 */
package dk.evvabex.protractor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.Ruler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    /**
     * Builds a new PointF from the live point's x and y, so the result keeps the corner's position
     * at the time of the call even after the shape's point is later dragged.
     */
    private static PointF corner(ProtractorActivity activity, int shape, int i) {
        return new PointF(project(activity).protractorShapes[shape].getPoint(i).x, project(activity).protractorShapes[shape].getPoint(i).y);
    }

    @Test
    public void startsWithTheDefaultTriangleAndToolbar() throws Exception {
        ProtractorActivity activity = start();
        // The shape is fetched once and then read after the checks; only one shape exists at
        // start.
        ProtractorShape shape = project(activity).protractorShapes[0];
        assertEquals(1, project(activity).protractorShapes.length);
        assertEquals(3, shape.getPoints().length);
        // A triangle's three angles add up to 180 degrees, so this checks that the default shape
        // has three real corners, within a tenth of a degree.
        assertEquals(180, shape.getAngle(0) + shape.getAngle(1) + shape.getAngle(2), 0.1);
        assertTrue(shape.getShapeArea() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_toolbar).getVisibility());
        // The stored latest-project record already carries this project's id right after start,
        // without any explicit save.
        assertEquals(project(activity).projectId, new JSONObject(ProjectsSaveHandler.getLatestProject(activity)).getLong("PROJECT_ID"));
    }

    @Test
    public void menuTogglesTheToolbarAndMoreTogglesItsMenu() {
        ProtractorActivity activity = start();
        // The same Menu button hides and shows the toolbar, so two clicks bring it back to
        // visible.
        click(activity, "Menu");
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout_toolbar).getVisibility());
        click(activity, "Menu");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_toolbar).getVisibility());
        // More works the same way on its own panel, independent of the toolbar state.
        click(activity, "More");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_more).getVisibility());
        click(activity, "More");
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout_more).getVisibility());
    }

    @Test
    public void draggingACornerOrAShapeMovesItAndTheMeasuresFollow() {
        ProtractorActivity activity = start();
        ProtractorShape shape = project(activity).protractorShapes[0];
        float angle = shape.getAngle(0), area = shape.getShapeArea();
        PointF from = corner(activity, 0, 0);
        // Moving corner 0 by (-30, 20) must place it exactly there and change both its angle and
        // the shape's area; the area tolerance is one square unit.
        drag(activity, from, -30, 20);
        assertAt(new PointF(from.x - 30, from.y + 20), shape.getPoint(0));
        assertNotEquals(angle, shape.getAngle(0), 0.1);
        assertNotEquals(area, shape.getShapeArea(), 1);

        // Grabbing the centre instead of a corner moves the whole shape, so corner 1 and the
        // centre both shift by the same (10, -15).
        PointF centre = new PointF(shape.x, shape.y);
        PointF other = corner(activity, 0, 1);
        drag(activity, centre, 10, -15);
        assertAt(new PointF(other.x + 10, other.y - 15), shape.getPoint(1));
        assertEquals(centre.x + 10, shape.x, 0.01);
    }

    @Test
    public void addPointGoesBetweenTheSelectedCornerAndTheTappedNeighbour() {
        ProtractorActivity activity = start();
        PointF c0 = corner(activity, 0, 0), c1 = corner(activity, 0, 1);
        // Tapping a corner selects it, which is what makes the Add point button appear.
        tap(activity, c0);
        assertEquals(View.VISIBLE, button(activity, "Add point").getVisibility());
        click(activity, "Add point");
        // After Add point, a tap on the neighbouring corner inserts the new point between the two,
        // at index 1 and at the midpoint, for example x = (c0.x + c1.x) / 2.
        tap(activity, c1);
        ProtractorShape shape = project(activity).protractorShapes[0];
        assertEquals(4, shape.getPoints().length);
        assertEquals((c0.x + c1.x) / 2, shape.getPoint(1).x, 0.01);
        // Inserting a point clears the selection.
        assertEquals(null, project(activity).selectedPoint);
    }

    @Test
    public void deletingAPointAsksFirstAndATwoPointShapeGetsAPointAtOnce() {
        ProtractorActivity activity = start();
        PointF c1 = corner(activity, 0, 1);
        tap(activity, corner(activity, 0, 0));
        click(activity, "Delete");
        // Declining the confirmation leaves all three points in place.
        answer(false);
        assertEquals(3, project(activity).protractorShapes[0].getPoints().length);
        click(activity, "Delete");
        answer(true);
        // After deleting corner 0 the old corner 1 moves to index 0, which is why it is compared
        // with the copied c1.
        assertEquals(2, project(activity).protractorShapes[0].getPoints().length);
        assertAt(c1, project(activity).protractorShapes[0].getPoint(0));

        // With only two points left, Add point adds a third at once, with no second tap on a
        // neighbour.
        tap(activity, c1);
        click(activity, "Add point");
        assertEquals(3, project(activity).protractorShapes[0].getPoints().length);
    }

    @Test
    public void deletingShapesKeepsTheLastAndNeedsASelection() {
        ProtractorActivity activity = start();
        // With nothing selected, Delete only shows a toast.
        button(activity, "Delete").performClick();
        assertEquals("Please select a point", ShadowToast.getTextOfLatestToast());

        ProtractorShape shape = project(activity).protractorShapes[0];
        // A tap on the shape's centre selects the whole shape rather than a corner.
        tap(activity, new PointF(shape.x, shape.y));
        click(activity, "Delete");
        // The only shape is refused without any dialog.
        assertEquals("You can't delete the last shape", ShadowToast.getTextOfLatestToast());

        click(activity, "Add shape");
        assertEquals(2, project(activity).protractorShapes.length);
        // With a second shape present, deleting the first one asks for confirmation and then
        // leaves one.
        tap(activity, new PointF(shape.x, shape.y));
        click(activity, "Delete");
        answer(true);
        assertEquals(1, project(activity).protractorShapes.length);
    }

    @Test
    public void resetPutsBackTheShapesOrTheRulerInRulerMode() {
        ProtractorActivity activity = start();
        PointF c0 = corner(activity, 0, 0);
        click(activity, "Add shape");
        // Both the extra shape and the moved corner are undone by Reset.
        drag(activity, c0, 20, 0);
        click(activity, "Reset");
        answer(true);
        assertEquals(1, project(activity).protractorShapes.length);
        assertAt(c0, project(activity).protractorShapes[0].getPoint(0));

        // In ruler mode Reset restores the ruler's end point instead of the shapes.
        click(activity, "Ruler");
        Ruler ruler = project(activity).getRuler();
        PointF end = new PointF(ruler.p2().x, ruler.p2().y);
        drag(activity, end, 0, 40);
        assertEquals(end.y + 40, ruler.p2().y, 0.01);
        click(activity, "Reset");
        answer(true);
        assertAt(end, ruler.p2());
    }

    @Test
    public void theRulerSetsTheUnitOfLengthsAndAreas() {
        ProtractorActivity activity = start();
        click(activity, "Ruler");
        // Ruler mode is kept as a named feature flag in the session's mode helper.
        assertTrue(session(activity).modeUtil.getFeature("MODE_RULER"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_ruler_settings).getVisibility());
        EditText length = (EditText) activity.findViewById(R.id.edit_text_ruler_length);
        // A lone dot is entered first; the typed text then becomes "100", and deleting the
        // character at index 2 leaves "10".
        length.setText(".");
        length.setText("100");
        length.getText().delete(2, 3);
        ((EditText) activity.findViewById(R.id.edit_text_ruler_units)).setText("cm");
        Ruler ruler = project(activity).getRuler();
        // Moving the whole ruler and then pulling its end 80 pixels to the left leaves a ruler of
        // length 80.
        drag(activity, new PointF(ruler.x, ruler.y), 0, 30);
        drag(activity, new PointF(ruler.p2().x, ruler.p2().y), -80, 0);
        assertEquals(80, ruler.length, 0.01);
        // With 80 pixels standing for 10 cm, 40 pixels give 5.0 cm and 1600 square pixels, a 40 by
        // 40 square, give 25.0 cm².
        assertEquals("5.0 cm", ruler.getRelativeLenghtString(40, 1));
        assertEquals("25.0 cm\u00B2", ruler.getRelativeAreaString(1600, 1));

        // The Ruler length button hides the settings panel but leaves ruler mode on; only Ruler
        // turns it off.
        click(activity, "Ruler length");
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout_ruler_settings).getVisibility());
        click(activity, "Ruler");
        assertFalse(session(activity).modeUtil.getFeature("MODE_RULER"));
    }

    @Test
    public void newProjectAsksAndStopsAtThreeProjects() {
        ProtractorActivity activity = start();
        long first = project(activity).projectId;
        // Every new project needs a confirmation and gets a different id, and both projects stay
        // stored.
        click(activity, "New");
        answer(true);
        assertNotEquals(first, project(activity).projectId);
        assertEquals(2, ProjectsSaveHandler.getAllAsJSONArray(activity).length());
        click(activity, "New");
        answer(true);
        // The fourth project is refused with a toast, so storage stays at three.
        click(activity, "New");
        answer(true);
        assertEquals("Max 3 projects with free version", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ProjectsSaveHandler.getAllAsJSONArray(activity).length());
    }

    @Test
    public void theEditedProjectComesBackOnTheNextStart() {
        ProtractorActivity activity = start();
        PointF c0 = corner(activity, 0, 0);
        drag(activity, c0, 25, 15);
        // After the activity is left, a new start loads the same project with corner 0 still at
        // its dragged position.
        leave(activity);
        Project again = project(start());
        assertAt(new PointF(c0.x + 25, c0.y + 15), again.protractorShapes[0].getPoint(0));
    }

    @Test
    public void settingsScreenChangesTheLabelsAtOnce() {
        ProtractorActivity activity = start();
        click(activity, "More");
        click(activity, "Settings");
        // The Settings click only records an intent, so the settings screen is started separately
        // next to the still-running main activity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity settings = start(SettingsActivity.class);
        ((android.preference.EditTextPreference) settings.findPreference("key_decimal_points")).setText("3");
        assertTrue(project(activity).protractorShapes[0].getAngleString(0, session(activity)).matches("\\d+\\.\\d{3}°"));
        ((android.preference.CheckBoxPreference) settings.findPreference("key_show_area")).setChecked(false);
        assertFalse(session(activity).showArea);
    }

    @Test
    public void helpOpensFromTheMoreMenu() {
        ProtractorActivity activity = start();
        click(activity, "More");
        click(activity, "Help");
        // Help is checked the same way, by the recorded intent, and then started on its own.
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Help help = start(Help.class);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Exactly one view in the help window carries the ruler-mode line.
        help.getWindow().getDecorView().findViewsWithText(found, "Ruler: ruler mode", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
