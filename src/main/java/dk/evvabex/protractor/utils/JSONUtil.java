/*
 * Builds the object field by field. Shapes become arrays of x and y objects in point order. The
 * ruler keeps both ends plus its known length and unit, and files are stored as absolute paths.
 * ProjectsSaveHandler stores this object, matches saved entries by PROJECT_ID and finds used
 * thumbnails by SCREENSHOT.
 */
package dk.evvabex.protractor.utils;

import android.graphics.PointF;

import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.Ruler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a project, as Project.loadFromJSON and ProjectsListAdapter read it.
 */
public class JSONUtil {

    public static JSONObject getProjectObject(Project project) {
        JSONObject jProject = new JSONObject();
        // A JSON error stops filling at the failing put, and the object is returned with the keys
        // set up to that point.
        try {
            JSONArray jShapes = new JSONArray();
            for (ProtractorShape shape : project.getProtractorShapes()) {
                JSONArray jPoints = new JSONArray();
                for (PointF p : shape.getPoints()) {
                    jPoints.put(new JSONObject().put("x", p.x).put("y", p.y));
                }
                jShapes.put(jPoints);
            }
            jProject.put("PROTRACTORSHAPES", jShapes);

            Ruler ruler = project.getRuler();
            jProject.put("RULER", new JSONObject()
                    .put("x1", ruler.p1().x).put("y1", ruler.p1().y)
                    .put("x2", ruler.p2().x).put("y2", ruler.p2().y)
                    .put("knownLength", ruler.knownLength)
                    .put("unit", ruler.unit));

            // A missing file leaves its key out entirely rather than storing null.
            if (project.getImageFile() != null)
                jProject.put("PICTUREFILE", project.getImageFile().getAbsolutePath());
            if (project.getScreenShotFile() != null)
                jProject.put("SCREENSHOT", project.getScreenShotFile().getAbsolutePath());
            // PROJECT_ID is the key saveProject matches on to replace an entry instead of
            // appending one.
            jProject.put("PROJECT_ID", project.projectId);
            jProject.put("NAME", project.name);
            jProject.put("KEY_SCREENSHOT_UPDATED", project.thumbnailUpToDate);
            // The time the object is made, which is when the project is saved.
            jProject.put("DATE", String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jProject;
    }
}
