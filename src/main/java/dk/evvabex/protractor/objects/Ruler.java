/*
 * Calibrates screen distances. The pixel distance between two endpoint handles stands for a
 * user-given knownLength in unit, and the resulting ratio turns pixel lengths and areas into that
 * unit. The ruler is itself a point at the midpoint of its ends, so dragging it moves both ends.
 * Each setter that changes geometry or knownLength calls update(), which recomputes length, ratio
 * and midpoint.
 */
package dk.evvabex.protractor.objects;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import dk.evvabex.protractor.objects.Points.PointG;
import dk.evvabex.protractor.objects.Points.PointRuler;
import dk.evvabex.protractor.utils.ProtractorShapeUtil;

public class Ruler extends PointG {
    /**
     * 0 means no end selected, 1 means p1 and 2 means p2, matching getPoint.
     */
    public int selectedPointId = 0;
    public double knownLength;
    public double length;
    /**
     * Units per pixel: knownLength divided by the pixel length.
     */
    public double ratio;
    public String unit;

    Context c;
    private PointG p1 = new PointRuler(this);
    private PointG p2 = new PointRuler(this);
    private final DisplayMetrics dm;

    public Ruler(Context c) {
        this.c = c;
        knownLength = 100;
        unit = "u";

        dm = this.c.getResources().getDisplayMetrics();

        // On a 1080-wide screen the ends sit at x 270 and 810, so length is 540 px and ratio is
        // 100/540, about 0.185 u per pixel.
        this.setPoints(new PointF(dm.widthPixels / 4, dm.heightPixels / 4), new PointF(dm.widthPixels / 4 * 3, dm.heightPixels / 4));


    }

    public void selectPoint(PointF p, float pointRad) {

        float distP1 = ProtractorShapeUtil.pointDist(p, p1);
        float distP2 = ProtractorShapeUtil.pointDist(p, p2);
        // If both ends lie beyond pointRad, nothing is selected; otherwise the nearer end is.
        // Exactly equal distances leave the previous choice.
        if ((distP1 > pointRad) && (distP2 > pointRad)) {
            selectedPointId = 0;
        } else if (distP1 < distP2) {
            selectedPointId = 1;
        } else if (distP1 > distP2) {
            selectedPointId = 2;
        }
    }

    public void setAndUpdate(PointF pointF) {
        setAndUpdate(pointF.x, pointF.y);
    }

    @Override
    public void setAndUpdate(float x, float y) {
        // Both ends shift by the distance the midpoint moves, so the ruler keeps its length.
        p1().offset(x - this.x, y - this.y);
        p2().offset(x - this.x, y - this.y);
        update();
    }

    public PointF getPoint(int i) {
        if (i == 0) {
            return null;
        } else if (i == 1) {
            return p1();
        } else if (i == 2) {
            return p2();
        } else {
            return null;
        }
    }

    public PointF getSelectedPoint() {
        return getPoint(selectedPointId);
    }

    public PointG p2() {
        return p2;
    }

    public PointG p1() {
        return p1;
    }

    public void setKnownLength(double knownLength) {
        this.knownLength = knownLength;
        update();
    }


    public void setLength(double length) {
        this.length = length;
    }

    public void setPoints(PointF p1, PointF p2) {
        setP1(p1);
        setP2(p2);
        update();

    }

    public void update() {
        setLength(ProtractorShapeUtil.pointDist(p1, p2));
        setRatio(knownLength / length);

        set(ProtractorShapeUtil.pointDivided(ProtractorShapeUtil.pointPlus(p1, p2), 2));
    }

    public void setP1(PointF p) {
        p1.set(p);
        update();
    }

    public void setP2(PointF p) {
        p2.set(p);
        update();
    }

    public void setRatio(double v) {
        // A zero ratio, as from a knownLength of 0, is ignored and the previous ratio stays.
        if (v != 0) {
            ratio = v;

        }
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setSelectedPoint(PointF newP) {
        getSelectedPoint().set(newP.x, newP.y);
        update();

    }

    public String getRelativeAreaString(float area, int decimals) {
        String outputText;
        // Area scales with the square of the ratio: a ratio of 0.5 and 400 px² give 100 u².
        outputText = String.format("%.0" + String.valueOf(decimals) + "f", area * ratio * ratio);
        outputText += " " + unit + '\u00B2';
        return outputText;
    }

    public String getRelativeLenghtString(float dis, int decimals) {
        String outputText;
        // A ratio of 0.5 turns 300 px into 150 units.
        outputText = String.format("%.0" + String.valueOf(decimals) + "f", dis * ratio);
        outputText += " " + unit;
        return outputText;

    }

    public void setDefault() {
        // Restores only the endpoints; knownLength and unit keep their current values.
        this.setPoints(new PointF(dm.widthPixels / 4, dm.heightPixels / 4), new PointF(dm.widthPixels / 4 * 3, dm.heightPixels / 4));
    }
}
