/*
 * Models one measurement project: a list of protractor shapes, a ruler for scale, the picture and
 * screenshot files, and the current selection. A project is built fresh, from a JSON string or
 * from a JSONObject. The last two start from a default shape and ruler and then overwrite whatever
 * keys the JSON carries. Shape edits replace the shapes array rather than resize it, and most end
 * in update(), which forwards to the optional Update listener. getSelectablePointsArray collects
 * the points a touch may pick, based on which ModeUtil features are on.
 */
package dk.evvabex.protractor.objects;

import android.content.Context;
import android.graphics.PointF;

import dk.evvabex.protractor.handlers.ProjectsSaveHandler;
import dk.evvabex.protractor.interfaces.Update;
import dk.evvabex.protractor.objects.Points.PointCorner;
import dk.evvabex.protractor.objects.Points.PointG;
import dk.evvabex.protractor.utils.JSONUtil;
import dk.evvabex.protractor.utils.ModeUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Serializable {

    /**
     * Only the Context-only constructor appends the creation time. The JSON constructors keep "New
     * Project" unless the JSON has a NAME key.
     */
    public String name = "New Project";
    /**
     * Creation time in milliseconds; loadFromJSON replaces it with PROJECT_ID when that key is
     * present.
     */
    public long projectId;
    public ProtractorShape[] protractorShapes;
    /**
     * May be a whole shape, one of its corners or a ruler point. getSelectedProtractorShape and
     * getSelectablePointsArray read it to find the owning shape.
     */
    public PointG selectedPoint;
    public boolean thumbnailUpToDate = false;

    /**
     * Scratch list reused by getSelectablePointsArray and cleared at the start of each call.
     */
    private ArrayList<PointG> selectablePoints = new ArrayList<>();

    private Context c;
    private File imageFile;
    private Ruler ruler;
    private File screenShotFile;

    /**
     * Optional listener; update() does nothing while it is null.
     */
    Update updater;

    public Project(Context c) {
        this.c = c;
        projectId = Calendar.getInstance().getTimeInMillis();
        // For example, a timestamp of 12345 gives the name "New Project12345".
        name += projectId;
        addProtractorShape(new ProtractorShape(c));
        ruler = new Ruler(c);
    }

    public Project(Context c, String projectString) {
        this.c = c;
        projectId = Calendar.getInstance().getTimeInMillis();
        // The shape and ruler built here are fallbacks. loadFromJSON replaces both, keeping
        // default ruler values for any missing fields.
        addProtractorShape(new ProtractorShape(c));
        ruler = new Ruler(c);

        loadFromString(projectString);
    }

    public Project(Context c, JSONObject projectObject) {
        this.c = c;
        projectId = Calendar.getInstance().getTimeInMillis();
        addProtractorShape(new ProtractorShape(c));
        ruler = new Ruler(c);
        loadFromJSON(projectObject);
    }


    public void resetProtractorshapes() {
        // Leaves one default triangle and clears the selection, since the old selection may belong
        // to a removed shape.
        protractorShapes = new ProtractorShape[]{new ProtractorShape(c)};
        selectedPoint = null;
        update();
    }

    public void addProtractorShape(ProtractorShape newProtractorShape) {
        // Appends by copying into an array one slot longer. A null shape changes nothing, but
        // update() still runs.
        if (protractorShapes != null && newProtractorShape != null) {
            ProtractorShape[] shapesNew = new ProtractorShape[protractorShapes.length + 1];

            for (int i = 0; i < protractorShapes.length; i++) {
                shapesNew[i] = protractorShapes[i];
            }
            shapesNew[shapesNew.length - 1] = newProtractorShape;

            setProtractorShapes(shapesNew);
        }

        // Reached only when the array was still null, as on the first call from a constructor; the
        // branch above needs a non-null array, so only one of the two runs.
        if (protractorShapes == null && newProtractorShape != null) {
            setProtractorShapes(new ProtractorShape[]{newProtractorShape});
        }
        update();
    }

    private void setProtractorShapes(ProtractorShape[] shapes) {
        this.protractorShapes = shapes;
        update();
    }

    public ProtractorShape[] getProtractorShapes() {
        return protractorShapes;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public Ruler getRuler() {
        return ruler;
    }

    public void setRuler(Ruler ruler) {
        this.ruler = ruler;
    }

    public ProtractorShape getSelectedProtractorShape() {

        // A selected corner maps to its owning shape. A selected shape, itself a PointG at its
        // centre, maps to itself. Ruler points and an empty selection give null.
        if (selectedPoint != null && selectedPoint instanceof PointCorner) {
            if (selectedPoint.getParent() instanceof ProtractorShape)
                return (ProtractorShape) selectedPoint.getParent();
        } else if (selectedPoint != null && selectedPoint instanceof ProtractorShape) {
            return (ProtractorShape) selectedPoint;
        }
        return null;
    }

    public int getProProtractorShapeInt(ProtractorShape protractorShape) {

        for (int i = 0; i < protractorShapes.length; i++) {
            // Uses identity, so a different shape object with the same corners is not found and
            // the result is -1.
            if (protractorShapes[i] == protractorShape) {

                return i;
            }
        }
        return -1;
    }

    public void deleteProtractorShapeFromPoint(PointG selectedPoint) {

        if (selectedPoint != null) {
            int index = -1;
            // The point may be a corner, in which case its parent shape is looked up, or the shape
            // itself, in which case the second check sets the index.
            if (selectedPoint.getParent() instanceof ProtractorShape) {
                ProtractorShape protractorShape = (ProtractorShape) selectedPoint.getParent();
                index = getProProtractorShapeInt(protractorShape);

            }
            if (selectedPoint instanceof ProtractorShape) {
                ProtractorShape protractorShape = (ProtractorShape) selectedPoint;
                index = getProProtractorShapeInt(protractorShape);
            }

            ProtractorShape[] shapesNew;
            shapesNew = new ProtractorShape[(protractorShapes.length - 1)];
            // The selection is cleared before removal, so it never refers to a shape that has left
            // the array.
            this.selectedPoint = null;
            if (index >= 0) {
                // The two copies skip the removed slot: with 3 shapes and index 1, shapesNew[0]
                // gets shape 0 and shapesNew[1] gets shape 2.
                System.arraycopy(protractorShapes, 0, shapesNew, 0, index);
                System.arraycopy(protractorShapes, index + 1, shapesNew, index, shapesNew.length - index);
                protractorShapes = shapesNew;
            }
        }
        update();
    }

    public PointG[] getSelectablePointsArray(ModeUtil modeUtil) {
        selectablePoints.clear();

        // Points are added in feature order: each shape and its selectable corners, then the ruler
        // ends and ruler midpoint, then the neighbours of a selected corner. contains() compares
        // with equals, so a corner equal to one already listed is skipped.
        if (modeUtil.getFeature(ModeUtil.MODE_SHAPES)) {
            for (ProtractorShape protractorShape : this.protractorShapes) {
                selectablePoints.add(protractorShape);
                for (PointG p : protractorShape.getPoints()) {
                    if (p.isSelectable && !selectablePoints.contains(p)) {
                        selectablePoints.add(p);
                    }
                }
            }
        }

        if (modeUtil.getFeature(ModeUtil.MODE_RULER)) {
            selectablePoints.add(ruler.p1());
            selectablePoints.add(ruler.p2());
            selectablePoints.add(ruler);
        }

        if (modeUtil.getFeature(ModeUtil.MODE_SELECT_POINTS)) {
            if (selectedPoint != null && selectedPoint.getParent() instanceof ProtractorShape) {
                // The two corners either side of the selected corner are added without the
                // isSelectable and duplicate checks used above.
                selectablePoints.add(((ProtractorShape) selectedPoint.getParent()).getNextPoint(selectedPoint));
                selectablePoints.add(((ProtractorShape) selectedPoint.getParent()).getPrevPoint(selectedPoint));
            }
        }

        PointG[] pointsArray = new PointG[selectablePoints.size()];
        return selectablePoints.toArray(pointsArray);
    }

    /**
     * Each key is read in its own try, so a missing key only logs a stack trace and the remaining
     * keys still load.
     */
    private void loadFromJSON(JSONObject jProtractorObject) {
        JSONArray jProtractorShapes = null;
        JSONObject jRuler = null;
        File imageFile = null;

        try {
            jProtractorShapes = jProtractorObject.getJSONArray("PROTRACTORSHAPES");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jRuler = jProtractorObject.getJSONObject("RULER");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            imageFile = new File(jProtractorObject.getString("PICTUREFILE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without PROTRACTORSHAPES, the project falls back to a single default shape.
        ProtractorShape[] protractorShapesLoaded = new ProtractorShape[]{new ProtractorShape(c)};
        if (jProtractorShapes != null) {
            protractorShapesLoaded = new ProtractorShape[jProtractorShapes.length()];
            for (int i = 0; i < jProtractorShapes.length(); i++) {
                JSONArray jPoints = null;
                try {
                    jPoints = jProtractorShapes.getJSONArray(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each shape is a JSON array of {x, y} objects, turned into PointF corners in
                // stored order.
                PointF[] pointFs = new PointF[jPoints.length()];
                for (int j = 0; j < jPoints.length(); j++) {
                    JSONObject jPoint = null;
                    try {
                        jPoint = jPoints.getJSONObject(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        pointFs[j] = new PointF((float) jPoint.getDouble("x"), (float) jPoint.getDouble("y"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                protractorShapesLoaded[i] = new ProtractorShape(pointFs, c);
            }
        }

        Ruler rulerLoaded = new Ruler(c);
        // The fields are read in order; the first missing one stops the rest, which keep their
        // defaults. Without a RULER object the default ruler stays.
        if (jRuler != null)
            try {
                rulerLoaded.setP1(new PointF((float) jRuler.getDouble("x1"), (float) jRuler.getDouble("y1")));
                rulerLoaded.setP2(new PointF((float) jRuler.getDouble("x2"), (float) jRuler.getDouble("y2")));
                rulerLoaded.setKnownLength(jRuler.getDouble("knownLength"));
                rulerLoaded.setUnit(jRuler.getString("unit"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        try {
            // Replaces the creation-time id from the constructor when the key exists.
            projectId = jProtractorObject.getLong("PROJECT_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jProtractorObject.has("NAME"))
            try {
                this.name = jProtractorObject.getString("NAME");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // Fields are assigned only after parsing. imageFile is set even when PICTUREFILE was
        // missing, in which case it becomes null.
        this.ruler = rulerLoaded;
        this.protractorShapes = protractorShapesLoaded;
        this.setImageFile(imageFile);
        try {
            this.setScreenShotFile(new File(jProtractorObject.getString("SCREENSHOT")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A missing key leaves the current value, false unless set earlier.
            this.thumbnailUpToDate = jProtractorObject.getBoolean("KEY_SCREENSHOT_UPDATED");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        update();


    }

    public void loadFromString(String protractorProjectString) {
        // A null string leaves the constructor defaults. A string that is not valid JSON is logged
        // and also leaves them.
        if (protractorProjectString != null) {

            try {
                JSONObject jProtractorObject = new JSONObject(protractorProjectString);
                loadFromJSON(jProtractorObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public File getScreenShotFile() {
        return screenShotFile;

    }

    public File getScreenShotFileDest() {
        // Each call builds a new name from the current time inside the thumbnail directory. It
        // does not change screenShotFile, which only setScreenShotFile sets.
        return new File(ProjectsSaveHandler.getThumbnailDir(c) + File.separator, Calendar.getInstance().getTimeInMillis() + ".png");
    }

    public void update() {
        if (updater != null) updater.update();
    }

    @Override
    public String toString() {
        // The string form is the project's JSON object from JSONUtil, not a debug summary.
        return JSONUtil.getProjectObject(this).toString();

    }

    public void setScreenShotFile(File screenShotFile) {
        this.screenShotFile = screenShotFile;

    }

    public Context getContext() {
        return c;
    }
}
