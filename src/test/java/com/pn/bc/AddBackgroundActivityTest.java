/*
 * Robolectric tests for AddBackgroundActivity. Each test reaches the screen the way the app does:
 * a picture is opened in the eraser, saved to FeatherActivity and passed on. The helpers idle the
 * main looper after clicks, so posted work, dialogs and toasts exist before anything is asserted.
 * The tests cover the starting background, the picture buttons with their ad count, the colour
 * picker, gallery and camera pictures, moving the cut-out, and saving and sharing, including when
 * writing fails.
 */
package com.pn.bc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddBackgroundActivityTest {

    /** Opens the background screen from the eraser's save and FeatherActivity's button. */
    static ActivityController<AddBackgroundActivity> openBackground() throws Exception {
        EraserActivity eraser = TestImages.openEraser(TestImages.writePicture(Color.GREEN, Color.YELLOW));
        eraser.findViewById(R.id.save_image_btn).performClick();
        // Lets the save's posted work run, so the intent for FeatherActivity has been started.
        shadowOf(Looper.getMainLooper()).idle();
        // Replays the started intent into a new FeatherActivity, whose onCreate sets
        // FeatherActivity.outputBitmap.
        FeatherActivity feather = Robolectric.buildActivity(FeatherActivity.class, shadowOf(eraser).getNextStartedActivity()).setup().get();
        feather.findViewById(R.id.feather_next).performClick();
        Intent next = shadowOf(feather).getNextStartedActivity();
        ActivityController<AddBackgroundActivity> controller = Robolectric.buildActivity(AddBackgroundActivity.class, next).setup();
        // Runs the main-looper tasks due within 100 ms after setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    static Bitmap shownBitmap(ImageView view) {
        // Returns null when the view shows nothing; otherwise the drawable is expected to be a
        // BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the button's handler and anything it posts have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses btn_save and lets the loaded ad be dismissed, which brings up the dialog. */
    static AlertDialog openSaveDialog(AddBackgroundActivity activity) {
        activity.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the newest alert, so callers open the dialog again before each press.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startShowsARandomBackgroundSizedToTheCanvasAndTheCutOut() throws Exception {
        AddBackgroundActivity activity = openBackground().get();
        Bitmap background = shownBitmap(activity.findViewById(R.id.image));
        ViewGroup.LayoutParams params = activity.findViewById(R.id.rel).getLayoutParams();
        // The canvas layout takes exactly the background bitmap's size.
        assertEquals(background.getWidth(), params.width);
        assertEquals(background.getHeight(), params.height);
        // assertSame checks for the same bitmap object, not just equal pixels.
        assertSame(FeatherActivity.outputBitmap, shownBitmap(activity.findViewById(R.id.erased_image)));
    }

    @Test
    public void backgroundButtonsSetTheirPictureAndEveryOtherTapFromTheThirdShowsAnAd() throws Exception {
        AddBackgroundActivity activity = openBackground().get();
        // The counter is static, so it is zeroed here to count only this test's taps.
        AddBackgroundActivity.adShowCount = 0;
        for (int i = 1; i <= 15; i++) {
            // Views b1 to b15 are looked up by name, and so are the drawables of the same names.
            activity.findViewById(activity.getResources().getIdentifier("b" + i, "id", activity.getPackageName())).performClick();
            int drawable = activity.getResources().getIdentifier("b" + i, "drawable", activity.getPackageName());
            // Compares one corner pixel of the shown background with the drawable decoded
            // directly.
            int expected = BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(0, 0);
            assertEquals(expected, shownBitmap(activity.findViewById(R.id.image)).getPixel(0, 0));
            // The counter reads 1 after every odd tap and 2 after every even one, so it cycles
            // between the two.
            assertEquals(i % 2 == 1 ? 1 : 2, AddBackgroundActivity.adShowCount);
            if (i == 3) {
                // The loaded ad shown on the third tap is dismissed; the next one has not loaded
                // by the fifth tap, which shows the StartApp ad instead.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Runs the remaining main-looper tasks before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmedColourFillsTheCanvasAndCancelKeepsIt() throws Exception {
        AddBackgroundActivity activity = openBackground().get();
        activity.findViewById(R.id.colorback).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Children 1 to 3 of the picker's layout are the red, green and blue bars, as the expected
        // rgb(10, 20, 30) shows.
        LinearLayout bars = (LinearLayout) shadowOf(picker).getView();
        ((SeekBar) bars.getChildAt(1)).setProgress(10);
        ((SeekBar) bars.getChildAt(2)).setProgress(20);
        ((SeekBar) bars.getChildAt(3)).setProgress(30);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) activity.findViewById(R.id.rel).getBackground()).getColor());
        // A colour background also clears the picture from the image view.
        assertNull(shownBitmap(activity.findViewById(R.id.image)));

        activity.findViewById(R.id.colorback).performClick();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) ((LinearLayout) shadowOf(picker).getView()).getChildAt(1)).setProgress(200);
        // Only the red bar was moved, to 200, before cancelling, so an unchanged colour shows that
        // cancel applied nothing.
        click(picker, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) activity.findViewById(R.id.rel).getBackground()).getColor());
    }

    @Test
    public void galleryPictureBecomesTheFittedBackgroundAndAnUnreadableOneShowsAnError() throws Exception {
        AddBackgroundActivity activity = openBackground().get();
        activity.findViewById(R.id.gal1).performClick();
        // The gallery request is taken from the activity and answered directly, without a real
        // chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(TestImages.writePicture(Color.RED, Color.BLUE)));
        Bitmap background = shownBitmap(activity.findViewById(R.id.image));
        assertEquals(activity.findViewById(R.id.rel).getLayoutParams().width, background.getWidth());
        // The fitted background fills the canvas width and keeps the test picture's aspect ratio
        // to within 2 pixels of rounding.
        assertEquals(TestImages.WIDTH * background.getHeight() / TestImages.HEIGHT, background.getWidth(), 2);

        activity.findViewById(R.id.gal1).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A file Uri pointing to a path that does not exist makes the load fail.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nonexistent.png"))));
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        // The earlier background object is still shown after the failed load.
        assertSame(background, shownBitmap(activity.findViewById(R.id.image)));
    }

    @Test
    public void cameraPictureBecomesTheBackgroundAndItsFileGoesWithTheScreen() throws Exception {
        ActivityController<AddBackgroundActivity> controller = openBackground();
        AddBackgroundActivity activity = controller.get();
        // Android sets this policy for apps that target 24 or later.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        activity.findViewById(R.id.cam1).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output Uri's path is used as a local file, so the test can put a picture where the
        // activity will read it.
        File target = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals("temp1.jpg", target.getName());
        // No camera runs, so a real picture is written to the target before the result is
        // returned.
        try (FileOutputStream out = new FileOutputStream(target)) {
            Files.copy(new File(TestImages.writePicture(Color.RED, Color.BLUE).getPath()).toPath(), out);
        }
        // The result carries no data, so the picture has to come from the target file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Color.BLUE, shownBitmap(activity.findViewById(R.id.image)).getPixel(300, 10));
        controller.pause().stop().destroy();
        // Tearing down the screen deletes the temporary capture file.
        assertFalse(target.exists());
    }

    @Test
    public void cutOutMovesWithOneFingerAndTurnsAndScalesWithTwo() throws Exception {
        AddBackgroundActivity activity = openBackground().get();
        ImageView erased = activity.findViewById(R.id.erased_image);
        // A one-finger drag from (10, 10) to (40, 50) moves the view by (30, 40).
        DragTouchListenerTest.drag(erased, 10, 10, 40, 50);
        assertEquals(30, erased.getTranslationX(), 0.01);
        assertEquals(40, erased.getTranslationY(), 0.01);
        // Fingers 100 apart along x that end 200 apart along y double the scale and turn the view
        // by 90 degrees.
        DragTouchListenerTest.pinch(erased, new float[] {0, 0, 100, 0}, new float[] {0, 0, 0, 200});
        assertEquals(2, erased.getScaleX(), 0.01);
        assertEquals(90, erased.getRotation(), 0.01);
        // The spacing shrinks a hundredfold, which would take the scale below the minimum, so it
        // stops at the minimum scale, 0.1 here.
        DragTouchListenerTest.pinch(erased, new float[] {0, 0, 100, 0}, new float[] {0, 0, 1, 0});
        assertEquals(0.1, erased.getScaleX(), 0.001);
    }

    @Test
    public void saveAndShareWriteThePictureFromTheDialog() throws Exception {
        AddBackgroundActivity activity = openBackground().get();
        AlertDialog dialog = openSaveDialog(activity);
        assertEquals("Are You Want To Share or Save ?", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        TestImages.settle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.startsWith(activity.getString(R.string.saved) + " "));
        // The toast is the saved label, a space, then the file path, so the path is cut out of it.
        File saved = new File(toast.substring(activity.getString(R.string.saved).length() + 1));
        assertTrue(saved.exists());
        assertTrue(BitmapFactory.decodeFile(saved.getPath()).getWidth() > 0);
        // The file name is Photo_ followed by digits, in a folder named after the app.
        assertTrue(saved.getName().matches("Photo_\\d+\\.png"));
        assertEquals(activity.getString(R.string.app_name), saved.getParentFile().getName());

        // The negative button shares the picture instead of saving it.
        click(openSaveDialog(activity), DialogInterface.BUTTON_NEGATIVE);
        TestImages.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared stream points at a file that exists.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        click(openSaveDialog(activity), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button only closes the dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        activity.findViewById(R.id.btn_back).performClick();
        // The back button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAndShareThatCannotWriteCloseTheirDialogAndSaySo() throws Exception {
        AddBackgroundActivity activity = openBackground().get();
        // The app's folder under the public DCIM directory, where saving expects to create it.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), activity.getString(R.string.app_name));
        // A link to nowhere: the app folder does not exist and cannot be made.
        Files.createSymbolicLink(folder.toPath(), new File(folder.getParentFile(), "missing").toPath());
        click(openSaveDialog(activity), DialogInterface.BUTTON_POSITIVE);
        TestImages.settle();
        // Each failed write closes the dialog and reports the reason in a toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());
        click(openSaveDialog(activity), DialogInterface.BUTTON_NEGATIVE);
        TestImages.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());

        // The app folder is a file, so the picture cannot be written into it.
        assertTrue(folder.delete());
        // An empty file now stands where the folder should be.
        new FileOutputStream(folder).close();
        click(openSaveDialog(activity), DialogInterface.BUTTON_POSITIVE);
        TestImages.settle();
        assertEquals("Can't save image.", ShadowToast.getTextOfLatestToast());
        click(openSaveDialog(activity), DialogInterface.BUTTON_NEGATIVE);
        TestImages.settle();
        assertEquals("Can't save image.", ShadowToast.getTextOfLatestToast());
        // None of the failed shares started a chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
