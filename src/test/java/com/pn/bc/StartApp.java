/*
 * Opens the app on a real picture file for a manual look instead of an assertion-based check. The
 * path comes from the image system property and passes through MainActivity's pick into
 * EraserActivity, and the outcome is printed to standard output.
 */
package com.pn.bc;

import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app in Robolectric: MainActivity's picture request is answered with the file given
 * as -Dimage=PATH, as a gallery would, and once EraserActivity has loaded it the screen that is up
 * and the loaded picture's size are printed. Run with: mvn -q test -Dtest=StartApp -Dimage=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without the image property, new File receives null and throws NullPointerException, so
        // the test runs only when -Dimage is given.
        Uri picture = Uri.fromFile(new File(System.getProperty("image")).getAbsoluteFile());
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, TestImages.pickFromMain(picture)).setup().get();
        TestImages.awaitImport(eraser);
        MaskView maskView = TestImages.maskView(eraser);
        System.out.println("Screen: " + (eraser.isFinishing() ? "closed (" + ShadowToast.getTextOfLatestToast() + ")" : eraser.getClass().getSimpleName()));
        // The mask view exists only after a successful import; when the import fails, only the
        // closing toast is printed.
        if (maskView != null) {
            // Measure specs of 0 mean UNSPECIFIED, which lets the view report its own preferred
            // size.
            maskView.measure(0, 0);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without decoding the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picture.getPath(), options);
            System.out.println("Picture: " + options.outWidth + " x " + options.outHeight + ", fitted to the canvas as "
                    + maskView.getMeasuredWidth() + " x " + maskView.getMeasuredHeight());
        }
    }
}
