package dk.evvabex.protractor.objects.Points;

import android.graphics.PointF;

/**
 * A point that can be selected and dragged. Corners and ruler ends tell their owner when they
 * move; a shape or a ruler is itself a PointG (its centre) and is the owner of its points.
 */
public class PointG extends PointF {

    public boolean isSelectable = true;

    /**
     * Set by the subclass constructors. While it is null, moving the point updates nothing else.
     */
    PointG parent;

    public PointG getParent() {
        return parent;
    }

    /**
     * Moves the point and lets its owner recompute what rests on it.
     */
    public void setAndUpdate(float x, float y) {
        set(x, y);
        // Only the direct owner is told.
        if (parent != null) parent.update();
    }

    /**
     * Owners recompute here; a plain point has nothing to recompute.
     */
    public void update() {
    }
}
