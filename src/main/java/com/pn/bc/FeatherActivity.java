/*
 * Builds the feathered version of the eraser's cut-out and shows it, rebuilding it whenever the
 * bar moves. Each rebuild starts from EraserActivity.sharedBitmap, so feather widths never stack.
 * The next button only starts AddBackgroundActivity, which reads outputBitmap. The static
 * featherBitmap feathers by running boxBlur on the alpha channel twice, once along rows and once
 * along columns.
 */
package com.pn.bc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * Shows the eraser's cut-out (EraserActivity.sharedBitmap) with its edges feathered over the
 * width chosen on the bar, and goes on to AddBackgroundActivity with the result in outputBitmap.
 */
public class FeatherActivity extends Activity {

    /**
     * The feathered cut-out. It is always a new bitmap, never EraserActivity.sharedBitmap itself,
     * which EraserActivity recycles when it is destroyed.
     */
    public static Bitmap outputBitmap;

    private ImageView featherImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feather);
        featherImage = findViewById(R.id.feather_image);
        SeekBar featherSeekBar = findViewById(R.id.feather_seekbar);
        featherSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also called for changes made in code, not only by the user, and each call
                // replaces outputBitmap.
                applyFeather(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.feather_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FeatherActivity.this, AddBackgroundActivity.class));
            }
        });
        // Sets outputBitmap before the screen shows, so it exists even if the bar is never
        // touched. At progress 0 it is a plain copy.
        applyFeather(featherSeekBar.getProgress());
    }

    private void applyFeather(int width) {
        // Always feathers from the unfeathered source, so moving the bar back down makes the edges
        // sharper again.
        outputBitmap = featherBitmap(EraserActivity.sharedBitmap, width);
        featherImage.setImageBitmap(outputBitmap);
    }

    /**
     * Returns a new bitmap whose visible pixels fade out over the given width towards transparent
     * pixels and the border; pixels farther in keep their alpha, and colours stay. The alpha
     * channel is box-blurred across rows and then columns (outside the bitmap counts as
     * transparent), stretched so that it falls to zero at an edge, and each pixel keeps the lower
     * of that and its own alpha.
     */
    public static Bitmap featherBitmap(Bitmap source, int width) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A width of 0 or less skips the blur and returns an unchanged copy.
        if (width > 0) {
            int[] alpha = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                alpha[i] = pixels[i] >>> 24;
            }
            // The first pass runs along rows (step 1 within a row, w between rows). The second
            // runs along columns (step w within a column, 1 between columns).
            alpha = boxBlur(alpha, w, h, 1, w, width);
            alpha = boxBlur(alpha, h, w, w, 1, width);
            for (int i = 0; i < pixels.length; i++) {
                // Doubles the slope and shifts it: blurred alpha up to 127 maps to 0 and 255 stays
                // 255. A pixel whose window is half transparent ends fully transparent, and a
                // blurred 200 gives 145.
                int feathered = Math.max(0, Math.min(255, 2 * alpha[i] - 255));
                // Taking the minimum means feathering only lowers alpha; transparent or partly
                // transparent pixels never gain opacity.
                int a = Math.min(pixels[i] >>> 24, feathered);
                // Keeps the RGB bits and puts the new alpha in the top byte.
                pixels[i] = (a << 24) | (pixels[i] & 0xFFFFFF);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each value with its neighbours within the radius along one direction: lines of
     * the given length, step apart along a line and lineStep apart between lines, with a running
     * sum so the time is linear in the pixels.
     */
    private static int[] boxBlur(int[] values, int length, int lines, int step, int lineStep, int radius) {
        int[] result = new int[values.length];
        // Divides by the full window even where it runs past an end, so missing values count as 0,
        // the same as transparent pixels outside the bitmap.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int sum = 0;
            // Primes the sum with the first radius values, or the whole line if it is shorter.
            // Adding the value at i + radius then completes the window for i = 0.
            for (int i = 0; i < Math.min(radius, length); i++) {
                sum += values[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                if (i + radius < length) {
                    sum += values[start + (i + radius) * step];
                }
                // Drops the value that has just left the window. With radius 2 at i = 5, the
                // window is 3 to 7 and value 2 is removed.
                if (i - radius - 1 >= 0) {
                    sum -= values[start + (i - radius - 1) * step];
                }
                // Integer division rounds down; a window of all 255s still gives 255.
                result[start + i * step] = sum / window;
            }
        }
        return result;
    }
}
