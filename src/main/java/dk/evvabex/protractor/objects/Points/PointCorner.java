package dk.evvabex.protractor.objects.Points;

import android.graphics.PointF;

import dk.evvabex.protractor.objects.ProtractorShape;

/**
 * A corner of a ProtractorShape, with the angle the shape computed for it.
 */
public class PointCorner extends PointG {

    public float angle;

    /**
     * The shape is the parent, so dragging this corner makes the shape recompute.
     */
    public PointCorner(ProtractorShape shape) {
        parent = shape;
    }

    public PointCorner(ProtractorShape shape, PointF p) {
        this(shape);
        set(p);
    }
}
