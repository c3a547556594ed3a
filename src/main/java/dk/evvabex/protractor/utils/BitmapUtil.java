package dk.evvabex.protractor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Sizes in dp and pixels, and loading and scaling of bitmaps.
 */
public class BitmapUtil {

    public static int dpToPx(float dp, Context c) {
        // Rounded to the nearest pixel: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static Bitmap loadBitmapFromResourceDp(Context c, int resId, int widthDp, int heightDp) {
        return loadBitmapFromResourcePx(c, resId, dpToPx(widthDp, c), dpToPx(heightDp, c));
    }

    public static Bitmap loadBitmapFromResourcePx(Context c, int resId, int width, int height) {
        return createResizedBitmap(BitmapFactory.decodeResource(c.getResources(), resId), width, height);
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least the wanted
     * size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // For a 4000x3000 image with a wanted height of 1080, the result is 2, because 3000 / 4 =
        // 750 is below 1080.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap createResizedBitmap(Bitmap bitmap, int width, int height) {
        // Uses filtered scaling. The aspect ratio is not kept, since both sides are given.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
