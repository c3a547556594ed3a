package dk.evvabex.protractor.objects.Points;

import dk.evvabex.protractor.objects.Ruler;

/**
 * One of the two ends of a Ruler.
 */
public class PointRuler extends PointG {

    /**
     * The ruler is the parent, so moving this end makes the ruler recompute.
     */
    public PointRuler(Ruler ruler) {
        parent = ruler;
    }
}
