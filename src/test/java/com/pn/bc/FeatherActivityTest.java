/*
 * Follows a cut-out from the eraser through FeatherActivity into AddBackgroundActivity and checks
 * what feathering does to its alpha. An erase stroke across the picture is saved and the ad step
 * is passed with one looper task. The started intents are replayed by hand to build each next
 * activity, and FeatherActivity's result is read from its static outputBitmap.
 */
package com.pn.bc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeatherActivityTest {

    @Test
    public void featherSoftensTheEdgesAndHandsTheCutOutToTheBackgroundScreen() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        eraser.findViewById(R.id.erase_btn).performClick();
        // The stroke clears a band along y 100 from x 100 to 200, which adds a transparent edge
        // inside the picture besides its outer border.
        MaskViewTest.stroke(TestImages.maskView(eraser), 100, 100, 200, 100);
        eraser.findViewById(R.id.save_image_btn).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Intent featherIntent = shadowOf(eraser).getNextStartedActivity();
        FeatherActivity feather = Robolectric.buildActivity(FeatherActivity.class, featherIntent).setup().get();
        // The result is expected to be a separate bitmap from the one the eraser shared. Before
        // any feathering, the left edge at (0, 50) is still fully opaque.
        assertNotSame(EraserActivity.sharedBitmap, FeatherActivity.outputBitmap);
        assertEquals(255, FeatherActivity.outputBitmap.getPixel(0, 50) >>> 24);

        ((SeekBar) feather.findViewById(R.id.feather_seekbar)).setProgress(10);
        // Feather 10 is expected to fade the outer border to below 20 alpha and to soften pixels 5
        // from the edge and near the erased band at (100, 75). Meanwhile (60, 30), away from every
        // edge, stays opaque, and the colour channels keep the left half's colour.
        Bitmap feathered = FeatherActivity.outputBitmap;
        assertTrue(feathered.getPixel(0, 50) >>> 24 < 20);
        assertTrue(feathered.getPixel(5, 50) >>> 24 < 255);
        assertTrue(feathered.getPixel(100, 75) >>> 24 < 255);
        assertEquals(255, feathered.getPixel(60, 30) >>> 24);
        assertEquals(0xFF0000, feathered.getPixel(5, 50) & 0xFFFFFF);

        // The next button is expected to start AddBackgroundActivity, which is built from that
        // intent and then shows the very same feathered bitmap object.
        feather.findViewById(R.id.feather_next).performClick();
        Intent next = shadowOf(feather).getNextStartedActivity();
        assertEquals(AddBackgroundActivity.class.getName(), next.getComponent().getClassName());
        AddBackgroundActivity background = Robolectric.buildActivity(AddBackgroundActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView erased = background.findViewById(R.id.erased_image);
        assertSame(feathered, ((BitmapDrawable) erased.getDrawable()).getBitmap());
    }
}
