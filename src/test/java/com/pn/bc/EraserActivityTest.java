/*
 * Checks EraserActivity end to end under Robolectric. It covers importing a picture chosen through
 * MainActivity, the tool strip and its option bars, backdrop cycling, the leave prompt, saving
 * into FeatherActivity, and the undo and redo buttons. Most tests start from
 * TestImages.openEraser, which waits for the delayed import, and compare drawables through
 * Robolectric shadows. Tests that watch posted or background work either advance the main looper
 * or wait on TestImages.settle, so the order of clicks and idles matters.
 */
package com.pn.bc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {

    /**
     * Reads the drawable resource id that Robolectric recorded when the drawable was created, so
     * backgrounds and icons can be compared by id.
     */
    static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void importedPictureSetsUpTheEditor() throws Exception {
        Intent intent = TestImages.pickFromMain(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        // After one second of looper time the importing dialog is expected to be showing;
        // awaitImport then lets the import finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ProgressDialog importing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(importing.isShowing());
        assertEquals(eraser.getString(R.string.importing_image), shadowOf(importing).getMessage());
        TestImages.awaitImport(eraser);
        RelativeLayout mainRel = eraser.findViewById(R.id.main_rel);
        // A finished import is expected to leave two children in main_rel: a hidden ImageView
        // first and the MaskView last, which is where TestImages.maskView looks.
        assertEquals(2, mainRel.getChildCount());
        assertTrue(mainRel.getChildAt(0) instanceof ImageView);
        assertEquals(View.GONE, mainRel.getChildAt(0).getVisibility());
        MaskView maskView = TestImages.maskView(eraser);
        // 75 is the offset the editor sets, the distance MaskViewTest adds below each edited
        // point. The final bitmap keeps the 320 x 200 size of the picture written by TestImages.
        assertEquals(75, maskView.getOffset());
        assertEquals(TestImages.WIDTH, maskView.getFinalBitmap().getWidth());
        assertEquals(TestImages.HEIGHT, maskView.getFinalBitmap().getHeight());
    }

    @Test
    public void unreadablePictureShowsImportErrorAndCloses() throws Exception {
        // The import of a path that does not exist is expected to fail, ending in the import_error
        // toast and the activity finishing.
        Intent intent = TestImages.pickFromMain(Uri.fromFile(new File("/nonexistent/picture.png")));
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        TestImages.awaitImport(eraser);
        assertTrue(eraser.isFinishing());
        assertEquals(eraser.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsWarnUntilAPictureIsLoaded() throws Exception {
        Intent intent = TestImages.pickFromMain(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        // This click comes before any awaitImport, so no picture is loaded yet and the tool button
        // is expected to warn with a toast.
        eraser.findViewById(R.id.erase_btn).performClick();
        assertEquals(eraser.getString(R.string.import_img_warning), ShadowToast.getTextOfLatestToast());
        // Clearing the toast record lets the next assertion show that the back button raises a
        // dialog and no further toast.
        ShadowToast.reset();
        eraser.findViewById(R.id.btn_back).performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void eachToolMarksItsStripShowsItsBarAndReachesTheMaskView() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        View dimmed = ((RelativeLayout) eraser.findViewById(R.id.main_rel)).getChildAt(0);
        // Each row holds a tool button, the layout whose first child is that tool's strip, and the
        // option bar the tool should show. The zoom tool has 0 because it shows no bar.
        int[][] tools = {
            {R.id.erase_btn, R.id.erase_btn_lay, R.id.lay_offset_seek},
            {R.id.auto_btn, R.id.auto_btn_lay, R.id.lay_threshold_seek},
            {R.id.lasso_btn, R.id.lasso_btn_lay, R.id.lay_lasso_cut},
            {R.id.restore_btn, R.id.restore_btn_lay, R.id.lay_offset_seek},
            {R.id.zoom_btn, R.id.zoom_btn_lay, 0},
        };
        int[] bars = {R.id.lay_offset_seek, R.id.lay_threshold_seek, R.id.lay_lasso_cut};
        for (int[] tool : tools) {
            eraser.findViewById(tool[0]).performClick();
            for (int[] other : tools) {
                View strip = ((RelativeLayout) eraser.findViewById(other[1])).getChildAt(0);
                // Only the clicked tool's strip is expected to carry the highlighted background;
                // every other strip keeps the plain one.
                int expected = other == tool ? R.drawable.crop_buttons1_bottom_bg : R.drawable.crop_buttons_bottom_bg;
                assertEquals(expected, resourceOf(strip.getBackground()));
            }
            for (int bar : bars) {
                assertEquals(bar == tool[2] ? View.VISIBLE : View.GONE, eraser.findViewById(bar).getVisibility());
            }
            // The dimmed ImageView, the first child of main_rel, is expected to show only while
            // restore is the active tool.
            assertEquals(tool[0] == R.id.restore_btn ? View.VISIBLE : View.GONE, dimmed.getVisibility());
        }
        MaskView maskView = TestImages.maskView(eraser);
        ((SeekBar) eraser.findViewById(R.id.offset_seekbar2)).setProgress(100);
        assertEquals(-50, maskView.getOffset());
        // The rel layouts reach onClick through the layout's android:onClick.
        eraser.findViewById(R.id.erase_btn_rel).performClick();
        assertEquals(R.drawable.crop_buttons1_bottom_bg, resourceOf(((RelativeLayout) eraser.findViewById(R.id.erase_btn_lay)).getChildAt(0).getBackground()));
        assertEquals(100, ((SeekBar) eraser.findViewById(R.id.offset_seekbar)).getProgress());
    }

    @Test
    public void backdropButtonCyclesThroughTheBackdrops() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        ImageView button = eraser.findViewById(R.id.btn_bg);
        // Six clicks are expected to show these six previews in this order.
        int[] previews = {R.drawable.tbg3, R.drawable.tbg4, R.drawable.tbg5, R.drawable.tbg, R.drawable.tbg1, R.drawable.tbg2};
        for (int preview : previews) {
            button.performClick();
            assertEquals(preview, resourceOf(button.getDrawable()));
        }
        // The backdrop itself is drawn by tbg_img, which should hold a drawable after the clicks.
        assertNotNull(((ImageView) eraser.findViewById(R.id.tbg_img)).getDrawable());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        eraser.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(eraser.getString(R.string.leave_page_msg), shadowOf(dialog).getMessage());
        // The negative button dismisses the prompt, and idling the looper lets the dismissal run
        // before the test checks that the activity is still open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(eraser.isFinishing());
        eraser.findViewById(R.id.btn_back).performClick();
        // The back button raises the same kind of prompt, and its positive button is expected to
        // finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void saveOpensFeatherThroughTheAdOrDirectlyAndClosesWhenAllIsErased() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        View save = eraser.findViewById(R.id.save_image_btn);
        save.performClick();
        // A loaded ad is shown first; FeatherActivity opens when it is dismissed.
        assertEquals(null, shadowOf(eraser).getNextStartedActivity());
        // Running one queued main-looper task is expected to start FeatherActivity, with the
        // full-width image left in the static EraserActivity.sharedBitmap.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(FeatherActivity.class.getName(), shadowOf(eraser).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TestImages.WIDTH, EraserActivity.sharedBitmap.getWidth());
        // The dismissed ad is gone and the next one has not loaded yet: FeatherActivity opens at once.
        save.performClick();
        assertEquals(FeatherActivity.class.getName(), shadowOf(eraser).getNextStartedActivity().getComponent().getClassName());

        // Two auto taps, one in each colour half at y 10 plus the 75 offset, are expected to
        // remove everything. Saving with nothing left is then expected to finish the editor.
        eraser.findViewById(R.id.auto_btn).performClick();
        MaskViewTest.tap(TestImages.maskView(eraser), 10, 10 + 75);
        MaskViewTest.tap(TestImages.maskView(eraser), 310, 10 + 75);
        save.performClick();
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void undoAndRedoButtonsStepAndShowTheLevels() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(0xFFFF0000, 0xFF0000FF));
        MaskView maskView = TestImages.maskView(eraser);
        ImageView undo = eraser.findViewById(R.id.btn_undo);
        ImageView redo = eraser.findViewById(R.id.btn_redo);
        TextView undoText = eraser.findViewById(R.id.txt_undo);
        TextView redoText = eraser.findViewById(R.id.txt_redo);
        eraser.findViewById(R.id.erase_btn).performClick();
        // Two short erase strokes in separate places give two undo levels; idling lets the counter
        // texts and button states update.
        MaskViewTest.stroke(maskView, 40, 100, 60, 100);
        MaskViewTest.stroke(maskView, 240, 100, 260, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", undoText.getText().toString());
        assertTrue(undo.isEnabled());
        assertEquals(R.drawable.ic_undo, resourceOf(undo.getDrawable()));
        assertFalse(redo.isEnabled());

        // Each undo runs behind a progress dialog, so settle waits for that dialog before the
        // counters are read.
        undo.performClick();
        TestImages.settle();
        assertEquals("1", undoText.getText().toString());
        assertEquals("1", redoText.getText().toString());
        assertEquals(R.drawable.ic_redo, resourceOf(redo.getDrawable()));
        undo.performClick();
        TestImages.settle();
        // With no levels left, the undo button is expected to turn disabled and switch to the
        // ic_undo_1 icon, while redo holds both steps.
        assertFalse(undo.isEnabled());
        assertEquals(R.drawable.ic_undo_1, resourceOf(undo.getDrawable()));
        assertEquals("2", redoText.getText().toString());

        redo.performClick();
        TestImages.settle();
        assertEquals("1", undoText.getText().toString());
        assertEquals("1", redoText.getText().toString());
    }
}
