/*
 * Runs a mask-editing screen. On a worker thread it decodes the image from the launching intent,
 * or a bundled demo image when the tutorial preference is set, and fits it to the screen area left
 * above the bars. setupEditor then stacks a MaskView over a dimmed copy of that image inside
 * mainLayout. Tool buttons go through onClick to selectTool and a MaskView mode number, and the
 * seek bars turn their progress into the mask view's offset, radius and threshold. Saving puts the
 * result in the static sharedBitmap and opens FeatherActivity, after an interstitial ad when one
 * is loaded.
 */
package com.pn.bc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The activity is the one click listener for every button wired in bindViews, so onClick tells the
 * buttons apart by view id.
 */
public class EraserActivity extends Activity implements View.OnClickListener
{
 private RelativeLayout mainLayout, offsetContainer,seekContainer,eraseRel,restoreRel,lassoRel,autoRel,zoomRel;
 private MaskView maskView;
 private ImageView dimmedPreview,undoButton,redoButton,backgroundImage,backButton,backgroundButton;
 private SeekBar offsetSeekBar,autoOffsetSeekBar,lassoOffsetSeekBar,radiusSeekBar,thresholdSeekBar;
 private TextView saveButton,redoText,undoText;
 private ImageButton lassoButton,restoreButton,autoButton,eraseButton,zoomButton;
 /**
  * Holds the five tool rows in the order auto, erase, restore, lasso, zoom. selectTool casts each
  * entry to RelativeLayout and restyles its first child, so every entry needs that shape.
  */
 private View[] toolLayouts;
 private LinearLayout thresholdLayout,offsetLayout,lassoLayout;
 private RelativeLayout insideCutLayout,outsideCutLayout;
 

 // animations...
 private Animation slideUpAnim, slideDownAnim , scaleAnim;
 
 // reference intent result data...
 public static Bitmap sharedBitmap;
 /**
  * Set by loadImage to the URI being imported; the import thread reads it from this field, not
  * from the method argument.
  */
 public static Uri imageUri;
 
 /**
  * Written by the import thread and read by setupEditor once the progress dialog has closed.
  */
 private Bitmap originalBitmap=null;
 
 // for tutorial...
 private boolean tutorialNeeded = false;
 /**
  * Read in onCreate for the "needForTut" flag, which decides whether the demo image replaces the
  * intent's image.
  */
 SharedPreferences prefs;
 
 // to bind views with id's...
 private void bindViews()
 {
  // Needs the inflated activity_eraser layout, so this method must run after setContentView.
  offsetContainer = findViewById(R.id.offset_seekbar_lay);
  seekContainer  =  findViewById(R.id.rel_seek_container);
  autoRel        =  findViewById(R.id.auto_btn_rel);
  eraseRel       =  findViewById(R.id.erase_btn_rel);
  restoreRel     =  findViewById(R.id.restore_btn_rel);
  lassoRel       =  findViewById(R.id.lasso_btn_rel);
  zoomRel        =  findViewById(R.id.zoom_btn_rel);
  mainLayout     =  findViewById(R.id.main_rel);
  thresholdLayout=  findViewById(R.id.lay_threshold_seek);
  offsetLayout   =  findViewById(R.id.lay_offset_seek);
  lassoLayout    =  findViewById(R.id.lay_lasso_cut);
  insideCutLayout = findViewById(R.id.inside_cut_lay);
  outsideCutLayout = findViewById(R.id.outside_cut_lay);
  undoButton     =  findViewById(R.id.btn_undo);
  redoButton     =  findViewById(R.id.btn_redo);
  autoButton     =  findViewById(R.id.auto_btn);
  eraseButton    =  findViewById(R.id.erase_btn);
  restoreButton  =  findViewById(R.id.restore_btn);
  lassoButton    =  findViewById(R.id.lasso_btn);
  zoomButton     =  findViewById(R.id.zoom_btn);
  backButton     =  findViewById(R.id.btn_back);
  saveButton     =  findViewById(R.id.save_image_btn);
  backgroundButton = findViewById(R.id.btn_bg);
  backgroundImage  = findViewById(R.id.tbg_img);
  undoText         = findViewById(R.id.txt_undo);
  redoText         = findViewById(R.id.txt_redo);
  
  
  // bottom bar views...
  backButton.setOnClickListener(this);
  undoButton.setOnClickListener(this);
  redoButton.setOnClickListener(this);
  // Undo and redo start disabled and are enabled only through updateUndoRedo, when the mask view
  // reports history.
  undoButton.setEnabled(false);
  redoButton.setEnabled(false);
  saveButton.setOnClickListener(this);
  backgroundButton.setOnClickListener(this);
  
  // click actions
  eraseButton.setOnClickListener(this);
  autoButton.setOnClickListener(this);
  lassoButton.setOnClickListener(this);
  restoreButton.setOnClickListener(this);
  zoomButton.setOnClickListener(this);
  insideCutLayout.setOnClickListener(this);
  outsideCutLayout.setOnClickListener(this);
  
  // tools layout...
  toolLayouts = new View[]
    {
          findViewById(R.id.auto_btn_lay),
          findViewById(R.id.erase_btn_lay),
          findViewById(R.id.restore_btn_lay),
          findViewById(R.id.lasso_btn_lay),
          findViewById(R.id.zoom_btn_lay),
    };
   
  // seekbar section.
  offsetSeekBar = findViewById(R.id.offset_seekbar);
  autoOffsetSeekBar = findViewById(R.id.offset_seekbar1);
  lassoOffsetSeekBar = findViewById(R.id.offset_seekbar2);
  // All three offset bars share this listener, so whichever bar moves sets the same offset,
  // progress minus 150: 225 gives 75 and 0 gives -150. The null check covers progress changes made
  // before setupEditor creates the mask view.
  SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() 
    {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{}
			
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
		{
			if(maskView!=null)
			{
			 maskView.setOffset(progress-150);
			 maskView.invalidate();
			}
		   }
	     };
	  offsetSeekBar.setOnSeekBarChangeListener(seekListener);	 
	  autoOffsetSeekBar.setOnSeekBarChangeListener(seekListener);
	  lassoOffsetSeekBar.setOnSeekBarChangeListener(seekListener);
	
   radiusSeekBar = findViewById(R.id.radius_seekbar);
   radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
   {
	 @Override
	 public void onStopTrackingTouch(SeekBar seekBar){}
	 
     @Override
     public void onStartTrackingTouch(SeekBar seekBar){}
	
	 @Override
	 public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
	 {	
	  if(maskView!=null)
	  {
	   // Radius is progress plus 2, so an empty bar still gives 2 and the initial 18 set in
	   // setupEditor gives 20.
	   maskView.setRadius(progress+2);
	   maskView.invalidate();
	  }
	 }
  });
  thresholdSeekBar = findViewById(R.id.threshold_seekbar);
  thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
  {
	 @Override
	 public void onStopTrackingTouch(SeekBar seekBar)
	 {
	  // Threshold is applied only when the user lets go of the bar, as progress plus 10 followed
	  // by updateThreshold. Programmatic setProgress calls never reach this method.
	  if(maskView!=null)
	  {
		maskView.setThreshold(seekBar.getProgress()+10);
		maskView.updateThreshold();
	   }
	 }
	 
	 @Override
	 public void onStartTrackingTouch(SeekBar seekBar) 
	 {}
	 
	 @Override
	 public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
	 {}
   });
 }
 /**
  * Makes a same-size bitmap, draws the image into it, then paints a translucent layer over the
  * whole of it. setAlpha replaces the color's alpha, so the layer has the RGB of
  * R.color.black_transparent at 80 of 255, about 31 percent.
  */
 public Bitmap createDimmedBitmap(Bitmap originalBitmap) 
 {
	Bitmap dimmedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(),originalBitmap.getConfig());
    Canvas canvas = new Canvas(dimmedBitmap);
    Paint paint = new Paint();
    paint.setColor(getResources().getColor(R.color.black_transparent));
    paint.setAlpha(80);
    canvas.drawBitmap(originalBitmap, 0, 0, null);
    canvas.drawPaint(paint);
    return dimmedBitmap;
}
// select current tool indicator.
 public void selectTool(int selectedLayoutId) 
 {
   // Highlights the row whose id matches, and resets every other row to the plain bottom
   // background with a transparent fill.
   for(int i=0; i<toolLayouts.length; i++) 
   {
    if(toolLayouts[i].getId() == selectedLayoutId)
    {
     ((RelativeLayout) toolLayouts[i]).getChildAt(0).setBackgroundResource(R.drawable.crop_buttons1_bottom_bg);
     toolLayouts[i].setBackgroundResource(R.drawable.crop_buttons1);
    }
	else
	{
	 ((RelativeLayout) toolLayouts[i]).getChildAt(0).setBackgroundResource(R.drawable.crop_buttons_bottom_bg);
	 toolLayouts[i].setBackgroundColor(Color.TRANSPARENT);
	}
  }
  // Each branch loads its offset bar with offset plus 150, the reverse of the listener's minus
  // 150, so the value shown survives a tool switch: offset 75 sets progress 225. A changed
  // progress also fires the shared listener, which writes the same offset back.
  if(selectedLayoutId == R.id.erase_btn_lay)
  {
   offsetSeekBar.setProgress(maskView.getOffset()+150);
   offsetLayout.setVisibility(View.VISIBLE);
   thresholdLayout.setVisibility(View.GONE);
   lassoLayout.setVisibility(View.GONE);
  }
  if(selectedLayoutId == R.id.auto_btn_lay)
  {
   autoOffsetSeekBar.setProgress(maskView.getOffset()+150);
   offsetLayout.setVisibility(View.GONE);
   thresholdLayout.setVisibility(View.VISIBLE);
   lassoLayout.setVisibility(View.GONE);
  }
  if(selectedLayoutId == R.id.lasso_btn_lay)
  {
   lassoOffsetSeekBar.setProgress(maskView.getOffset()+150);
   offsetLayout.setVisibility(View.GONE);
   thresholdLayout.setVisibility(View.GONE);
   lassoLayout.setVisibility(View.VISIBLE);
  }
  if(selectedLayoutId == R.id.restore_btn_lay)
  {
   offsetSeekBar.setProgress(maskView.getOffset()+150);
   offsetLayout.setVisibility(View.VISIBLE);
   thresholdLayout.setVisibility(View.GONE);
   lassoLayout.setVisibility(View.GONE);
  }
  // Zoom hides all three option panels.
  if(selectedLayoutId == R.id.zoom_btn_lay)
  {
   offsetLayout.setVisibility(View.GONE);
   thresholdLayout.setVisibility(View.GONE);
   lassoLayout.setVisibility(View.GONE);
  }
  
  // The dimmed copy under the mask view is shown only while restore is the selected tool.
  if(selectedLayoutId==R.id.restore_btn_lay)
   dimmedPreview.setVisibility(View.VISIBLE);
  else
   dimmedPreview.setVisibility(View.GONE);
  
  // outside zoom mode, pass the current layout scale to the mask view..
  if(selectedLayoutId != R.id.zoom_btn_lay)
   maskView.applyScale(mainLayout.getScaleX());
 }

 //----------------- Interstitial Ad code...
 
 private InterstitialAd interstitialAd;
 /**
  * Read only by the two full-screen callbacks, which open FeatherActivity when it equals
  * ACTION_NEW_IMAGE.
  */
 private int pendingAction; // Action to perform after the ad is closed.
 private static final int ACTION_NEW_IMAGE     = 1000;

 /**
  * Requests an interstitial and keeps it in interstitialAd. onClick shows it only while that field
  * is non-null, and each callback clears it.
  */
 private void loadInterstitialAd()
 {
  AdRequest adRequest = new AdRequest.Builder().build();
  InterstitialAd.load(this,getResources().getString(R.string.home_ad_unit_id), adRequest,
  new InterstitialAdLoadCallback() 
  {
   @Override
   public void onAdLoaded(InterstitialAd ad) 
   {
    interstitialAd = ad;
    Log.i("TAG", "onAdLoaded");
    ad.setFullScreenContentCallback(new FullScreenContentCallback() 
    {
     @Override
     public void onAdDismissedFullScreenContent() 
     {
      // Called when fullscreen content is dismissed.
      // The reference is cleared so the ad is not shown a second time.
      interstitialAd = null;
      Log.d("TAG", "The ad was dismissed.");
      // By the time the ad is dismissed, onClick has already set pendingAction, so a save that
      // showed an ad continues to FeatherActivity here.
      if(pendingAction == ACTION_NEW_IMAGE) 
      {
       Intent intent = new Intent(EraserActivity.this, FeatherActivity.class);
       startActivity(intent);
      }
      // Requests the next ad as soon as this one closes, so a later save can show one.
      loadInterstitialAd();
     }

     @Override
     public void onAdFailedToShowFullScreenContent(AdError adError) 
     {
      // Called when fullscreen content failed to show.
      // The reference is cleared so the ad is not shown a second time.
      interstitialAd = null;
      Log.d("TAG", "The ad failed to show.");
      // The queued screen opens without the ad.
      if(pendingAction == ACTION_NEW_IMAGE) 
      {
       Intent intent = new Intent(EraserActivity.this, FeatherActivity.class);
       startActivity(intent);
      }
     }

     @Override
     public void onAdShowedFullScreenContent() 
     {
      // Called when fullscreen content is shown.
      Log.d("TAG", "The ad was shown.");
     }
    });
   }
   @Override
   public void onAdFailedToLoad(LoadAdError loadAdError) 
   {
    Log.i("TAG", loadAdError.getMessage());
    // A failed load leaves the field null, and onClick then opens FeatherActivity directly.
    interstitialAd = null;
   }
  });
 }
 
 private AdView adView;
 AdRequest adRequest;
 
 @Override
 protected void onCreate(Bundle savedInstanceState) 
 {
  super.onCreate(savedInstanceState);
  // requestWindowFeature must come before setContentView; Android throws if content has already
  // been added.
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  setContentView(R.layout.activity_eraser);
  MobileAds.initialize(this, new OnInitializationCompleteListener() 
  {
   @Override
   public void onInitializationComplete(InitializationStatus initializationStatus) {}
  });
  
  // The interstitial is requested at startup so it may be ready by the first save.
  loadInterstitialAd();
  
  // ads code...
  adView = findViewById(R.id.adView);
  adRequest = new AdRequest.Builder().build();
  adView.setVisibility(View.VISIBLE);
  adView.loadAd(adRequest);
		  
  slideUpAnim   =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
  slideDownAnim =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
  scaleAnim   =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_anim);
  Typeface customFont = Typeface.createFromAsset(getAssets(), "chutzpah.ttf");
  // bindViews runs before the typeface lookups below and before any listener can fire.
  bindViews();
  ((TextView) findViewById(R.id.txt_offset)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_offset1)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_offset2)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_radius)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_threshold)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_inside)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_outside)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_erase)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_auto)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_lasso)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_restore)).setTypeface(customFont);
  ((TextView) findViewById(R.id.txt_zoom)).setTypeface(customFont);
  // tutorial part.
  prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
  // Defaults to false when the key is absent, which means the image comes from the intent's data
  // URI.
  tutorialNeeded = prefs.getBoolean("needForTut",false);
  
  DisplayMetrics metrics = new DisplayMetrics();
  getWindowManager().getDefaultDisplay().getMetrics(metrics);
  int deviceHeight = metrics.heightPixels;
  canvasWidth  = metrics.widthPixels;
  // Drawing height is the display height minus BitmapUtils.dpToPx for 120. If that returns 360 on
  // a 1920-pixel display, canvasHeight is 1560.
  int barsHeight = BitmapUtils.dpToPx(this,120);
  canvasHeight = deviceHeight - barsHeight;
  // Index 2 goes with tbg1 being the first background shown (see changeBackground).
  backgroundIndex = 2;
  
  // After one second this sets the first backdrop and starts the import. canvasWidth and
  // canvasHeight are already set above, and both calls use them.
  mainLayout.postDelayed(new Runnable() 
  {
   @Override
   public void run() 
    {
	 backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(EraserActivity.this, R.drawable.tbg1,canvasWidth,canvasHeight));
     loadImage(getIntent().getData());
	}
  },1000);  
 }
 
 @Override
 protected void onDestroy() 
 {
  // Releases the bitmaps this activity holds. sharedBitmap is static, so it is also set to null
  // here rather than left to the next instance.
  if(originalBitmap!=null)
  {
   originalBitmap.recycle();
   originalBitmap=null;
  }
  // release the shared result bitmap...
  if(sharedBitmap!=null)
  {
   sharedBitmap.recycle();
   sharedBitmap = null;
  }
  super.onDestroy();
 }
 
 // background image selection...
 private int canvasWidth,canvasHeight;
 /**
  * Static, so the value carries across instances, but onCreate resets it to 2 every time.
  */
 public static int backgroundIndex=2;
 @Override
 public void onBackPressed() 
 {
  confirmExit();
 }

@Override
public void onClick(View v) 
{
 // Until setupEditor has created maskView, every button except back only shows a warning, because
 // the handlers below call maskView and selectTool unchecked.
 if(maskView==null && v.getId()!=R.id.btn_back)
 {
  Toast.makeText(this, getResources().getString(R.string.import_img_warning), Toast.LENGTH_SHORT).show();
  return;
 }
 switch (v.getId()) 
 {
  case R.id.btn_bg : changeBackground(); break;
   
  // The non-cancelable dialog blocks input. The undo itself is posted back to the UI thread, and
  // the worker only holds the dialog up for about half a second before dismissing it.
  case R.id.btn_undo : final ProgressDialog undoDialog = ProgressDialog.show(this, "", getString(R.string.undoing)+"...", true);
                       undoDialog.setCancelable(false);
                          new Thread(new Runnable() 
                          {
                           @Override
                           public void run() 
                           {
                            try 
                            {
                             runOnUiThread(new Runnable() 
                             {
						      @Override
						      public void run() 
						      {
						       maskView.undo();
						      }
						     });
                             // An interruption skips the wait, but the dialog is still dismissed
                             // below.
                             Thread.sleep(500);
                            }
                            catch (Exception e) {e.printStackTrace();}
                            undoDialog.dismiss();
                           }
                           }).start();                      
                       break;
                       
  case R.id.btn_redo : final ProgressDialog redoDialog = ProgressDialog.show(this, "", getString(R.string.redoing)+"...", true);
                        redoDialog.setCancelable(false);
                        new Thread(new Runnable() 
                          {
                           @Override
                           public void run() 
                           {
                            try 
                            {
                             runOnUiThread(new Runnable() 
                             {
	   	                      @Override
		                      public void run() 
		                      {
		                       maskView.redo();
			                  }
			                 });
                             Thread.sleep(500);
                            }
                            catch (Exception e) {e.printStackTrace();}
                            redoDialog.dismiss();
                           }
                          }).start();  
		                     break;
  
  case R.id.btn_back:   confirmExit(); 
                        break;
  
  // The result goes into the public static sharedBitmap instead of the intent. A null result ends
  // the activity instead of opening the next screen.
  case R.id.save_image_btn: sharedBitmap = maskView.getFinalBitmap();
                            if(sharedBitmap!=null)
                            {
                             // With a loaded ad, the ad is shown and pendingAction defers the
                             // launch to its callbacks. Without one, a new ad is requested and
                             // FeatherActivity opens at once.
                             if (interstitialAd != null) 
                              {
                                interstitialAd.show(EraserActivity.this);
                                pendingAction = ACTION_NEW_IMAGE;
                              }
                             else
                              {
                               if(interstitialAd == null)
                                 loadInterstitialAd();
                               Intent intent = new Intent(EraserActivity.this, FeatherActivity.class);
                               startActivity(intent);
                              }
                             } 
                             else
                                finish();
                            break;
                            
  // Each tool pair selects a MaskView mode: zoom 0, erase 1, auto 2, lasso 3, restore 4. Every
  // tool but zoom enables touch on the mask view and removes the drag listener from mainLayout.
  case R.id.auto_btn:   
  case R.id.auto_btn_rel:   selectTool(R.id.auto_btn_lay);
                            maskView.setTouchEnabled(true);
                            mainLayout.setOnTouchListener(null);
                            maskView.setMODE(2);
                            maskView.invalidate();
                            break;
                            
  case R.id.erase_btn:
  case R.id.erase_btn_rel:  selectTool(R.id.erase_btn_lay);
                            maskView.setTouchEnabled(true);
						    mainLayout.setOnTouchListener(null);
						    maskView.setMODE(1);
						    maskView.invalidate();
						    break;
                            
  case R.id.restore_btn:
  case R.id.restore_btn_rel:selectTool(R.id.restore_btn_lay);
                            maskView.setTouchEnabled(true);
			                mainLayout.setOnTouchListener(null);
			                maskView.setMODE(4);
			                maskView.invalidate();
			                break;
                            
  case R.id.lasso_btn:
  case R.id.lasso_btn_rel:  offsetContainer.setVisibility(View.VISIBLE);
                            selectTool(R.id.lasso_btn_lay);
                            maskView.setTouchEnabled(true);
				            mainLayout.setOnTouchListener(null);
				            maskView.setMODE(3);
				            maskView.invalidate();
				            break;
                            
  case R.id.zoom_btn:   
  // In zoom, touches go to a DragTouchListener on mainLayout instead of the mask view. selectTool
  // therefore skips applyScale in this mode.
  case R.id.zoom_btn_rel:  maskView.setTouchEnabled(false);
				           mainLayout.setOnTouchListener(new DragTouchListener());
				           selectTool(R.id.zoom_btn_lay);
				           maskView.setMODE(0);
				           maskView.invalidate();
				           break;
				           
  // Inside and outside cut both show the offset bar and differ only in the flag passed to
  // setInsideCut; both clear any animation left on the two choices.
  case R.id.inside_cut_lay:
	                       offsetContainer.setVisibility(View.VISIBLE);
	                       maskView.setInsideCut(true);
	                       insideCutLayout.clearAnimation();
	                       outsideCutLayout.clearAnimation();
			               break;
		
  case R.id.outside_cut_lay: 
	                       offsetContainer.setVisibility(View.VISIBLE);
	                       maskView.setInsideCut(false);
	                       insideCutLayout.clearAnimation();
                           outsideCutLayout.clearAnimation();
		                   break;
 }
}

// asks before leaving the editor.
public void confirmExit()
{
 // Chooses the dialog theme by API level, using the device default theme from Ice Cream Sandwich
 // on.
 int dialogTheme;
 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  dialogTheme = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
 else
  dialogTheme = android.R.style.Theme_Holo_Dialog_NoActionBar;
 
 new AlertDialog.Builder(this,dialogTheme)           
 .setMessage(getResources().getString(R.string.leave_page_msg))     
 .setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() 
 {              
  @Override              
  public void onClick(DialogInterface dialog, int which) 
  {                  
   dialog.cancel();              
  }          
 }) 
 .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
 {              
  @Override              
  public void onClick(DialogInterface dialog, int which) 
  {                  
   // "Yes" ends the activity, and onDestroy then releases the bitmaps; "no" only closes the
   // dialog.
   finish();
   dialog.cancel(); 
  }         
 })
 .create()
 .show();
}
// change background of image in case mask...
private void changeBackground() 
{
 // Cycles the index 1 to 6 and back to 1. Each step loads one backdrop and sets the button to
 // preview the backdrop the next tap will load. From the start value 2, a tap shows tbg2 and the
 // button shows tbg3; at 6 a tap shows tbg5, and at 1 a tap shows tbg1.
 if(backgroundIndex == 1) 
 {
  backgroundIndex = 2;
  backgroundImage.setImageBitmap(null);
  backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(this,R.drawable.tbg1,canvasWidth,canvasHeight));
  backgroundButton.setImageResource(R.drawable.tbg2);
 } 
 else if(backgroundIndex == 2) 
 {
  backgroundIndex = 3;
  backgroundImage.setImageBitmap(null);
  backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(this,R.drawable.tbg2,canvasWidth,canvasHeight));
  backgroundButton.setImageResource(R.drawable.tbg3);
 } 
 else if(backgroundIndex == 3) 
 {
  backgroundIndex = 4;
  backgroundImage.setImageBitmap(null);
  backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(this,R.drawable.tbg3,canvasWidth,canvasHeight));
  backgroundButton.setImageResource(R.drawable.tbg4);
 } 
 else if(backgroundIndex == 4) 
 {
  backgroundIndex = 5;
  backgroundImage.setImageBitmap(null);
  backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(this,R.drawable.tbg4,canvasWidth,canvasHeight));
  backgroundButton.setImageResource(R.drawable.tbg5);
 } 
 else if(backgroundIndex == 5) 
 {
  backgroundIndex = 6;
  backgroundImage.setImageBitmap(null);
  backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(this,R.drawable.tbg5,canvasWidth,canvasHeight));
  backgroundButton.setImageResource(R.drawable.tbg);
 } 
 else if(backgroundIndex == 6) 
 {
  backgroundIndex = 1;
  backgroundImage.setImageBitmap(null);
  backgroundImage.setImageBitmap(BitmapUtils.loadScaledResource(this,R.drawable.tbg,canvasWidth,canvasHeight));
  backgroundButton.setImageResource(R.drawable.tbg1);
 } 
}
private boolean importFailed = false;
/**
 * Decoding happens on a worker thread behind a non-cancelable dialog, and closing the dialog is
 * the signal to continue. The dismiss listener either reports failure and finishes, or calls
 * setupEditor.
 */
private void loadImage(Uri uri) 
{
 imageUri = uri;
 importFailed = false;
 final ProgressDialog pd = ProgressDialog.show(this, "", getResources().getString(R.string.importing_image), true);
 pd.setCancelable(false);
 new Thread(new Runnable() 
 {
  @Override
  public void run() 
  {
   try 
   {
    // Tutorial mode ignores the URI and always fits the bundled demo image to the canvas.
    if(tutorialNeeded)
    {
     originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.demo_img);
     originalBitmap = BitmapUtils.resizeBitmap(originalBitmap,canvasWidth,canvasHeight);
    }
    else
    {
     // The larger canvas side is the size passed to the loader. Fitting happens when the image is
     // larger on either side, or smaller on both. With a 1080 by 1560 canvas, 800x2000 and
     // 800x1200 are both resized, but 1080x1000 is kept as it is.
     originalBitmap = BitmapUtils.loadBitmapFromUri(imageUri,EraserActivity.this,(canvasWidth > canvasHeight) ? canvasWidth : canvasHeight);
     Log.i("texting", originalBitmap.getWidth()+" "+canvasWidth+" Resizing Image "+(originalBitmap.getWidth() > canvasWidth || originalBitmap.getHeight() > canvasHeight)+" "+originalBitmap.getHeight()+" "+canvasHeight);
     // fit the bitmap to the canvas if it is larger, or smaller in both dimensions...
     if((originalBitmap.getWidth() > canvasWidth || originalBitmap.getHeight() > canvasHeight)||
        (originalBitmap.getWidth() < canvasWidth && originalBitmap.getHeight() < canvasHeight))
      originalBitmap = BitmapUtils.resizeBitmap(originalBitmap,canvasWidth,canvasHeight);
    }
    // A null decode result is treated as a failed import, the same as the caught exceptions.
    if(originalBitmap==null)
     importFailed = true;
    Thread.sleep(1000);
   }
   catch (FileNotFoundException e) 
   {
    e.printStackTrace();
    importFailed = true;
    pd.dismiss();
   } 
   catch (InterruptedException e) 
   {
    e.printStackTrace();
    importFailed = true;
    pd.dismiss();
   } 
   catch (IOException e) 
   {
    e.printStackTrace();
    importFailed = true;
    pd.dismiss();
   }
   // Reached on success and after every caught exception, so the dismiss listener always runs once
   // the worker ends.
   pd.dismiss();
  }
 }).start();
 // importFailed is written by the worker before it dismisses the dialog, and is read here on the
 // UI thread.
 pd.setOnDismissListener(new DialogInterface.OnDismissListener() 
 {
  @Override
  public void onDismiss(DialogInterface dialog) 
  {
   if(importFailed)
   {
    Toast.makeText(EraserActivity.this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
    finish();
    return;
   }
   setupEditor();
  }
 });
}
/**
 * Swaps whatever mainLayout holds for a fresh dimmed preview and mask view, resets the layout
 * scale to 1, and starts the editor in zoom mode, mode 0, with mask touch off.
 */
private void setupEditor() 
{
 maskView = new MaskView(this);
 dimmedPreview = new ImageView(this);
 maskView.setImageBitmap(originalBitmap);
 dimmedPreview.setImageBitmap(createDimmedBitmap(originalBitmap));
 maskView.setTouchEnabled(false);
 maskView.setMODE(0);
 maskView.invalidate();
 // These progress values reach the mask view through the listeners whenever they change the bar:
 // offset 225 becomes 75 and radius 18 becomes 20. The threshold listener only acts on release, so
 // 20 is not sent here.
 offsetSeekBar.setProgress(225);
 radiusSeekBar.setProgress(18);
 thresholdSeekBar.setProgress(20);
 RelativeLayout mainRel = findViewById(R.id.main_rel_parent);
 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mainRel.getLayoutParams();
 mainLayout.removeAllViews();
 mainLayout.setScaleX(1.0f);
 mainLayout.setScaleY(1.0f);
 // The dimmed preview is added first, so it sits under the mask view and shows through only in
 // restore mode.
 mainLayout.addView(dimmedPreview);
 mainLayout.addView(maskView);
 // Reassigning the same params object asks the parent layout to lay itself out again.
 mainRel.setLayoutParams(params);
 maskView.invalidate();
 dimmedPreview.setVisibility(View.GONE);
 // Each history change picks the enabled or disabled icon, then updates the button and its level
 // counter together.
 maskView.setUndoRedoListener(new MaskView.UndoRedoListener() 
 {
  @Override
  public void onUndoChanged(final boolean isEnabled,final int level) 
  {
   if(isEnabled)
    updateUndoRedo(undoText, level, undoButton, R.drawable.ic_undo, isEnabled);
   else
	updateUndoRedo(undoText, level, undoButton, R.drawable.ic_undo_1, isEnabled);
  } 
  @Override
  public void onRedoChanged(final boolean isEnabled,final int level) 
  {
   if(isEnabled)
	 updateUndoRedo(redoText, level, redoButton, R.drawable.ic_redo, isEnabled);
   else
	 updateUndoRedo(redoText, level, redoButton, R.drawable.ic_redo_1, isEnabled);
  }
 });
 // Recycled only after both the mask view and createDimmedBitmap have been given the image; any
 // read of originalBitmap must stay above this line.
 originalBitmap.recycle();
}

/**
 * Posts to the UI thread with runOnUiThread, so the mask view's undo and redo callbacks can call
 * this from any thread.
 */
public void updateUndoRedo(final TextView text,final int level,final ImageView button,final int drawable,final boolean isEnabled)
{
  runOnUiThread(new Runnable() 
  {
    @Override
    public void run() 
    {
     button.setImageResource(drawable);
     button.setEnabled(isEnabled);
     text.setText(String.valueOf(level));
    }
  });	
}
}
