/*
 * Static factories that each build and return a new anti-aliased Paint. None is cached, so a
 * caller may change the paint it gets without affecting other callers.
 */
package dk.evvabex.protractor.providers;

import android.graphics.Paint;

/**
 * Builds the paints that the drawing uses.
 */
public class PaintProvider {

    public static Paint textPaint(float textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        return paint;
    }

    public static Paint rectPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Stroke style with round caps and joins, so line ends and path corners are drawn rounded
     * rather than squared off.
     */
    public static Paint linePaint(float width, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * The same filled paint as rectPaint, under a name for the dots drawn on points.
     */
    public static Paint dotPaintFill(int color) {
        return rectPaint(color);
    }
}
