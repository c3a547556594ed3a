package dk.evvabex.protractor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import dk.evvabex.protractor.objects.Project;
import dk.evvabex.protractor.objects.ProtractorShape;
import dk.evvabex.protractor.objects.Ruler;
import dk.evvabex.protractor.objects.SessionProvider;
import dk.evvabex.protractor.objects.Vector2;

import java.io.File;

/**
 * Draws a project: its picture, its shapes and, as the settings say, their angles, side lengths
 * and areas in the ruler's unit.
 */
public class CanvasUtil {

    private SessionProvider sp;

    /**
     * The last decoded picture and its file, so a picture is decoded once instead of on every
     * frame.
     */
    private File pictureFile;
    private Bitmap picture;

    public CanvasUtil(SessionProvider sessionProvider) {
        sp = sessionProvider;
    }

    /**
     * @return the project drawn with its picture on a bitmap the size of the screen
     */
    public Bitmap getSnapshot(Project project) {
        // Screen-sized, so points in screen coordinates land where they show on screen.
        Bitmap bitmap = Bitmap.createBitmap(sp.displayMetrics.widthPixels, sp.displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
        drawProject(new Canvas(bitmap), project, true);
        return bitmap;
    }

    public void drawProject(Canvas canvas, Project project, boolean withPicture) {
        if (withPicture && project.getImageFile() != null) drawPicture(canvas, project.getImageFile());
        for (ProtractorShape shape : project.getProtractorShapes()) {
            drawShape(canvas, shape, project.getRuler());
        }
    }

    /**
     * The picture is scaled to the screen height, the scale at which ZoomView maps screen points
     * to picture pixels.
     */
    private void drawPicture(Canvas canvas, File file) {
        // Decodes again only when the picture file changes. File.equals compares paths.
        if (!file.equals(pictureFile)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, so the sample size is chosen without decoding
            // the full image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // A width of 1 leaves the height to decide alone: the image halves while it stays at
            // least the screen height.
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 1, sp.displayMetrics.heightPixels);
            options.inJustDecodeBounds = false;
            picture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Remembered even when decoding failed, so a bad file is not retried on every frame.
            pictureFile = file;
        }
        if (picture == null) return;
        // A 1500 px high decode on a 1080 px screen gives a scale of 0.72, so a 2000 px width is
        // drawn 1440 px wide.
        float scale = (float) sp.displayMetrics.heightPixels / picture.getHeight();
        canvas.drawBitmap(picture, null, new RectF(0, 0, picture.getWidth() * scale, sp.displayMetrics.heightPixels), null);
    }

    private void drawShape(Canvas canvas, ProtractorShape shape, Ruler ruler) {
        // The secondary paint goes underneath and the primary paint on top of it.
        canvas.drawPath(shape.getPath(), sp.paintLineSecondary);
        canvas.drawPath(shape.getPath(), sp.paintLinePrimary);
        PointF[] points = shape.getPoints();
        for (PointF p : points) {
            canvas.drawCircle(p.x, p.y, sp.dotRadius, sp.paintDotFill);
        }
        // Angles and area need at least three points. A two-point shape is a single line.
        boolean polygon = points.length > 2;
        for (int i = 0; i < points.length; i++) {
            if (sp.showAngles && polygon) {
                Vector2 v = shape.getDrawVec(i);
                v.multiply(sp.anglesTextOffset);
                drawTextWithBackground(canvas, points[i].x + v.x, points[i].y + v.y, shape.getAngleString(i, sp), true, sp.paintAnglesText, sp.paintAnglesBg);
            }
            // A two-point shape has one side, from its second point back to its first.
            if (sp.showLengths && (polygon || i == 1)) {
                // prevPoint(i) is the other end of side i, so the length label sits at the middle
                // of the side.
                PointF middle = ProtractorShapeUtil.avgPoint(new PointF[]{points[i], points[shape.prevPoint(i)]});
                drawTextWithBackground(canvas, middle.x, middle.y,
                        ruler.getRelativeLenghtString(shape.getLength(i), sp.decimalPoints), true, sp.paintLengthsText, sp.paintLengthsBg);
            }
        }
        if (sp.showArea && polygon) {
            drawTextWithBackground(canvas, shape.x, shape.y, ruler.getRelativeAreaString(shape.getShapeArea(), sp.decimalPoints), true, sp.paintAreaText, sp.paintAreaBg);
        }
    }

    public void drawRuler(Canvas canvas, Ruler ruler) {
        canvas.drawLine(ruler.p1().x, ruler.p1().y, ruler.p2().x, ruler.p2().y, sp.paintLineSecondary);
        canvas.drawLine(ruler.p1().x, ruler.p1().y, ruler.p2().x, ruler.p2().y, sp.paintLinePrimary);
        canvas.drawCircle(ruler.p1().x, ruler.p1().y, sp.dotRadius, sp.paintDotFill);
        canvas.drawCircle(ruler.p2().x, ruler.p2().y, sp.dotRadius, sp.paintDotFill);
        // The label sits at the ruler's own point, which is its centre.
        drawTextWithBackground(canvas, ruler.x, ruler.y, ruler.getRelativeLenghtString((float) ruler.length, sp.decimalPoints), true, sp.paintLengthsText, sp.paintLengthsBg);
    }

    /**
     * Draws the text in a padded box, centred on (x, y) or with the box's top left corner at
     * (x, y).
     */
    public void drawTextWithBackground(Canvas canvas, float x, float y, String text, boolean centred, Paint textPaint, Paint bgPaint) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Padding on both sides. The height runs from ascent to descent, so any glyph of the font
        // fits.
        float width = textPaint.measureText(text) + 2 * sp.anglesTextPadding;
        float height = fm.descent - fm.ascent + 2 * sp.anglesTextPadding;
        // Kept on the canvas, so a label near an edge stays readable.
        float left = Math.max(0, Math.min(centred ? x - width / 2 : x, canvas.getWidth() - width));
        float top = Math.max(0, Math.min(centred ? y - height / 2 : y, canvas.getHeight() - height));
        canvas.drawRect(left, top, left + width, top + height, bgPaint);
        // The baseline lies -ascent below the inner top, since ascent is negative.
        canvas.drawText(text, left + sp.anglesTextPadding, top + sp.anglesTextPadding - fm.ascent, textPaint);
    }

    public static String formatedNumber(float value, int decimals) {
        // With decimals 2 the format is "%.02f", so 3.14159 gives "3.14". The default locale's
        // decimal separator is used.
        return String.format("%.0" + decimals + "f", value);
    }
}
