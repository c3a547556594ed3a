/*
 * Models a closed polygon of corners that is itself a point, placed at the average of its corners
 * so it can be selected and dragged as a whole. Construction, moves, and adding or removing
 * corners all end in update(). update() recomputes corner angles, the outline Path, the pixel area
 * and the per-corner draw directions, and only then the centre. Neighbour lookups wrap around, so
 * corner 0 and the last corner are adjacent. The shape owns its PointCorner array and replaces it
 * whenever the corner count changes.
 */
package dk.evvabex.protractor.objects;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;

import dk.evvabex.protractor.objects.Points.PointCorner;
import dk.evvabex.protractor.objects.Points.PointG;
import dk.evvabex.protractor.utils.ProtractorShapeUtil;

import java.util.Arrays;

public class ProtractorShape extends PointG {
    private static final String TAG = "protractor_shape";
    /**
     * Corners in drawing order; each one is created with this shape as its parent.
     */
    private PointCorner[] points;
    /**
     * One direction per corner, parallel to points; it is rebuilt when the two lengths differ.
     */
    private Vector2[] drawVec;
    private DisplayMetrics DM;
    private Path path;
    private Rect regionRect;
    private Region region;
    /**
     * Area in square pixels, from the last update().
     */
    private float shapeArea;


    public ProtractorShape() {
        super();
        // This form has one corner, no DisplayMetrics and no update() call, so path, area and
        // centre stay unset until update() runs.
        points = new PointCorner[]{new PointCorner(this)};
    }

    public Path getPath() {
        return path;
    }


    public ProtractorShape(PointF[] pointF, Context c) {

        DM = c.getResources().getDisplayMetrics();
        this.points = new PointCorner[pointF.length];
        for (int i = 0, vertexsLength = pointF.length; i < vertexsLength; i++) {
            points[i] = new PointCorner(this, pointF[i]);
        }
        update();

    }

    public ProtractorShape(Context c) {

        DM = c.getResources().getDisplayMetrics();
        this.points = new PointCorner[3];
        int screenHeight = DM.heightPixels;
        int screenWidth = DM.widthPixels;

        for (int i = 0; i < points.length; i++) {
            points[i] = new PointCorner(this);
            // Places three corners on a circle of radius heightPixels/4 around the screen centre,
            // at 0, 2 and 4 radians. On a 900x1600 screen, corner 1 lands at (284, 1163).
            points[i].x = screenWidth / 2 + (int) (Math.cos(i * 2) * DM.heightPixels / 4);
            points[i].y = screenHeight / 2 + (int) (Math.sin(i * 2) * DM.heightPixels / 4);
        }


        update();
    }

    private void regionRect() {

        // region must already exist. calculateArea creates it before calling this method.
        if (regionRect == null) {
            regionRect = new Rect();
        }

        // Bounds are truncated to int pixels.
        int xMax = 0;
        int xMin = Integer.MAX_VALUE;
        int yMax = 0;
        int yMin = Integer.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {

            if (points[i].x > xMax) {
                xMax = (int) points[i].x;
            }

            if (points[i].y > yMax) {
                yMax = (int) points[i].y;
            }
            if (points[i].x < xMin) {
                xMin = (int) points[i].x;
            }
            if (points[i].y < yMin) {
                yMin = (int) points[i].y;
            }


        }
        regionRect.set(xMin, yMin, xMax, yMax);
        // The region becomes the bounding box, which calculateArea uses as the clip.
        region.set(regionRect);


    }

    public float getShapeArea() {
        return shapeArea;
    }

    private void calculateArea() {

        if (region == null) {
            region = new Region();
        }
        regionRect();
        // Clips the polygon path to its bounding box, giving a region made of pixel rectangles.
        region.setPath(path, region);
        RegionIterator it = new RegionIterator(region);
        float area = 0;
        Rect r = new Rect();
        while (it.next(r)) {

            // Sums the rectangles' pixel counts, so the area is in square pixels snapped to the
            // pixel grid; Ruler later scales it to units.
            area += r.width() * r.height();
        }
        shapeArea = area;

    }

    public void update() {
        // Order matters: the area reads the path built just before it, and the centre is taken
        // last from the current corners.
        updateAngles();
        updatePath();
        calculateArea();
        updateDrawVec();

        set(ProtractorShapeUtil.avgPoint(getPoints()));
    }

    @Override
    public void setAndUpdate(float x, float y) {
        // Moving the shape's centre moves every corner by the same offset.
        for (PointG p : points) {
            // With the centre at (100, 100) and a move to (110, 95), each corner shifts by (10,
            // -5); update() then recentres on them.
            p.offset(x - this.x, y - this.y);
        }
        update();
    }


    private void updatePath() {
        if (path == null) {
            path = new Path();
        }
        path.reset();

        // The first corner starts the path and each later one adds an edge; close() adds the edge
        // back to the first.
        boolean first = true;
        for (PointG f : getPoints()) {
            if (first) {
                first = false;
                path.moveTo(f.x, f.y);
            } else {
                path.lineTo(f.x, f.y);
            }
        }
        path.close();
    }

    public void updateAngles() {

        for (int i = 0; i < points.length; i++) {

            // Each angle is measured between the corner's wrapping neighbours, so corner 0 uses
            // the last corner as its previous one.
            points[i].angle = ProtractorShapeUtil.pointDegree(points[i], points[nextPoint(i)], points[prevPoint(i)]);
        }

    }

    public int getPointInt(PointG pointG) {
        int pos = 0;
        for (int i = 0; i < points.length; i++) {
            // Compares with equals. The last matching index wins, and a point that is not found
            // yields 0.
            if (pointG != null && pointG.equals(points[i])) {
                pos = i;
            }
        }
        return pos;
    }

    public float getAngle(int i) {
        return this.points[i].angle;
    }

    public String getAngleString(int i, SessionProvider sessionProvider) {
        // An index at or past the corner count gives an empty string.
        if (i < points.length) {
            return getDegreeString(getAngle(i), sessionProvider);
        }
        return "";
    }

    @NonNull
    public static String getDegreeString(float angle, SessionProvider sessionProvider) {
        String s;

        // decimalPoints is spliced into the precision: 2 gives "%.02f", so 45.678 becomes
        // "45.68°".
        s = String.format("%.0" + String.valueOf(sessionProvider.decimalPoints) + "f", angle);
        s += "°";
        return s;
    }

    public PointG[] getPoints() {
        return points;
    }


    @Override
    public String toString() {
        return "ProtractorShape{" +
                "points=" + Arrays.toString(points) +
                '}';
    }


    public int nextPoint(int i) {
        int r;
        // Wraps around: the last index is followed by 0.
        if (i >= points.length - 1) {
            r = 0;
        } else {
            r = i + 1;
        }
        return r;
    }

    public int prevPoint(int i) {
        int r;
        if (i <= 0) {
            r = points.length - 1;
        } else {
            r = i - 1;
        }
        return r;
    }

    public static int nextPoint(int i, PointF[] points) {
        int r;
        if (i >= points.length - 1) {
            r = 0;
        } else {
            r = i + 1;
        }
        return r;
    }

    public PointG getPoint(int i) {
        // An index beyond the last corner falls back to corner 0.
        return i <= points.length - 1 ? points[i] : points[0];
    }

    public static int prevPoint(int i, PointF[] points) {
        int r;
        if (i <= 0) {
            r = points.length - 1;
        } else {
            r = i - 1;
        }
        return r;
    }

    public void addPoint(int n) {
        PointCorner[] pointsNew = new PointCorner[points.length + 1];
        // The new corner sits at the midpoint of corner n and its previous corner, splitting that
        // edge. With 3 corners and n=0 it lands halfway between corners 0 and 2, and the old
        // corners move to 1..3.
        pointsNew[n] = new PointCorner(this, ProtractorShapeUtil.avgPoint(new PointF[]{points[n], points[prevPoint(n)]}));
        for (int i = 0; i < n; i++) {
            pointsNew[i] = points[i];
        }
        for (int i = n; i < points.length; i++) {
            pointsNew[i + 1] = points[i];
        }
        points = pointsNew;

        Log.d(TAG, "addPoint() returned: " + pointsNew.length);
        update();
    }

    public void updateDrawVec() {

        // The array is reallocated only when the corner count changed.
        if (drawVec == null || drawVec.length != points.length) {
            drawVec = new Vector2[points.length];
        }


        for (int i = 0; i < points.length; i++) {
            PointF actPoint = points[i];
            PointF actPointNext = points[nextPoint(i, points)];
            PointF actPointPrev = points[prevPoint(i, points)];

            // Both unit vectors are built the same way from a neighbour and the corner, so their
            // sum lies along the corner's angle bisector. That sum is renormalised and negated.
            Vector2 Vn = new Vector2(actPointNext, actPoint).getUnitVector();
            Vector2 Vp = new Vector2(actPointPrev, actPoint).getUnitVector();


            Vn.add(Vp);

            Vector2 Vf = Vn.getUnitVector();
            Vf.negate();


            drawVec[i] = Vf;

        }
    }

    public Vector2 getDrawVec(int point) {
        // A stale array, whose corner count changed since the last update, is rebuilt first.
        if (point >= drawVec.length || drawVec.length != points.length) {
            update();
        }
        Vector2 v = new Vector2();
        // An index that is still out of range gives a default Vector2.
        if (point < drawVec.length) {

            v = new Vector2(drawVec[point]);

        }
        return v;

    }

    public float getLength(int index) {
        // Length of the edge between corner index and its previous corner, in pixels.
        return (ProtractorShapeUtil.pointDist(getPoint(index), getPoint(prevPoint(index))));

    }


    public void deletePoint(int index) {

        PointCorner[] pointsNew;
        pointsNew = new PointCorner[(points.length - 1)];
        // The two copies drop corner index and shift later corners down by one.
        System.arraycopy(points, 0, pointsNew, 0, index);
        System.arraycopy(points, index + 1, pointsNew, index, pointsNew.length - index);
        points = pointsNew;

        update();
    }

    public PointG getNextPoint(PointG selectedPoint) {
        // A point not among the corners maps to index 0 through getPointInt, giving corner 0's
        // neighbours.
        return points[nextPoint(getPointInt(selectedPoint))];
    }

    public PointG getPrevPoint(PointG selectedPoint) {
        return points[prevPoint(getPointInt(selectedPoint))];

    }



}
