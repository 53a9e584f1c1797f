/*
 * Converts dp to pixels and scales, decodes, crops and loads bitmaps, each as a separate static
 * call with no shared state. loadBitmapFromUri reads the same Uri twice: first for the bounds
 * only, then for the pixels at a sample size chosen from those bounds. getBitmapFromUri passes its
 * width to it unchanged. cropBitmap reads all pixels into one array and builds its result from an
 * offset into that array.
 */
package com.pn.bc;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers shared by the activities. Pixels are read and written as arrays, so results are
 * the same on a device and under Robolectric's default graphics.
 */
public class BitmapUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales the bitmap up or down, aspect ratio kept, to the largest size that fits the box.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio makes both sides fit. For a 400x200 bitmap in a 100x100 box the ratios
        // are 0.25 and 0.5, so the scale is 0.25 and the result is 100x50.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Each side is kept at least 1 because a bitmap cannot have a zero size. A 1000x1 bitmap
        // scaled by 0.1 would otherwise round its height to 0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes the picture behind the Uri, sub-sampled by powers of two while its longer side stays
     * at least maxSize. Throws FileNotFoundException for a missing file and IOException for a
     * stream that is not a picture, so it never returns null.
     */
    public static Bitmap loadBitmapFromUri(Uri uri, Context context, int maxSize) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        InputStream input = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(input, null, options);
        // The bounds pass has consumed this stream, so a second one is opened for the real decode.
        input.close();
        int longerSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Doubles the sample size while the halved longer side would still be at least maxSize.
        // For a 4000-pixel side and maxSize 1000, 4000/2 and 4000/4 pass but 4000/8 = 500 fails,
        // so inSampleSize ends at 4. A maxSize of 0 or less keeps full size.
        while (maxSize > 0 && longerSide / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        input = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        // decodeStream returns null for data it cannot decode, and that case becomes an exception
        // here.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        return bitmap;
    }

    /**
     * The width is only a lower bound on the longer side after power-of-two sub-sampling, not an
     * exact width.
     */
    public static Bitmap getBitmapFromUri(Uri uri, Context context, int width) throws IOException {
        return loadBitmapFromUri(uri, context, width);
    }

    /**
     * Returns a new bitmap of the smallest part that holds every pixel that is not fully
     * transparent, or null when there is none.
     */
    public static Bitmap cropBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The array is row-major with stride width, so pixel (x, y) is at y * width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bounds start inverted so the first visible pixel sets all four of them; right stays
        // -1 only when no pixel is visible.
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The unsigned shift leaves only the alpha byte, so any alpha from 1 to 255 counts
                // as visible.
                if (pixels[y * width + x] >>> 24 != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        // Starts at the top-left visible pixel and keeps the full width as stride, so the rows
        // come straight from the array. In a 10-wide image with visible pixels from (2, 3) to (4,
        // 5), the offset is 32 and the result is 3x3.
        return Bitmap.createBitmap(pixels, top * width + left, width, right - left + 1, bottom - top + 1, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap loadScaledResource(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // Scales to exactly width by height, without keeping the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
