/*
 * Static 2D helpers over PointF for shape editing: hit-testing a touch against every shape point,
 * the angle at a corner, the dot product, the centroid, and component-wise subtract, divide, add
 * and distance. Every helper returns a new PointF, except the three-argument pointSubtract, which
 * writes into the point it is given.
 */
package dk.evvabex.protractor.utils;

import android.graphics.PointF;

import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.Vector2;

public class ProtractorShapeUtil {

    /**
     * Returns {shapeIndex, pointIndex} of the point nearest p that lies strictly closer than
     * maxDistance. It returns null when shapes is null or nothing is close enough. For example,
     * with maxDistance 30 and points at distances 20 then 10, the second point wins. On a tie the
     * earlier point is kept, because the comparison is strict.
     */
    public static int[] getPoint(ProtractorShape[] shapes, PointF p, float maxDistance) {
        float closestDistance;
        closestDistance = maxDistance;
        int[] result = null;
        if (shapes != null) {
            for (int i = 0; i < shapes.length; i++) {

                PointF[] shapePoints = shapes[i].getPoints();
                for (int ii = 0; ii < shapePoints.length; ii++) {

                    PointF shapePoint = shapePoints[ii];
                    float dist = pointDist(shapePoint, p);
                    if (dist < maxDistance && dist < closestDistance) {
                        closestDistance = dist;
                        result = new int[]{i, ii};
                    }
                }
            }
        }
        return result;

    }


    /**
     * Gives the angle at centerP in degrees, from 0 to 180, as acos of the dot product divided by
     * the product of both lengths. A dot product of 0 gives acos(0), which is 90 degrees.
     */
    public static float pointDegree(PointF centerP, PointF bottomP, PointF topP) {

        Vector2 vector1 = new Vector2(pointSubtract(bottomP, centerP));


        Vector2 vector2 = new Vector2(topP, centerP);

        return (float) Math.toDegrees(Math.acos(vectorSkalar(vector1, vector2) / (vector1.length() * vector2.length())));
    }

    /**
     * The dot product: x1·x2 + y1·y2.
     */
    public static float vectorSkalar(Vector2 v1, Vector2 v2) {
        return v1.x * v2.x + v1.y * v2.y;
    }

    /**
     * Sums all points, then divides by the count. An empty array gives NaN coordinates, because 0f
     * / 0 is NaN.
     */
    public static PointF avgPoint(PointF[] points) {
        PointF sum = new PointF();
        for (int i = 0; i < points.length; i++) {
            sum = pointPlus(sum, points[i]);
        }
        return pointDivided(sum, points.length);
    }

    public static PointF pointSubtract(PointF p1, PointF p2) {
        float x, y;
        x = p1.x - p2.x;
        y = p1.y - p2.y;
        return new PointF(x, y);
    }

    /**
     * Fills r instead of allocating, so a caller can reuse one PointF.
     */
    public static void pointSubtract(PointF p1, PointF p2, PointF r) {
        float x, y;
        x = p1.x - p2.x;
        y = p1.y - p2.y;
        r.set(x, y);
    }

    public static PointF pointDivided(PointF p, int d) {
        float x, y;
        x = p.x / d;
        y = p.y / d;
        return new PointF(x, y);
    }

    public static PointF pointDivided(PointF p, float d) {
        float x, y;
        x = p.x / d;
        y = p.y / d;
        return new PointF(x, y);
    }

    /**
     * Takes the absolute differences per axis and returns the length that Vector2 gives for them.
     */
    public static float pointDist(PointF p1, PointF p2) {
        float x, y;
        x = Math.abs(p1.x - p2.x);
        y = Math.abs(p1.y - p2.y);
        return new Vector2(x, y).length();
    }

    public static PointF pointPlus(PointF p1, PointF p2) {
        return new PointF(p1.x + p2.x, p1.y + p2.y);

    }
}
