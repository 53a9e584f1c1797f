/*
 * Holds the image as two pixel arrays: the untouched original and the working copy, which is
 * mirrored into workingBitmap for drawing and output. Each touch starts a step by cloning working
 * into stepStart. Brush modes edit as the finger moves, while auto and lasso act on lift in
 * finishStep. A step that changed pixels goes onto the undo list and is also kept as the last
 * step, so updateThreshold and setInsideCut can rerun it from its start state; undo, redo or a new
 * image drop it. refresh copies working into the bitmap and reports the list sizes to the
 * listener.
 */
package com.pn.bc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The eraser's editing view. It shows the working image one image pixel per view pixel and edits
 * it with five tools: 0 zoom (no editing), 1 erase, 2 auto, 3 lasso, 4 restore. Every change is
 * made on pixel arrays; each finished stroke, tap or loop is one undo step.
 */
public class MaskView extends View {

    public interface UndoRedoListener {

        void onUndoChanged(boolean isEnabled, int level);

        void onRedoChanged(boolean isEnabled, int level);
    }

    private int imageWidth;
    private int imageHeight;
    /**
     * Pixels as loaded, row-major. Restore mode copies from here, and nothing else writes to it
     * after setImageBitmap.
     */
    private int[] original;
    /**
     * The edited pixels. Undo and redo move whole arrays between this field and the lists instead
     * of copying them.
     */
    private int[] working;
    private Bitmap workingBitmap;
    private int mode = 0;
    private boolean touchEnabled = true;
    /**
     * Screen-pixel offset; touches are shifted up by offset / scale image pixels.
     */
    private int offset = 0;
    /**
     * Brush radius in screen pixels; divided by scale it becomes image pixels.
     */
    private int radius = 20;
    /**
     * Largest Euclidean RGB distance from the seed colour that auto mode still removes.
     */
    private int threshold = 30;
    private float scale = 1.0F;
    private boolean insideCut = false;
    private UndoRedoListener undoRedoListener;
    /**
     * Each entry is a full pixel array as it was before one step; the newest is last.
     */
    private final ArrayList<int[]> undoStates = new ArrayList<int[]>();
    private final ArrayList<int[]> redoStates = new ArrayList<int[]>();

    // The stroke in progress: the state before it, the edited point and the lasso loop so far.
    private int[] stepStart;
    private boolean touching = false;
    private float pointX;
    private float pointY;
    private final ArrayList<float[]> loop = new ArrayList<float[]>();

    // The last step, while it is the newest change: updateThreshold and setInsideCut redo it.
    private int[] lastStepStart;
    /**
     * Seed pixel index when the last step was an auto removal, otherwise -1.
     */
    private int autoSeed = -1;
    private ArrayList<float[]> lastLoop;

    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaskView(Context context) {
        super(context);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(3);
        brushPaint.setColor(Color.RED);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        original = new int[imageWidth * imageHeight];
        bitmap.getPixels(original, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        working = original.clone();
        workingBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        workingBitmap.setPixels(working, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        undoStates.clear();
        redoStates.clear();
        lastStepStart = null;
        requestLayout();
        invalidate();
    }

    public void setMODE(int mode) {
        this.mode = mode;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void applyScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    /**
     * Does the last auto removal again with the current threshold, in its place.
     */
    public void updateThreshold() {
        // Acts only while the newest change is an auto removal. After undo, redo or a lasso or
        // brush step it does nothing.
        if (lastStepStart == null || autoSeed < 0) {
            return;
        }
        // Restarts from the state before that step, so the new threshold replaces the old removal
        // instead of adding to it. The undo entry still holds that state, so one undo removes the
        // rerun.
        working = lastStepStart.clone();
        autoRemove(autoSeed);
        refresh();
    }

    /**
     * Chooses the side of the loop that is erased: inside when true, outside when false. The last
     * loop, while it is the newest change, is cut again in its place.
     */
    public void setInsideCut(boolean insideCut) {
        this.insideCut = insideCut;
        // The flag is stored before this check, so it applies to later loops even when there is
        // nothing to rerun.
        if (lastStepStart == null || lastLoop == null) {
            return;
        }
        // Cuts the same loop again from the state before it, so switching sides replaces the old
        // cut.
        working = lastStepStart.clone();
        cutLoop(lastLoop);
        refresh();
    }

    public void undo() {
        if (undoStates.isEmpty()) {
            return;
        }
        // The current state goes to redo and the newest saved one becomes current; no array is
        // cloned.
        redoStates.add(working);
        working = undoStates.remove(undoStates.size() - 1);
        // From here on the last step is no longer the current change, so threshold and side
        // changes stop rerunning it.
        lastStepStart = null;
        refresh();
    }

    public void redo() {
        if (redoStates.isEmpty()) {
            return;
        }
        undoStates.add(working);
        working = redoStates.remove(redoStates.size() - 1);
        lastStepStart = null;
        refresh();
    }

    /**
     * Returns a new bitmap of the working image cut down to its visible pixels, or null when
     * nothing visible is left.
     */
    public Bitmap getFinalBitmap() {
        // Reads workingBitmap, which refresh and paintSegment keep equal to working.
        return BitmapUtils.cropBitmap(workingBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is exactly as big as the image, one view pixel per image pixel.
        setMeasuredDimension(imageWidth, imageHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (workingBitmap == null) {
            return;
        }
        canvas.drawBitmap(workingBitmap, 0, 0, null);
        // The brush circle and lasso path show only during a touch and never in auto mode. radius
        // / scale is the brush radius in image pixels, the same one paintSegment uses.
        if (touching && mode != 2) {
            canvas.drawCircle(pointX, pointY, radius / scale, brushPaint);
            for (int i = 1; i < loop.size(); i++) {
                canvas.drawLine(loop.get(i - 1)[0], loop.get(i - 1)[1], loop.get(i)[0], loop.get(i)[1], brushPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false, as in zoom mode or with touch turned off, leaves the event unconsumed.
        if (!touchEnabled || mode == 0 || working == null) {
            return false;
        }
        float x = event.getX();
        // Only y is shifted by the offset, converted to image pixels; x is used as it is.
        float y = event.getY() - offset / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // Cloned before any edit, so the finished step can be compared with this state and
                // undone to it.
                stepStart = working.clone();
                loop.clear();
                if (mode == 1 || mode == 4) {
                    // A zero-length segment erases a disc at the touch point, so a tap alone has
                    // an effect.
                    paintSegment(x, y, x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1 || mode == 4) {
                    // Joins the previous point to the new one, so fast moves leave no gaps.
                    paintSegment(pointX, pointY, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                finishStep(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }
        // Added after the switch, so the loop holds the down point and every move, but not the
        // lift point, since touching is already false then.
        if (mode == 3 && touching) {
            loop.add(new float[] {x, y});
        }
        pointX = x;
        pointY = y;
        invalidate();
        return true;
    }

    private void finishStep(float x, float y) {
        // Covers a lift with no down recorded in this view.
        if (stepStart == null) {
            return;
        }
        int seed = -1;
        ArrayList<float[]> closedLoop = null;
        // Auto acts only when the lift point is inside the image. At (3.7, 2.2) in a 10-wide image
        // the seed index is 2 * 10 + 3 = 23.
        if (mode == 2 && x >= 0 && y >= 0 && x < imageWidth && y < imageHeight) {
            seed = (int) y * imageWidth + (int) x;
            autoRemove(seed);
        }
        // A loop needs three points to enclose anything. It is copied because loop is cleared
        // below, while setInsideCut may cut it again later.
        if (mode == 3 && loop.size() >= 3) {
            closedLoop = new ArrayList<float[]>(loop);
            cutLoop(closedLoop);
        }
        // A step that changed nothing, such as a tap on transparent pixels, adds no undo entry and
        // leaves the last step as it was.
        if (!Arrays.equals(stepStart, working)) {
            undoStates.add(stepStart);
            redoStates.clear();
            // Keeps the start state for reruns. seed stays -1 for a brush or lasso step and
            // closedLoop is null for non-lasso steps, which disables the rerun that does not
            // apply.
            lastStepStart = stepStart;
            autoSeed = seed;
            lastLoop = closedLoop;
        }
        stepStart = null;
        loop.clear();
        refresh();
    }

    /**
     * Erases (or, in restore mode, brings back from the original) every pixel within the brush
     * radius of the segment from (x0, y0) to (x1, y1).
     */
    private void paintSegment(float x0, float y0, float x1, float y1) {
        float r = radius / scale;
        // Bounding box of the segment, grown by r and clamped to the image; a box wholly off the
        // image is skipped.
        int left = Math.max(0, (int) Math.floor(Math.min(x0, x1) - r));
        int top = Math.max(0, (int) Math.floor(Math.min(y0, y1) - r));
        int right = Math.min(imageWidth - 1, (int) Math.ceil(Math.max(x0, x1) + r));
        int bottom = Math.min(imageHeight - 1, (int) Math.ceil(Math.max(y0, y1) + r));
        if (left > right || top > bottom) {
            return;
        }
        float dx = x1 - x0;
        float dy = y1 - y0;
        float lengthSquared = dx * dx + dy * dy;
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                float cx = px + 0.5F;
                float cy = py + 0.5F;
                // t is the pixel centre's projection onto the segment, clamped to 0..1, so the
                // distance below is to the segment's nearest point. For a zero-length segment it
                // is the distance to that single point.
                float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((cx - x0) * dx + (cy - y0) * dy) / lengthSquared));
                float ex = cx - (x0 + t * dx);
                float ey = cy - (y0 + t * dy);
                if (ex * ex + ey * ey <= r * r) {
                    int i = py * imageWidth + px;
                    // Restore copies the loaded pixel back; erase makes it fully transparent.
                    working[i] = mode == 4 ? original[i] : Color.TRANSPARENT;
                }
            }
        }
        // Copies only the box into the bitmap, starting at the box's top-left index with the image
        // width as stride.
        workingBitmap.setPixels(working, top * imageWidth + left, imageWidth, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Removes the connected area around the seed pixel whose colours lie within the threshold of
     * the seed's colour.
     */
    private void autoRemove(int seed) {
        int seedColor = working[seed];
        // A transparent seed removes nothing, so tapping an erased area makes no step.
        if (Color.alpha(seedColor) == 0) {
            return;
        }
        boolean[] visited = new boolean[working.length];
        // visited is set when a pixel is pushed, so each pixel is pushed at most once and a stack
        // as long as the image is enough.
        int[] stack = new int[working.length];
        int size = 0;
        stack[size++] = seed;
        visited[seed] = true;
        while (size > 0) {
            int i = stack[--size];
            working[i] = Color.TRANSPARENT;
            int x = i % imageWidth;
            // The x checks stop left and right neighbours wrapping to the next row. Neighbours
            // above or below the image fail the bounds test below.
            int[] neighbours = {x > 0 ? i - 1 : -1, x < imageWidth - 1 ? i + 1 : -1, i - imageWidth, i + imageWidth};
            for (int n : neighbours) {
                // Neighbours are compared with the seed's colour, not with each other, so the fill
                // cannot creep along a gradual colour change.
                if (n >= 0 && n < working.length && !visited[n] && isClose(working[n], seedColor)) {
                    visited[n] = true;
                    stack[size++] = n;
                }
            }
        }
    }

    private boolean isClose(int color, int seedColor) {
        if (Color.alpha(color) == 0) {
            return false;
        }
        int dr = Color.red(color) - Color.red(seedColor);
        int dg = Color.green(color) - Color.green(seedColor);
        int db = Color.blue(color) - Color.blue(seedColor);
        // Compares squared values. With threshold 30, a difference of (20, 20, 10) gives 400 + 400
        // + 100 = 900, which equals 30 squared, so it counts as close.
        return dr * dr + dg * dg + db * db <= threshold * threshold;
    }

    /**
     * Erases the inside or the outside of the closed loop, by the even-odd rule on each pixel
     * row's centre line.
     */
    private void cutLoop(ArrayList<float[]> points) {
        // Each edge gives at most one crossing per row, so an array the size of the point list
        // always fits.
        float[] crossings = new float[points.size()];
        for (int y = 0; y < imageHeight; y++) {
            float cy = y + 0.5F;
            int count = 0;
            for (int i = 0; i < points.size(); i++) {
                float[] a = points.get(i);
                float[] b = points.get((i + 1) % points.size());
                // An edge counts when exactly one end is at or below the row centre. Horizontal
                // edges never match, so the division below is never by zero.
                if ((a[1] <= cy) != (b[1] <= cy)) {
                    crossings[count++] = a[0] + (cy - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
                }
            }
            Arrays.sort(crossings, 0, count);
            int next = 0;
            boolean inside = false;
            for (int x = 0; x < imageWidth; x++) {
                // Toggles once for each crossing at or left of the pixel centre. With crossings at
                // 2.3 and 6.1, pixels 2 to 5 are inside.
                while (next < count && crossings[next] <= x + 0.5F) {
                    inside = !inside;
                    next++;
                }
                // With insideCut false, the pixels outside the loop are erased and the enclosed
                // part stays.
                if (inside == insideCut) {
                    working[y * imageWidth + x] = Color.TRANSPARENT;
                }
            }
        }
    }

    private void refresh() {
        workingBitmap.setPixels(working, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        invalidate();
        if (undoRedoListener != null) {
            // Sizes are reported on every refresh, including reruns that leave them unchanged.
            undoRedoListener.onUndoChanged(!undoStates.isEmpty(), undoStates.size());
            undoRedoListener.onRedoChanged(!redoStates.isEmpty(), redoStates.size());
        }
    }
}
