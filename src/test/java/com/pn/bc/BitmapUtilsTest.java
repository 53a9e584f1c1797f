/*
 * Exercises the static BitmapUtils helpers on Robolectric bitmaps: scaling into a bounding box,
 * trimming fully transparent margins, and loading from a Uri that points at no file. Each test
 * builds its own input, so the tests share no state.
 */
package com.pn.bc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void resizeFitsTheBoxUpAndDownKeepingTheAspect() {
        Bitmap small = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A 40 x 20 source in a 300 x 300 box is limited by its width: scale 300 / 40 = 7.5, so
        // the height becomes 20 * 7.5 = 150.
        Bitmap up = BitmapUtils.resizeBitmap(small, 300, 300);
        assertEquals(300, up.getWidth());
        assertEquals(150, up.getHeight());
        // In a 100 x 10 box the height limits instead: scale 10 / 20 = 0.5 gives 20 x 10.
        Bitmap down = BitmapUtils.resizeBitmap(small, 100, 10);
        assertEquals(20, down.getWidth());
        assertEquals(10, down.getHeight());
    }

    @Test
    public void cropTrimsTransparentBordersAndGivesNullWhenNothingShows() {
        int[] pixels = new int[10 * 8];
        // The index is row-major, y * width + x, so red sits at (3, 2) and blue at (6, 5). The
        // visible pixels then span x 3..6 and y 2..5, which gives a 4 x 4 crop with red in its
        // top-left corner and blue in its bottom-right corner.
        pixels[2 * 10 + 3] = Color.RED;
        pixels[5 * 10 + 6] = Color.BLUE;
        Bitmap cropped = BitmapUtils.cropBitmap(Bitmap.createBitmap(pixels, 10, 8, Bitmap.Config.ARGB_8888));
        assertEquals(4, cropped.getWidth());
        assertEquals(4, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(3, 3));
        assertNull(BitmapUtils.cropBitmap(Bitmap.createBitmap(new int[10 * 8], 10, 8, Bitmap.Config.ARGB_8888)));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingPictureThrowsFileNotFound() throws Exception {
        BitmapUtils.loadBitmapFromUri(Uri.fromFile(new File("/nonexistent.png")), RuntimeEnvironment.getApplication(), 100);
    }
}
