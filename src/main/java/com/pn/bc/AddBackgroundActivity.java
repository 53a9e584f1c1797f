/*
 * Lets the user place a cut-out picture, read from FeatherActivity.outputBitmap, over a background
 * and then save or share the result as a PNG. The background can be a bundled drawable, a camera
 * shot, a gallery image or a solid colour. It is shown in photoView inside canvasLayout, and
 * canvasLayout is resized to match each new background bitmap. Save and share both render
 * canvasLayout into composedBitmap on the UI thread, then hand it to a worker thread that writes
 * the file under DCIM. Interstitial ads come before the save dialog and before some background
 * picks, and pendingAction tells the ad's dismissal callback what to run next.
 */
package com.pn.bc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.startapp.sdk.adsbase.AutoInterstitialPreferences;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Every path that changes the background (drawable, camera, gallery, colour) updates both
 * photoView and canvasLayout's size or colour. Any new path must do the same, or the saved image
 * will not match what is on screen.
 */
public class AddBackgroundActivity extends Activity {

    /**
     * Static, so the count carries over to later instances of this activity in the same process.
     * Starting from 0, picks go 0→1, 1→2, then the third pick finds 2, shows an ad and ends at 1.
     * After that an ad comes on every second pick.
     */
    public static int adShowCount = 0;
    /**
     * Upper bound handed to BitmapUtils.resizeBitmap for every background. It is set in onCreate
     * to the screen width less BitmapUtils.dpToPx(this, 2).
     */
    private int maxWidth;
    /**
     * Height bound for resizeBitmap: screen height less BitmapUtils.dpToPx(this, 107), which
     * leaves room for the rest of the screen's layout.
     */
    private int maxHeight;
    /**
     * Public and static. It holds the rendered composite from the moment captureLayout returns
     * until the save/share worker takes it and sets it back to null. onDestroy recycles it only if
     * a worker never took it.
     */
    static public Bitmap composedBitmap = null;

    private LinearLayout logoLayout;
    private RelativeLayout canvasLayout;
    private RelativeLayout mainLayout;
    private ImageView photoView;
    private ImageView erasedImageView;
    private Button backgroundButton1;
    private Button backgroundButton2;
    private Button backgroundButton3;
    private Button backgroundButton4;
    private Button backgroundButton5;
    private Button backgroundButton6;
    private Button backgroundButton7;
    private Button backgroundButton8;
    private Button backgroundButton9;
    private Button backgroundButton10;
    private Button backgroundButton11;
    private Button backgroundButton12;
    private Button backgroundButton13;
    private Button backgroundButton14;
    private Button backgroundButton15;
    private Button galleryButton;
    private Button colorBackButton;
    private Button cameraButton;
    /**
     * The background bitmap currently shown in photoView. It is replaced on every pick and
     * recycled in onDestroy.
     */
    private Bitmap currentBitmap;
    /**
     * Snapshot of logoLayout taken in saveImage/shareImage. The worker thread recycles it before
     * writing the file.
     */
    private Bitmap logoBitmap;
    /**
     * Seeds the colour picker, so it reopens on the last colour chosen. It starts at white.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Camera output file made by openCamera. onDestroy deletes it if it still exists.
     */
    private File tempFile = null;
    /**
     * Written by the worker thread once the file name is chosen. It is read later by the dismiss
     * toast and the share intent.
     */
    private String savedImagePath;

    // What to do once the interstitial is dismissed: 1001 shows the save/share dialog, 1002 shares
    private int pendingAction;
    /**
     * Null whenever no ad is ready to show. onAdLoaded sets it, and dismissal, failure to load and
     * failure to show all clear it, so a non-null value means a fresh ad.
     */
    private InterstitialAd interstitialAd;

    /**
     * Sets up the ad SDKs, finds the views, works out the bitmap bounds, loads a first background
     * after layout and wires every button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this and the fullscreen
        // flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The StartApp SDK is set up before the layout is inflated. Its ads are used by
        // showInterstitialAd when no interstitial is loaded.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        setContentView(R.layout.activity_add_background);

        // The completion listener is empty. Nothing here waits for initialisation before the load
        // call below.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Starts loading at once, so an ad may already be ready when the user first taps save.
        loadInterstitialAd();

        logoLayout = findViewById(R.id.logo_ll);
        canvasLayout = findViewById(R.id.rel);
        mainLayout = findViewById(R.id.main_rel);
        colorBackButton = findViewById(R.id.colorback);
        cameraButton = findViewById(R.id.cam1);
        galleryButton = findViewById(R.id.gal1);
        photoView = findViewById(R.id.image);
        erasedImageView = findViewById(R.id.erased_image);

        TextView headerText = findViewById(R.id.headertext);
        // createFromAsset throws if chutzpah.ttf is missing from assets, which would stop
        // onCreate.
        Typeface customFont = Typeface.createFromAsset(getAssets(), "chutzpah.ttf");
        headerText.setTypeface(customFont);

        backgroundButton1 = findViewById(R.id.b1);
        backgroundButton2 = findViewById(R.id.b2);
        backgroundButton3 = findViewById(R.id.b3);
        backgroundButton4 = findViewById(R.id.b4);
        backgroundButton5 = findViewById(R.id.b5);
        backgroundButton6 = findViewById(R.id.b6);
        backgroundButton7 = findViewById(R.id.b7);
        backgroundButton8 = findViewById(R.id.b8);
        backgroundButton9 = findViewById(R.id.b9);
        backgroundButton10 = findViewById(R.id.b10);
        backgroundButton11 = findViewById(R.id.b11);
        backgroundButton12 = findViewById(R.id.b12);
        backgroundButton13 = findViewById(R.id.b13);
        backgroundButton14 = findViewById(R.id.b14);
        backgroundButton15 = findViewById(R.id.b15);

        // Both bounds come from the full display metrics, not from the laid-out views, so they are
        // ready before any layout pass.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        maxWidth = metrics.widthPixels - BitmapUtils.dpToPx(AddBackgroundActivity.this, 2);
        maxHeight = screenHeight - BitmapUtils.dpToPx(AddBackgroundActivity.this, 107);

        // Limits the StartApp auto-interstitials to at most one every 60 seconds.
        StartAppAd.setAutoInterstitialPreferences(new AutoInterstitialPreferences()
                .setSecondsBetweenAds(60)
        );

        // Posted so the first background is loaded only after canvasLayout's first layout pass,
        // when its size can be changed safely.
        canvasLayout.post(new Runnable() {
            public void run() {
                // Start with a random background drawable b1..b25
                int index = (int) (Math.random() * 25.0) + 1;
                // getIdentifier looks the drawable up by its name, because the index is chosen at
                // run time.
                loadBackgroundDrawable(getResources().getIdentifier("b" + index, "drawable", getPackageName()));
                // The foreground is the bitmap another screen left in
                // FeatherActivity.outputBitmap. The touch listener lets the user drag, rotate and
                // scale it, but never below 0.1 of its size.
                erasedImageView.setImageBitmap(FeatherActivity.outputBitmap);
                erasedImageView.setOnTouchListener(new DragTouchListener()
                        .setRotateEnabled(true)
                        .setMinimumScale(0.1F));
            }
        });
        // The colour picker opens on the last chosen colour. Cancel leaves everything unchanged.
        colorBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(AddBackgroundActivity.this, backgroundColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // On OK, canvasLayout fills its parent again in the chosen colour, and
                        // photoView is cleared so the colour is not hidden under the old picture.
                        canvasLayout.setBackgroundColor(color);
                        backgroundColor = color;
                        canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        photoView.setImageBitmap(null);
                    }
                });
                colorPicker.show();
            }
        });
        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        galleryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
        // The fifteen picture buttons all follow this pattern: load the matching drawable, then
        // advance the shared ad counter.
        backgroundButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b1);
                // The ad check runs after the new background is set, so the pick always takes
                // effect even when an ad is shown.
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b2);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b3);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b4);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b5);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b6);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b7);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b8);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b9);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton10.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b10);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton11.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b11);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton12.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b12);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton13.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b13);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton14.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b14);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        backgroundButton15.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBackgroundDrawable(R.drawable.b15);
                if (adShowCount == 2) {
                    showInterstitialAd();
                    adShowCount = 0;
                }
                adShowCount = adShowCount + 1;
            }
        });
        // Closes the screen. onDestroy then releases the bitmaps and the camera file.
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // With an ad ready, the ad is shown and pendingAction is set to 1001, so the save/share
        // dialog opens from onAdDismissedFullScreenContent. Without one, a new load starts and the
        // same dialog opens at once.
        findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interstitialAd != null) {
                    interstitialAd.show(AddBackgroundActivity.this);
                    pendingAction = 1001;
                } else {
                    if (interstitialAd == null) {
                        loadInterstitialAd();
                    }
                    // Save calls saveImage, Share calls shareImage, and Exit only closes the
                    // dialog. The same dialog is built again in the ad-dismissal callback.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddBackgroundActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
                    builder.setTitle(getResources().getString(R.string.app_name))
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage("Are You Want To Share or Save ?")
                            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    saveImage();
                                }
                            })
                            .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Share", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    shareImage();
                                }
                            }).create().show();
                }
            }
        });
    }

    /**
     * Requests one interstitial for the unit id in R.string.home_ad_unit_id. On success it stores
     * the ad and attaches the callbacks that run pendingAction. On failure it leaves
     * interstitialAd null, so callers fall back to their no-ad path.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                this, getResources().getString(R.string.home_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("TAG", loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd iad) {
                        interstitialAd = iad;
                        Log.i("TAG", "onAdLoaded");

                        // These callbacks are attached to each newly loaded ad. A new ad from the
                        // reload in the dismissal handler gets its own set.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the ad reference to null so you don't show the ad a second time.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");

                                // Only 1001 and 1002 match a case. The 1000 set by
                                // showInterstitialAd matches neither, so after a background-pick
                                // ad only the reload below runs.
                                switch (pendingAction) {
                                    case 1001:
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AddBackgroundActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
                                        builder.setTitle(getResources().getString(R.string.app_name))
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setMessage("Are You Want To Share or Save ?")
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        saveImage();
                                                    }
                                                })
                                                .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .setNegativeButton("Share", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        shareImage();
                                                    }
                                                }).create().show();
                                        break;
                                    case 1002:
                                        shareImage();
                                        break;
                                }

                                // Loads the next ad after every dismissal, so a later save or pick
                                // can show one.
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                interstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }
                });
    }

    /**
     * The camera writes straight into temp1.jpg at the root of external storage. The file's URI is
     * kept in cameraImageUri, because onActivityResult reads the picture from there and not from
     * the result intent.
     */
    public void openCamera() {
        Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        tempFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.tempFile != null) {
            // Reset the VM policy so a file:// URI can be passed to the camera
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            cameraImageUri = Uri.fromFile(tempFile);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // Request code 9062 is what onActivityResult uses to tell a camera result from a
            // gallery one.
            this.startActivityForResult(captureIntent, 9062);
        }
    }

    public void openGallery() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);
        this.startActivityForResult(Intent.createChooser(galleryIntent, this.getString(R.string.select_picture)), 9072);
    }

    /**
     * Decodes the drawable, scales it to maxWidth×maxHeight and shows it stretched with FIT_XY.
     * canvasLayout is then sized to the scaled bitmap, so the rendered composite has the
     * background's size. A transparent layout colour replaces any solid colour chosen before. If a
     * NullPointerException occurs, it tries again with b1.
     */
    private void loadBackgroundDrawable(int res) {
        try {
            currentBitmap = BitmapFactory.decodeResource(this.getResources(), res);
            currentBitmap = BitmapUtils.resizeBitmap(currentBitmap, maxWidth, maxHeight);
            if (currentBitmap != null) {
                photoView.setImageBitmap(currentBitmap);
                photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            loadBackgroundDrawable(R.drawable.b1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Set by openCamera and read in onActivityResult for request 9062. It is only valid after a
     * camera launch.
     */
    Uri cameraImageUri;

    /**
     * Cancelled or failed results are ignored, so the current background stays. Both branches
     * handle the image the same way as loadBackgroundDrawable, scaling it and resizing
     * canvasLayout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 9072) {
                try {
                    // The gallery image comes from the returned intent's data URI. mainLayout's
                    // current width is passed to the decoder.
                    currentBitmap = BitmapUtils.getBitmapFromUri(data.getData(), this, mainLayout.getWidth());
                    // A null bitmap is turned into an exception so the same import_error toast
                    // covers both a failed decode and a thrown error.
                    if (currentBitmap == null) {
                        throw new Exception();
                    }
                    currentBitmap = BitmapUtils.resizeBitmap(currentBitmap, maxWidth, maxHeight);
                    photoView.setImageBitmap(currentBitmap);
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }
            if (requestCode == 9062) {
                try {
                    // The camera path reads the file URI saved before launch, because the result
                    // intent is not used here.
                    currentBitmap = BitmapUtils.getBitmapFromUri(cameraImageUri, this, mainLayout.getWidth());
                    if (currentBitmap == null) {
                        throw new Exception();
                    }
                    currentBitmap = BitmapUtils.resizeBitmap(currentBitmap, maxWidth, maxHeight);
                    photoView.setImageBitmap(currentBitmap);
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                    canvasLayout.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the UI thread. It renders the canvas, snapshots logoLayout, shows a progress dialog
     * that cannot be cancelled, then writes the file on a worker thread.
     */
    public void saveImage() {
        composedBitmap = captureLayout(canvasLayout);

        // logoLayout is shown only long enough to fill its drawing cache. A copy is made before
        // the cache is turned off, and then it is hidden again.
        logoLayout.setVisibility(View.VISIBLE);
        logoLayout.setDrawingCacheEnabled(true);
        logoBitmap = Bitmap.createBitmap(logoLayout.getDrawingCache());
        logoLayout.setDrawingCacheEnabled(false);
        logoLayout.setVisibility(View.INVISIBLE);

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.save_image_), true);
        progressDialog.setCancelable(false);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    // Taking the bitmap and nulling the static field means onDestroy will not
                    // recycle a bitmap this thread is still compressing.
                    Bitmap image = composedBitmap;
                    composedBitmap = null;
                    logoBitmap.recycle();

                    // Pictures go into DCIM/<app_name>, which is created if missing. If mkdirs
                    // fails, showSaveError closes the dialog without the "saved" toast.
                    File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File dir = new File(root, "/" + getResources().getString(R.string.app_name));
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            Log.d("", "Can't create directory to save image.");
                            showSaveError(progressDialog, "Can't create directory to save image.");
                            return;

                        }
                    }

                    // The timestamp in milliseconds gives each save a distinct name, for example
                    // Photo_ followed by the current millisecond count and .png.
                    String path = dir.getPath() + File.separator + "Photo_" + System.currentTimeMillis() + ".png";
                    savedImagePath = path;

                    File file = new File(path);
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream ostream = new FileOutputStream(file);
                        // PNG is lossless, so the quality value of 100 makes no difference to the
                        // output.
                        image.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                        ostream.flush();
                        ostream.close();
                        image.recycle();

                        // The media-scanner broadcast makes the new file show up in gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    } catch (Exception e) {
                        e.printStackTrace();
                        showSaveError(progressDialog, "Can't save image.");
                        return;
                    }
                    // On success the dialog stays up for one extra second. Its dismissal then
                    // fires the listener below, which shows the saved path.
                    Thread.sleep(1000);
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
        });
        thread.start();
        // Attached right after the thread starts. The success path dismisses only after the
        // one-second sleep, and showSaveError removes this listener before it dismisses.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Toast.makeText(getApplicationContext(), getString(R.string.saved) + " " + savedImagePath, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Works like saveImage, writing the same kind of PNG into the same folder. It then opens a
     * share chooser for the written file.
     */
    private void shareImage() {
        composedBitmap = captureLayout(canvasLayout);

        logoLayout.setVisibility(View.VISIBLE);
        logoLayout.setDrawingCacheEnabled(true);
        logoBitmap = Bitmap.createBitmap(logoLayout.getDrawingCache());
        logoLayout.setDrawingCacheEnabled(false);
        logoLayout.setVisibility(View.INVISIBLE);

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.share_image_), true);
        progressDialog.setCancelable(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset the VM policy so a file:// URI can be shared
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                    // Clears the static field for the same reason as in saveImage, so onDestroy
                    // cannot recycle the bitmap being written.
                    Bitmap image = composedBitmap;
                    composedBitmap = null;
                    logoBitmap.recycle();

                    File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File dir = new File(root, "/" + getResources().getString(R.string.app_name));
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            Log.d("", "Can't create directory to save image.");
                            showSaveError(progressDialog, "Can't create directory to save image.");
                            return;

                        }
                    }

                    String path = dir.getPath() + File.separator + "Photo_" + System.currentTimeMillis() + ".png";
                    savedImagePath = path;

                    File file = new File(path);
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream ostream = new FileOutputStream(file);
                        image.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                        ostream.flush();
                        ostream.close();
                        image.recycle();
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        showSaveError(progressDialog, "Can't save image.");
                        return;
                    }
                    Thread.sleep(1000);
                    // The share chooser opens only after the file is written and the progress
                    // dialog is gone. If writing failed, the worker has already returned.
                    progressDialog.dismiss();
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        File imageFileToShare = new File(savedImagePath);
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                        // The text is sharetext, the app name, ". ", sharetext1, then the store
                        // listing address for this package.
                        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharetext) + " " + getResources().getString(R.string.app_name) + ". " +getResources().getString(R.string.sharetext1) + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                        Uri uri = Uri.fromFile(imageFileToShare);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // This inner catch only logs a failed share launch. The file is already
                        // saved and the "saved" toast has already shown.
                        startActivity(Intent.createChooser(share, getString(R.string.shareusing)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Toast.makeText(getApplicationContext(), getString(R.string.saved) + " " + savedImagePath, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Runs on the UI thread for the save or share worker when the picture cannot be written: the
    // dialog is closed without its "saved" toast, and the message is shown instead.
    private void showSaveError(final ProgressDialog progressDialog, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.setOnDismissListener(null);
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Draws the whole layout into a new ARGB_8888 bitmap of the layout's current size, then passes
     * it through BitmapUtils.cropBitmap. Bitmap.createBitmap throws IllegalArgumentException if
     * the layout has zero width or height. That exception reaches the caller on the UI thread
     * before any dialog is shown.
     */
    private Bitmap captureLayout(RelativeLayout layout) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            layout.draw(canvas);

            bitmap = BitmapUtils.cropBitmap(bitmap);

            return bitmap;
        } finally {
            // In finally, so the layout's drawing cache is cleared even when creating or drawing
            // the bitmap throws.
            layout.destroyDrawingCache();
        }
    }

    /**
     * Releases every bitmap this screen still owns and deletes the camera file. composedBitmap is
     * only recycled here when no worker took it.
     */
    @Override
    protected void onDestroy() {
        if (composedBitmap != null) {
            composedBitmap.recycle();
            composedBitmap = null;
        }
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        if (logoBitmap != null) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        // Deleted only if openCamera made it and it still exists, so the camera file is not left
        // behind.
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }

        super.onDestroy();
    }

    /**
     * Called on background picks. A loaded interstitial is shown with pendingAction set to 1000,
     * which starts no follow-up action. Otherwise a new load begins and a StartApp ad is shown in
     * its place.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(AddBackgroundActivity.this);
            pendingAction = 1000;
        } else {
            if (interstitialAd == null) {
                loadInterstitialAd();
            }
            StartAppAd.showAd(AddBackgroundActivity.this);
        }
    }
}
