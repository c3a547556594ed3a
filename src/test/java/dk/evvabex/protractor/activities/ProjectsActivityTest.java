/*
 * Robolectric tests of the projects screen, reached from the main screen's Open button.
 * openProjects first stores two projects, "First" and "Second", with the second open, leaves the
 * main activity and starts the list; the helpers then build grid items straight from the adapter
 * and drive the long-press popup menu, whose items 0, 1 and 2 delete, rename and send. The checks
 * read the grid, toasts, the started intents and the stored project list.
 */
package dk.evvabex.protractor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.handlers.ProjectsSaveHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ProjectsActivityTest extends AppTest {

    /** Two saved projects, the second one open; then the projects screen from the Open button. */
    private ProjectsActivity openProjects(ProtractorActivity main) {
        project(main).name = "First";
        click(main, "New");
        answer(true);
        project(main).name = "Second";
        // Saving makes the second project's name reach storage before the list is shown.
        main.save();
        click(main, "Open");
        assertEquals(ProjectsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        leave(main);
        return start(ProjectsActivity.class);
    }

    private static View item(ProjectsActivity projects, int position) {
        GridView grid = (GridView) projects.findViewById(R.id.gridView);
        // A fresh item view is built from the adapter with no view to reuse, so it always shows
        // the current data.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String name(ProjectsActivity projects, int position) {
        return ((TextView) item(projects, position).findViewById(R.id.textView)).getText().toString();
    }

    private static void longPress(ProjectsActivity projects, int position, int menuItem) {
        GridView grid = (GridView) projects.findViewById(R.id.gridView);
        // The long-click listener is called directly, then the latest popup menu stands in for the
        // user's choice.
        grid.getOnItemLongClickListener().onItemLongClick(grid, item(projects, position), position, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(menuItem));
        // Idling runs the work posted by the chosen menu item before the test reads the results.
        idle();
    }

    @Test
    public void listsTheSavedProjectsAndATapOpensOne() {
        ProjectsActivity projects = openProjects(start());
        GridView grid = (GridView) projects.findViewById(R.id.gridView);
        // The list holds exactly the two stored projects, in storage order, with a saved-date line
        // under each name.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("First", name(projects, 0));
        assertTrue(((TextView) item(projects, 0).findViewById(R.id.textView2)).getText().toString().startsWith("Saved: "));

        grid.performItemClick(item(projects, 0), 0, 0);
        // A tap finishes the list, and the next start of the main screen opens the tapped project.
        assertTrue(projects.isFinishing());
        assertEquals("First", project(start()).name);
    }

    @Test
    public void longPressDeletesRenamesAndSends() throws Exception {
        ProjectsActivity projects = openProjects(start());
        // Building the second item's view makes the list show both items before the test waits for
        // their thumbnails.
        item(projects, 1);
        // The list makes the missing thumbnails in the background.
        await(() -> ProjectsSaveHandler.getAllAsJSONArray(projects).optJSONObject(0).has("SCREENSHOT")
                && ProjectsSaveHandler.getAllAsJSONArray(projects).optJSONObject(1).has("SCREENSHOT"));

        longPress(projects, 0, 1);
        // Rename shows a dialog whose view is the text field for the new name.
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        name.setText("Roof");
        answer(true);
        assertEquals("Roof", name(projects, 0));
        // Renaming another project does not change which one is the latest.
        assertEquals("Second", new org.json.JSONObject(ProjectsSaveHandler.getLatestProject(projects)).getString("NAME"));

        longPress(projects, 0, 2);
        await(() -> shadowOf(projects).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(projects).getNextStartedActivity().getAction());

        // Deleting item 1 removes "Second", the open project, so the grid keeps only the renamed
        // one.
        longPress(projects, 1, 0);
        assertEquals(1, ((GridView) projects.findViewById(R.id.gridView)).getAdapter().getCount());
        assertEquals("Roof", name(projects, 0));
        // The open project was deleted: a new one opens in its place.
        assertTrue(project(start()).name.startsWith("New Project"));
        // Storage holds two projects afterwards: the renamed one and the new one opened in place
        // of the deleted project.
        assertEquals(2, ProjectsSaveHandler.getAllAsJSONArray(projects).length());
    }

    @Test
    public void theButtonAddsProjectsUpToThree() {
        ProjectsActivity projects = openProjects(start());
        // The floating button adds a project straight away; the second press hits the limit of
        // three and only shows a toast.
        projects.findViewById(R.id.fab).performClick();
        assertEquals(3, ((GridView) projects.findViewById(R.id.gridView)).getAdapter().getCount());
        projects.findViewById(R.id.fab).performClick();
        assertEquals("Max 3 projects with free version", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ProjectsSaveHandler.getAllAsJSONArray(projects).length());
    }
}
