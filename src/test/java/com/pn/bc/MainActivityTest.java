/*
 * Checks MainActivity's gallery request from both sides: a picked picture is passed on as the data
 * of the EraserActivity intent, and a cancelled pick closes the app.
 */
package com.pn.bc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pickedPictureOpensTheEraserWithItsUri() throws Exception {
        Uri picture = TestImages.writePicture(0xFFFF0000, 0xFF0000FF);
        Intent eraser = TestImages.pickFromMain(picture);
        assertEquals(picture, eraser.getData());
    }

    @Test
    public void cancelledPickClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request MainActivity started is answered as cancelled with no data. Afterwards
        // MainActivity should be finishing and should have opened no other screen.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // A null intent and an intent without a component both count as nothing opened.
        assertTrue(next == null || next.getComponent() == null);
    }
}
