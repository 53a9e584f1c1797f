/*
 * Drives the eraser's zoom tool with synthetic multi-touch gestures on main_rel. It checks the
 * resulting scale and rotation, and how a brush on the mask view maps back to image pixels. send
 * builds one MotionEvent with a pointer for each coordinate pair, and drag and pinch chain such
 * events into complete gestures. The test relies on TestImages to open the editor with an imported
 * picture.
 */
package com.pn.bc;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DragTouchListenerTest {

    static void send(View view, int action, float[] points) {
        // points holds x, y pairs, so each pair becomes one pointer whose id equals its index.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i * 2];
            coords[i].y = points[i * 2 + 1];
        }
        // Down and event time are 0 and precision is 1 in x and y. Meta state, buttons, device,
        // edge flags, source and flags are all zero.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A one-finger gesture: down at the start, a single move to the end, and up there.
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        send(view, MotionEvent.ACTION_DOWN, new float[] {x0, y0});
        send(view, MotionEvent.ACTION_MOVE, new float[] {x1, y1});
        send(view, MotionEvent.ACTION_UP, new float[] {x1, y1});
    }

    /** Two fingers from one pair of points to another, given in the view's own coordinates. */
    static void pinch(View view, float[] from, float[] to) {
        send(view, MotionEvent.ACTION_DOWN, new float[] {from[0], from[1]});
        // Pointer index 1 is shifted into the action so that the second finger is reported as the
        // one going down, while both pointers' coordinates are sent.
        send(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        send(view, MotionEvent.ACTION_MOVE, to);
        send(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
        send(view, MotionEvent.ACTION_UP, new float[] {to[0], to[1]});
    }

    @Test
    public void eraserZoomScalesMainRelWithoutTurningItAndTheMaskViewFollows() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        eraser.findViewById(R.id.zoom_btn).performClick();
        RelativeLayout mainRel = eraser.findViewById(R.id.main_rel);
        MaskView maskView = TestImages.maskView(eraser);
        // The finger distance grows from 10 to 20 while the line between the fingers turns by 90
        // degrees. The expected scale of 2 with rotation 0 shows that zoom follows distance only.
        pinch(mainRel, new float[] {0, 0, 10, 0}, new float[] {0, 0, 0, 20});
        assertEquals(2, mainRel.getScaleX(), 0.01);
        assertEquals(0, mainRel.getRotation(), 0.01);
        // Shrinking the distance from 100 to 1 would scale by 0.01, yet the expected scale is 1,
        // so the test expects the zoom not to drop below 1.
        pinch(mainRel, new float[] {0, 0, 100, 0}, new float[] {0, 0, 1, 0});
        assertEquals(1, mainRel.getScaleX(), 0.01);

        // Doubling the distance again sets zoom 2 for the brush check that follows.
        pinch(mainRel, new float[] {0, 0, 10, 0}, new float[] {0, 0, 20, 0});
        eraser.findViewById(R.id.erase_btn).performClick();
        // At zoom 2 the 20 pixel brush covers 10 image pixels, and the 75 offset 37.5.
        MaskViewTest.touch(maskView, MotionEvent.ACTION_DOWN, 100, 100 + 37.5F);
        MaskViewTest.touch(maskView, MotionEvent.ACTION_UP, 100, 100 + 37.5F);
        // Alpha 0 at x 108 and 255 at x 112 put the edge of the cleared spot between those two
        // columns.
        assertEquals(0, MaskViewTest.alphaAt(maskView.getFinalBitmap(), 108, 100));
        assertEquals(255, MaskViewTest.alphaAt(maskView.getFinalBitmap(), 112, 100));
    }
}
