/*
 * Runs the mask view's erase, restore, auto, lasso and undo/redo tools on a picture whose left
 * half is RED and right half ORANGE, reading the results through getFinalBitmap. touch dispatches
 * single-pointer events straight to the view, and stroke and tap build gestures from it.
 * setThreshold imitates a user finishing a slider drag. Other test classes reuse these helpers and
 * alphaAt.
 */
package com.pn.bc;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The eraser's tools, run through EraserActivity with an imported picture. The mask view's offset
 * stays at the 75 that the editor sets, so fingers touch 75 pixels below the edited point.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskViewTest {

    static final int RED = 0xFFC80000;
    static final int ORANGE = 0xFFC83C00;

    static void touch(MaskView view, int action, float x, float y) {
        // A single-pointer event with down and event time 0 and no meta state, recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A stroke of the edited point from (x0, y0) to (x1, y1), with one move between. */
    static void stroke(MaskView view, float x0, float y0, float x1, float y1) {
        // Adding 75 to each y makes the finger land below the edited point, so callers pass image
        // coordinates.
        touch(view, MotionEvent.ACTION_DOWN, x0, y0 + 75);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1 + 75);
        touch(view, MotionEvent.ACTION_UP, x1, y1 + 75);
    }

    static void tap(MaskView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Moves the threshold bar and lifts the finger, as the user does. */
    static void setThreshold(EraserActivity eraser, int progress) {
        SeekBar bar = eraser.findViewById(R.id.threshold_seekbar);
        bar.setProgress(progress);
        // setProgress alone is no user drag, so onStopTrackingTouch is called on the bar's
        // registered listener by hand to run the code that waits for the finger to lift.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static int alphaAt(Bitmap bitmap, int x, int y) {
        // The top byte of an ARGB colour is alpha: 0 is transparent and 255 is opaque.
        return bitmap.getPixel(x, y) >>> 24;
    }

    @Test
    public void eraseClearsAlongThePathAndRestoreBringsItBack() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(RED, ORANGE));
        MaskView maskView = TestImages.maskView(eraser);
        eraser.findViewById(R.id.erase_btn).performClick();
        // The path along y 100 from x 40 to 120 is cleared. (80, 82) lies inside the brush and
        // (80, 75) outside it, while (145, 100) lies past the stroke's end.
        stroke(maskView, 40, 100, 120, 100);
        Bitmap erased = maskView.getFinalBitmap();
        assertEquals(TestImages.WIDTH, erased.getWidth());
        assertEquals(0, alphaAt(erased, 40, 100));
        assertEquals(0, alphaAt(erased, 80, 100));
        assertEquals(0, alphaAt(erased, 80, 82));
        assertEquals(255, alphaAt(erased, 80, 75));
        assertEquals(255, alphaAt(erased, 145, 100));

        eraser.findViewById(R.id.restore_btn).performClick();
        // Restoring x 60 to 100 brings back the original RED at (80, 100). Meanwhile (30, 100),
        // within the first stroke's brush but outside this one, stays cleared.
        stroke(maskView, 60, 100, 100, 100);
        Bitmap restored = maskView.getFinalBitmap();
        assertEquals(RED, restored.getPixel(80, 100));
        assertEquals(0, alphaAt(restored, 30, 100));
    }

    @Test
    public void autoRemovesTheTappedColourAndUpdateThresholdRedoesItInPlace() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(RED, ORANGE));
        MaskView maskView = TestImages.maskView(eraser);
        eraser.findViewById(R.id.auto_btn).performClick();
        // The tap at (80, 100) lands in the RED half. The final bitmap is expected to shrink to
        // the 160-wide ORANGE half, so the result is cropped to what remains.
        tap(maskView, 80, 100 + 75);
        Bitmap left = maskView.getFinalBitmap();
        assertEquals(TestImages.WIDTH / 2, left.getWidth());
        assertEquals(ORANGE, left.getPixel(0, 0));

        // Threshold 60 is expected to catch ORANGE too and leave nothing, so the final bitmap is
        // null. Back at 0, only RED is removed again, and the undo count stays at 1 because the
        // threshold change redoes the same step rather than adding one.
        setThreshold(eraser, 60);
        assertNull(maskView.getFinalBitmap());
        setThreshold(eraser, 0);
        assertEquals(TestImages.WIDTH / 2, maskView.getFinalBitmap().getWidth());
        assertEquals("1", ((android.widget.TextView) eraser.findViewById(R.id.txt_undo)).getText().toString());
    }

    @Test
    public void lassoCutsInsideOrOutsideTheLoop() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(RED, ORANGE));
        MaskView maskView = TestImages.maskView(eraser);
        eraser.findViewById(R.id.lasso_btn).performClick();
        // A 100 x 100 square loop from (100, 50) to (200, 150); the first point is sent on down
        // and again as a move.
        float[][] loop = {{100, 50}, {200, 50}, {200, 150}, {100, 150}};
        touch(maskView, MotionEvent.ACTION_DOWN, loop[0][0], loop[0][1] + 75);
        for (float[] point : loop) {
            touch(maskView, MotionEvent.ACTION_MOVE, point[0], point[1] + 75);
        }
        touch(maskView, MotionEvent.ACTION_UP, loop[3][0], loop[3][1] + 75);
        // Until a cut button is pressed the loop keeps what is inside.
        assertEquals(100, maskView.getFinalBitmap().getWidth());
        assertEquals(100, maskView.getFinalBitmap().getHeight());

        // inside_cut is expected to clear the square's interior in the full-size picture, for
        // example (150, 100), while (90, 100) outside the square stays opaque. outside_cut then
        // goes back to keeping only the 100-wide square.
        eraser.findViewById(R.id.inside_cut_lay).performClick();
        Bitmap insideCut = maskView.getFinalBitmap();
        assertEquals(TestImages.WIDTH, insideCut.getWidth());
        assertEquals(0, alphaAt(insideCut, 150, 100));
        assertEquals(255, alphaAt(insideCut, 90, 100));

        eraser.findViewById(R.id.outside_cut_lay).performClick();
        assertEquals(100, maskView.getFinalBitmap().getWidth());
    }

    @Test
    public void undoAndRedoMoveBetweenStatesAndANewEditEmptiesRedo() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(RED, ORANGE));
        MaskView maskView = TestImages.maskView(eraser);
        eraser.findViewById(R.id.erase_btn).performClick();
        stroke(maskView, 40, 100, 60, 100);
        // undo and redo are called on the view directly here, without the activity's buttons.
        maskView.undo();
        assertEquals(255, alphaAt(maskView.getFinalBitmap(), 50, 100));
        maskView.redo();
        assertEquals(0, alphaAt(maskView.getFinalBitmap(), 50, 100));
        maskView.undo();
        // A new stroke after an undo is expected to drop the redo step, so the following redo
        // leaves (50, 100) opaque and the redo counter at 0.
        stroke(maskView, 240, 100, 260, 100);
        maskView.redo();
        assertEquals(255, alphaAt(maskView.getFinalBitmap(), 50, 100));
        assertEquals("0", ((android.widget.TextView) eraser.findViewById(R.id.txt_redo)).getText().toString());
    }
}
