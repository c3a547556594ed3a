/*
 * Robolectric tests of project storage, run on the application context with no activity. They save
 * Project objects through ProjectsSaveHandler, read them back by list index or as the
 * latest-project JSON, and check that a save replaces by id, that only a new project becomes the
 * latest, how deletion clears the latest record, and that thumbnail cleaning keeps only the files
 * that a saved project names.
 */
package dk.evvabex.protractor.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.ProtractorShape;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectsSaveHandlerTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Ids are chosen by each test, so two saves with the same id stand for the same project.
     */
    private Project project(long id, String name) {
        Project project = new Project(c);
        project.projectId = id;
        project.name = name;
        return project;
    }

    private long latestId() throws Exception {
        return new JSONObject(ProjectsSaveHandler.getLatestProject(c)).getLong("PROJECT_ID");
    }

    @Test
    public void aSavedProjectLoadsBackTheSame() throws Exception {
        Project project = project(7, "Roof");
        project.addProtractorShape(new ProtractorShape(new PointF[]{new PointF(10, 20), new PointF(30, 40)}, c));
        // The point is moved after the shape is built, so the saved shape differs from its
        // starting points.
        project.protractorShapes[0].getPoint(1).setAndUpdate(55.5f, 66.5f);
        project.getRuler().setPoints(new PointF(1, 2), new PointF(3, 4));
        project.getRuler().setKnownLength(12.5);
        project.getRuler().setUnit("cm");
        project.setImageFile(new File("/pictures/a.jpg"));
        project.setScreenShotFile(new File("/thumbnails/a.png"));
        project.thumbnailUpToDate = true;
        long before = System.currentTimeMillis();
        ProjectsSaveHandler.saveProject(c, project);

        Project loaded = ProjectsSaveHandler.getProject(c, 0);
        // The save stamps a DATE, so that field is cut out of both JSON texts before they are
        // compared.
        assertEquals(project.toString().replaceAll("\"DATE\":\"\\d+\"", ""), loaded.toString().replaceAll("\"DATE\":\"\\d+\"", ""));
        assertEquals(project.protractorShapes[0].getAngle(1), loaded.protractorShapes[0].getAngle(1), 0.001);
        assertEquals(project.getRuler().ratio, loaded.getRuler().ratio, 1e-9);
        // The stamp is the save time in milliseconds, no earlier than the moment just before
        // saving.
        assertTrue(Long.parseLong(ProjectsSaveHandler.getAllAsJSONArray(c).getJSONObject(0).getString("DATE")) >= before);

        // JSON with only an id and a name still loads, with the ruler's known length at its
        // default of 100.
        Project noRuler = new Project(c, "{\"PROJECT_ID\":7,\"NAME\":\"Roof\"}");
        assertEquals("Roof", noRuler.name);
        assertEquals(100, noRuler.getRuler().knownLength, 0);
    }

    @Test
    public void savingReplacesBySameIdAndOnlyANewProjectBecomesTheLatest() throws Exception {
        // With nothing stored, both the project list and the latest project come back as null.
        assertNull(ProjectsSaveHandler.getAllAsJSONArray(c));
        assertNull(ProjectsSaveHandler.getLatestProject(c));
        ProjectsSaveHandler.saveProject(c, project(1, "One"));
        ProjectsSaveHandler.saveProject(c, project(2, "Two"));
        // Each new id becomes the latest, so after two saves the latest is 2.
        assertEquals(2, latestId());

        // Saving id 1 again replaces it in place at index 0 and does not make it the latest.
        ProjectsSaveHandler.saveProject(c, project(1, "One renamed"));
        assertEquals(2, ProjectsSaveHandler.getAllAsJSONArray(c).length());
        assertEquals("One renamed", ProjectsSaveHandler.getProject(c, 0).name);
        assertEquals(2, latestId());

        // Once id 1 is marked latest by hand, saving it again also updates the latest record, so
        // the new name shows there.
        ProjectsSaveHandler.setLatestProject(c, ProjectsSaveHandler.getProject(c, 0));
        assertEquals(1, latestId());
        ProjectsSaveHandler.saveProject(c, project(1, "One again"));
        assertEquals("One again", new JSONObject(ProjectsSaveHandler.getLatestProject(c)).getString("NAME"));

        // Deleting the latest project clears the latest record, and "Two" moves up to index 0.
        ProjectsSaveHandler.deleteProject(c, 0);
        assertNull(ProjectsSaveHandler.getLatestProject(c));
        assertEquals("Two", ProjectsSaveHandler.getProject(c, 0).name);
        ProjectsSaveHandler.deleteProject(c, 0);
        // Removing the last project leaves the list null again, not an empty array.
        assertNull(ProjectsSaveHandler.getAllAsJSONArray(c));
    }

    @Test
    public void cleaningRemovesOnlyThumbnailsThatNoProjectNames() throws Exception {
        File kept = new File(ProjectsSaveHandler.getThumbnailDir(c), "kept.png");
        File stale = new File(ProjectsSaveHandler.getThumbnailDir(c), "stale.png");
        // Both files are created in the thumbnail folder, but only one is named by a saved
        // project.
        assertTrue(kept.createNewFile() && stale.createNewFile());
        Project project = project(3, "Three");
        project.setScreenShotFile(kept);
        ProjectsSaveHandler.saveProject(c, project);
        ProjectsSaveHandler.cleanThumbnails(c);
        assertTrue(kept.exists());
        assertFalse(stale.exists());
    }
}
