/*
 * Shared setup for the eraser tests. writePicture produces a two-colour PNG, pickFromMain plays
 * the gallery for MainActivity, and openEraser builds EraserActivity from the resulting intent and
 * waits out its import. awaitImport and settle poll by alternating real sleeps with main-looper
 * idling, because the work they wait for is delayed or runs in a worker. maskView finds the
 * MaskView as main_rel's last child.
 */
package com.pn.bc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: pictures written as PNG files, the app's start answered as a gallery would, and
 * waiting for the eraser's import.
 */
class TestImages {

    static final int WIDTH = 320;
    static final int HEIGHT = 200;

    /** A 320 x 200 picture, one colour on the left half and another on the right. */
    static Uri writePicture(int left, int right) throws IOException {
        // TYPE_INT_ARGB keeps alpha, so setRGB takes the given colours as full ARGB values.
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Columns 0 to 159 take left and columns 160 to 319 take right.
                image.setRGB(x, y, x < WIDTH / 2 ? left : right);
            }
        }
        // Each call writes a fresh temp file, so tests never share a picture file.
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** Starts MainActivity, answers its picture request with the Uri and returns the eraser intent. */
    static Intent pickFromMain(Uri picture) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Both the pick action and the eraser target are asserted, so a change in MainActivity's
        // flow fails here first.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent eraser = shadowOf(main).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), eraser.getComponent().getClassName());
        shadowOf(main).clearNextStartedActivities();
        return eraser;
    }

    /** Lets the eraser's delayed import run until the editor is set up or the eraser closes. */
    static void awaitImport(EraserActivity eraser) throws InterruptedException {
        RelativeLayout mainRel = eraser.findViewById(R.id.main_rel);
        // Runs at most 100 rounds of 100 ms looper time plus a 50 ms real sleep, stopping as soon
        // as main_rel gains a child or the eraser finishes. On timeout it returns quietly and
        // leaves the failure to the caller's assertions.
        for (int i = 0; i < 100 && mainRel.getChildCount() == 0 && !eraser.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Waits until the worker behind the latest progress dialog has dismissed it, and a little more. */
    static void settle() throws InterruptedException {
        // Polls up to 200 rounds of 50 ms. The final 200 ms sleep and idle let UI updates posted
        // after the dismissal run.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EraserActivity openEraser(Uri picture) throws InterruptedException {
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, pickFromMain(picture)).setup().get();
        awaitImport(eraser);
        assertNotNull(maskView(eraser));
        return eraser;
    }

    static MaskView maskView(EraserActivity eraser) {
        RelativeLayout mainRel = eraser.findViewById(R.id.main_rel);
        // With no children the index is -1 and getChildAt returns null, which fails instanceof, so
        // the result is null rather than an exception.
        View last = mainRel.getChildAt(mainRel.getChildCount() - 1);
        return last instanceof MaskView ? (MaskView) last : null;
    }
}
