/*
 * Turns touch events on a view into changes of its translation, scale and rotation. For each
 * event, the first two finger positions are mapped into parent coordinates and compared with those
 * kept from the previous event. A move is applied only when the finger count is unchanged; a
 * change of count just records new reference values. The setters return this so they can be
 * chained.
 */
package com.pn.bc;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a view with one finger, and scales it (and, when enabled, turns it) with two. Finger
 * positions are mapped through the view's matrix into its parent's coordinates, which do not move
 * with the view.
 */
public class DragTouchListener implements View.OnTouchListener {

    private boolean rotateEnabled = false;
    private float minimumScale = 1.0F;
    /**
     * Finger count of the previous recorded event. It is 0 after a lift or cancel, so the next
     * move only sets the reference points.
     */
    private int lastCount = 0;
    private float lastX;
    private float lastY;
    /**
     * Distance and angle between the two fingers at the last event, or 0 when only one finger was
     * down.
     */
    private float lastSpacing;
    private float lastAngle;

    public DragTouchListener setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
        return this;
    }

    public DragTouchListener setMinimumScale(float scale) {
        minimumScale = scale;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the first two pointers are used; a third finger is ignored.
        int count = Math.min(event.getPointerCount(), 2);
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        // Event positions are relative to the view, and this listener moves, scales and turns that
        // view. Mapping through its matrix gives positions that do not shift as the view changes,
        // so each delta does not feed back into the next.
        view.getMatrix().mapPoints(points);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The remaining fingers start a new gesture on their next move.
            lastCount = 0;
            return true;
        }
        // A move whose finger count differs from the last one, such as the first move after a
        // second finger lands, only updates the reference values below.
        if (action == MotionEvent.ACTION_MOVE && count == lastCount) {
            if (count == 1) {
                view.setTranslationX(view.getTranslationX() + points[0] - lastX);
                view.setTranslationY(view.getTranslationY() + points[1] - lastY);
            } else {
                float spacing = spacing(points);
                // A last spacing of 0 (both fingers on one spot) would divide by zero, so scaling
                // waits for the next event.
                if (lastSpacing > 0) {
                    // Multiplies by the ratio of new to old spacing; fingers going from 100 to 200
                    // apart double the scale. Math.max keeps the scale from going below
                    // minimumScale.
                    float scale = Math.max(minimumScale, view.getScaleX() * spacing / lastSpacing);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }
                if (rotateEnabled) {
                    // Adds the change in the finger line's angle in degrees. With the second
                    // finger going from (100, 0) to (0, 200) relative to the first, the angle goes
                    // from 0 to 90.
                    view.setRotation(view.getRotation() + angle(points) - lastAngle);
                }
            }
        }
        lastCount = count;
        lastX = points[0];
        lastY = points[1];
        lastSpacing = count == 2 ? spacing(points) : 0;
        lastAngle = count == 2 ? angle(points) : 0;
        return true;
    }

    private static float spacing(float[] points) {
        return (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
    }

    private static float angle(float[] points) {
        // atan2 takes y first and gives the direction from the first finger to the second, between
        // -180 and 180 degrees.
        return (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0]));
    }
}
