/*
 * Draws a magnified loupe of the project's image around the selected point, labelled with that
 * point's angle or length. draw() keeps one BitmapRegionDecoder per image file. When the point
 * moves, it maps the point from screen to image pixels, decodes only the matching square through
 * calcDecodeRect, and scales it to the loupe size. The square is sized by setZoomViewRectSize and
 * sits vertically centred at the right or left edge; checkOverlap switches sides when the point
 * falls under it.
 */
package dk.evvabex.protractor.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import dk.evvabex.protractor.R;
import dk.evvabex.protractor.objects.Points.PointG;
import dk.evvabex.protractor.utils.BitmapUtil;
import dk.evvabex.protractor.utils.CanvasUtil;
import dk.evvabex.protractor.utils.ModeUtil;

import java.io.File;
import java.io.IOException;

/**
 * ZoomView (Loupe view) displays a zoomed selected area where a point should be.
 */
public class ZoomView {

    public static final String TAG = "ZoomView";

    public boolean inZoomView;

    /**
     * Is the zoomView drawn to the right side? (else the left side)
     */
    public boolean zoomToTheRight = true;

    /**
     * Drag sensitivity while zoomed.
     */
    public float zoomSensitivity = 4f;

    /**
     * Zoom factor of the zoom view.
     */
    public float zoom = 5;

    /**
     * A Point to control drawing.
     */
    private PointF prevPoint = new PointF();

    /**
     * The context.
     */
    Context c;

    /**
     * View Metrics.
     */
    DisplayMetrics displayMetrics;

    /**
     * Session provider.
     */
    SessionProvider sessionProvider;

    /**
     * Area of the view where the zoom should happen.
     */
    public Rect zoomViewRect;

    /**
     * CanvasUtil.
     */
    private CanvasUtil canvasUtil;

    /**
     * Zoom image.
     */
    private Bitmap zoomBitmap;

    /**
     * Zoom pointer.
     */
    private Bitmap zoomPointer;

    private BitmapRegionDecoder bitmapRegionDecoder;
    private Rect pictureRect;
    private Rect zoomDecodeRegion;

    private File prevPictureFile;

    public ZoomView(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
        this.c = sessionProvider.getContext();
        this.displayMetrics = c.getResources().getDisplayMetrics();
        // displayMetrics must already be set, because the square is sized from the screen height.
        this.setZoomViewRectSize("2");
        this.zoomDecodeRegion = new Rect();
        this.canvasUtil = sessionProvider.canvasUtil;
    }

    /**
     * Set the size of the zoomView, based on size of screen.
     *
     * @param size
     */
    public void setZoomViewRectSize(String size) {
        // The side is a quarter, a third or half of the screen height, so a 1920-pixel height with
        // "2" gives 640 by 640. Any other string leaves the previous rect in place.
        if (size.equals("1")) {
            zoomViewRect = new Rect(0, 0, displayMetrics.heightPixels / 4, displayMetrics.heightPixels / 4);
        } else if (size.equals("2")) {
            zoomViewRect = new Rect(0, 0, displayMetrics.heightPixels / 3, displayMetrics.heightPixels / 3);
        } else if (size.equals("3")) {
            zoomViewRect = new Rect(0, 0, displayMetrics.heightPixels / 2, displayMetrics.heightPixels / 2);
        }

        // The pointer is reloaded at 60% of the square, 384 pixels for a 640 square.
        zoomPointer = BitmapUtil.loadBitmapFromResourcePx(c, R.drawable.point, (int)(zoomViewRect.width()*0.6), (int)(zoomViewRect.height()*0.6));
    }

    /**
     * Check if the selected point is covered by the zoom view. If so, move the zoom view to the other side.
     *
     * @param selectedPoint
     * @param modeUtil
     */
    public void checkOverlap(PointF selectedPoint, ModeUtil modeUtil) {
        // The point is truncated to int. Flipping the side and refreshing the UI moves the loupe,
        // because draw repositions the rect on every frame.
        if (zoomViewRect.contains((int) selectedPoint.x, (int) selectedPoint.y)) {
            zoomToTheRight = !zoomToTheRight;
            modeUtil.updateUi();
        }
    }

    /**
     * Draws the zoomed area around the selected point, together with its angle or length.
     *
     * @param canvas
     */
    public void draw(Canvas canvas, Project project) {
        if (project.selectedPoint != null && project.getImageFile() != null) {

            PointG point = project.selectedPoint;

            try {
                // The file is compared by reference, so a different File object for the same path
                // also rebuilds the decoder. The new decoder is opened before the old one is
                // recycled, so a failed open keeps the old one.
                if (bitmapRegionDecoder == null || prevPictureFile == null || project.getImageFile() != prevPictureFile) {
                    BitmapRegionDecoder newDecoder = BitmapRegionDecoder.newInstance(project.getImageFile().getAbsolutePath(), false);
                    if (bitmapRegionDecoder != null) bitmapRegionDecoder.recycle();
                    bitmapRegionDecoder = newDecoder;
                    prevPictureFile = project.getImageFile();

                    pictureRect = new Rect();
                    pictureRect.set(0, 0, bitmapRegionDecoder.getWidth(), bitmapRegionDecoder.getHeight());
                }

                // Decoding runs only when the point has moved; otherwise the cached zoomBitmap is
                // drawn again. prevPoint is created with the object and is never null.
                if (prevPoint == null || !prevPoint.equals(point.x, point.y)) {

                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The bounds-only pass reads the full image size into outWidth and outHeight.
                    // inSampleSize is then set for a target of screen size times zoom and used by
                    // decodeRegion.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(project.getImageFile().getAbsolutePath(), bounds);
                    bounds.inSampleSize = BitmapUtil.calculateInSampleSize(bounds, (int)(displayMetrics.widthPixels * sessionProvider.zoomView.zoom), (int)(displayMetrics.heightPixels * sessionProvider.zoomView.zoom));
                    bounds.inJustDecodeBounds = false;

                    // Maps screen pixels to image pixels by height alone: a 3840-pixel image on a
                    // 1920-pixel screen gives 2.
                    double imageToScreenRatio =  (double)bounds.outHeight/sessionProvider.displayMetrics.heightPixels;

                    calcDecodeRect(point, sessionProvider.zoomView.zoomViewRect,sessionProvider.zoomView.zoom,imageToScreenRatio,bounds, zoomDecodeRegion);

                    if (pictureRect.intersects(zoomDecodeRegion.left, zoomDecodeRegion.top, zoomDecodeRegion.right, zoomDecodeRegion.bottom)) {

                        zoomBitmap = BitmapUtil.createResizedBitmap(bitmapRegionDecoder.decodeRegion(zoomDecodeRegion, bounds), sessionProvider.zoomView.zoomViewRect.width(), sessionProvider.zoomView.zoomViewRect.height());
                    }
                }
                // Recorded even when nothing was decoded, so the same position is not decoded
                // again.
                prevPoint.set(point);

                if (sessionProvider.zoomView.zoomToTheRight) {
                    // On a 1080 by 1920 screen, a 640 square on the right lands at (440, 640).
                    sessionProvider.zoomView.zoomViewRect.offsetTo(displayMetrics.widthPixels - sessionProvider.zoomView.zoomViewRect.width(), displayMetrics.heightPixels / 2 - sessionProvider.zoomView.zoomViewRect.height() / 2);
                } else {
                    sessionProvider.zoomView.zoomViewRect.offsetTo(0, displayMetrics.heightPixels / 2 - sessionProvider.zoomView.zoomViewRect.height() / 2);
                }
                // zoomDecodeRegion starts empty, so nothing is drawn until a region has been set.
                // The pointer is centred on the loupe, where the selected point maps.
                if (pictureRect.intersects(zoomDecodeRegion.left, zoomDecodeRegion.top, zoomDecodeRegion.right, zoomDecodeRegion.bottom)) {
                    canvas.drawBitmap(zoomBitmap, sessionProvider.zoomView.zoomViewRect.left, sessionProvider.zoomView.zoomViewRect.top, null);
                    canvas.drawBitmap(zoomPointer,
                            sessionProvider.zoomView.zoomViewRect.left+zoomBitmap.getWidth()/2-zoomPointer.getWidth()/2,
                            sessionProvider.zoomView.zoomViewRect.top+zoomBitmap.getHeight()/2-zoomPointer.getHeight()/2,
                            null);
                }

                // Shapes with more than two points show the angle at the selected point; other
                // shapes show its length, formatted by the project's ruler.
                if (point.getParent() instanceof ProtractorShape) {
                    ProtractorShape parent = (ProtractorShape) point.getParent();
                    if (parent.getPoints().length > 2) {
                        String angleString = parent.getAngleString(parent.getPointInt(point),sessionProvider);

                        canvasUtil.drawTextWithBackground(canvas, sessionProvider.zoomView.zoomViewRect.left, sessionProvider.zoomView.zoomViewRect.top, angleString, false, sessionProvider.paintAnglesText, sessionProvider.paintAnglesBg);
                    } else {
                        float dis = parent.getLength(parent.getPointInt(point));
                        canvasUtil.drawTextWithBackground(canvas, sessionProvider.zoomView.zoomViewRect.left, sessionProvider.zoomView.zoomViewRect.top, sessionProvider.getProject().getRuler().getRelativeLenghtString(dis,sessionProvider.decimalPoints), false, sessionProvider.paintLengthsText, sessionProvider.paintAnglesBg);
                    }
                }

            } catch (IOException e) {
                // If the image cannot be opened, the error is only printed and the rest of this
                // frame's loupe is skipped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the loupe's screen footprint around p into image pixels. With a 640 square, zoom 5,
     * scale 2 and p at (500, 800): left (500 - 64) * 2 = 872, top (800 - 64) * 2 = 1472, width and
     * height (640 / 5) * 2 = 256.
     */
    public static void calcDecodeRect(PointF p, Rect zoomViewSize, float zoom, double scale, BitmapFactory.Options options, Rect zoomDecodeRegion){
        int decL        = (int) ((p.x-(zoomViewSize.width()/2)/zoom)*scale);
        int decT        = (int) ((p.y-(zoomViewSize.height()/2)/zoom)*scale);
        int decW        = (int) ((zoomViewSize.width()/zoom)*scale);
        int decH        = (int) ((zoomViewSize.width()/zoom)*scale);

        // The region is written only if it at least partly overlaps the image; otherwise
        // zoomDecodeRegion keeps its previous value.
        if (decL > -decW && decL < options.outWidth && decT > -decH && decT < options.outHeight){
            zoomDecodeRegion.set(decL, decT, decL + decW, decT + decH);
        }


    }

}
