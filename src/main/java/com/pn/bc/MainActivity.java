/*
 * Opens the system image picker once and passes the picked Uri to EraserActivity. Whatever the
 * result, this screen then finishes, so it is not left in the back stack.
 */
package com.pn.bc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: asks for a picture and opens it in EraserActivity, or closes when none is picked.
 */
public class MainActivity extends Activity {

    private static final int PICK_IMAGE = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, so a recreated activity does not open a second picker.
        if (savedInstanceState == null) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent eraserIntent = new Intent(this, EraserActivity.class);
            eraserIntent.setData(data.getData());
            startActivity(eraserIntent);
        }
        finish();
    }
}
