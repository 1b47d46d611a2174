/*
 * Runs the collage editor screen. It builds a CollageLayoutView inside the editor frame, fills its
 * photo slots from the paths in the launching intent, and swaps in a new canvas each time a layout
 * is picked, carrying the photos across. Tool panels are created on first use and toggled after
 * that; their callbacks edit whatever CurrentSelection.selected holds, or add a new item to the
 * canvas. PanelHolder.openPanel and CurrentSelection.selected are static shared state that most
 * handlers check first, to close the open panel and deactivate the selection. Exports capture the
 * canvas's drawing cache as a JPEG on external storage after a delay, then pass the file to the
 * media scanner and to a share chooser or the share screen, and show an interstitial ad if one has
 * loaded.
 */
package com.obronor.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.listener.BorderCallback;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.listener.ToolListener;
import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.panel.BackgroundTools;
import com.obronor.lib.panel.BorderColorPanel;
import com.obronor.lib.panel.BorderToolsPanel;
import com.obronor.lib.panel.BwColorPanel;
import com.obronor.lib.panel.ColorPanel;
import com.obronor.lib.panel.EffectPanel;
import com.obronor.lib.panel.FilterPanel;
import com.obronor.lib.panel.FontPanel;
import com.obronor.lib.panel.LayoutToolsPanel;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.lib.panel.BackgroundPanel;
import com.obronor.lib.panel.TextPanel;
import com.obronor.lib.tracker.AnalyticsTracker;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;
import com.obronor.menu.MenuAnimator;
import com.obronor.menu.ToolPanel;
import com.obronor.photogrid.R;
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CollageLayoutView;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mylib.gallery.GalleryListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Most panels, and the canvas itself, are created after onCreate returns, either by the delayed
 * runnable or on first tap. So handlers that can run early check their fields for null before
 * using them.
 */
public class MainCollage11Activity  extends Activity {

	/**
	 * Bottom strip for stickers, masks, frames and gallery photos. It stays null until
	 * showGalleryPanel first runs, which is why dismiss code checks it before hiding it.
	 */
	ToolPanel galleryPanel;
	
	/**
	 * Current canvas. loadCollageLayout replaces it with a new instance on each accepted layout
	 * change, so code that reads the field later sees the newest canvas, while a captured local
	 * keeps the one it saw.
	 */
	CollageLayoutView collageView;
	
	final int layoutModeNone = 0;
	
	final int layoutModeOne = 1;
	
	final int layoutModeThree = 3;


    /**
     * Pixels per density-independent pixel, set in onCreate from applyDimension of 1 dip. The dp
     * literals in this class are multiplied by it; for example 160*x is 480 px when it is 3. It is
     * static, so other classes can read it too.
     */
    public static float x = 1;
   
	/**
	 * Set to 1 by the next-layout tap (the old view slides out left, the new one slides in right)
	 * and to 2 by the previous-layout tap (the mirror of that). loadCollageLayout schedules
	 * removal of the old view only for these two values.
	 */
	int slideDirection = 1;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first
	 * qualifying press can only show the toast.
	 */
	private long lastActionTime;
	/**
	 * Time of the last accepted loadCollageLayout call, used by its 500 ms debounce. It starts at
	 * 0, so the first call always passes.
	 */
	private long lastLayoutTime;
	/**
	 * Set by the interstitial's load callback; exports show the ad only when this is true.
	 */
	private boolean adLoaded = false;
	private InterstitialAd interstitialAd;
	
	/**
	 * Holds dp until onCreate multiplies it by x. It is then subtracted from the raw touch y to
	 * place drag previews and drop points, and it is used in the test that decides whether a drop
	 * landed above the gallery strip.
	 */
	float dragOffsetY = 45;
	float bottomInset = 55;
	 /**
	  * Store link built from the package name in onCreate; shareImageToApp attaches it as
	  * EXTRA_TEXT.
	  */
	 String appStoreUrl;


	/**
	 * Runs one share in three steps: it shows a modal dialog on the UI thread, pauses and launches
	 * the chooser on a worker thread, then dismisses the dialog on the UI thread and shows a toast
	 * if no chooser started. Its single argument names the app to match against installed share
	 * targets. It reads AppUtils.savedPath, so the image must be written before execute is called.
	 */
	private class ShareIntentTask extends AsyncTask<String, Void, Void> {
		

	    /**
	     * Both fields refer to the enclosing activity; the dialog is stored on the activity so
	     * onShareFinished can reach it.
	     */
	    final MainCollage11Activity activity = MainCollage11Activity.this;
	    Context context = MainCollage11Activity.this;
		/**
		 * Set in the worker thread and read in onShareFinished for the toast text; it stays null
		 * for names other than the four handled ones.
		 */
		String appName;
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Exceptions while showing the dialog are ignored, so a failure here leaves the share
	        // running without a visible dialog.
	        try {   
	        	
	            activity.progressDialog = new LoadingDialog(context,"Please wait...");
	            activity.progressDialog.setCancelable(false);
	            activity.progressDialog.show();
	        } catch (Exception e) {
	        	
	        }
	    }
		
		@Override
		protected Void doInBackground(String... params) {
			return shareViaApp(params);
		}
		
		@Override
		protected void onPostExecute(Void voids){
			onShareFinished(voids);
		}
		
		
		/**
		 * Only "twitter", "gmail", "instagram" and "facebook" start a share; any other name does
		 * nothing, and shareStarted keeps its earlier value. The one-second sleep keeps the dialog
		 * on screen for at least that long, and any exception ends the task quietly.
		 */
		protected Void shareViaApp(String... params) {
			try {
				Thread.sleep(1000);
				if(params[0].toString().equals("twitter")){
					appName = "twitter";
					shareImageToApp("twitter",AppUtils.savedPath.toString(), appStoreUrl); 
					
				}
				else if(params[0].toString().equals("gmail")){
					appName = "gmail";
					shareImageToApp("gmail",AppUtils.savedPath.toString(), appStoreUrl); 
					
		
				}
				else if(params[0].toString().equals("instagram")){
					appName = "instagram";
					shareImageToApp("instagram",AppUtils.savedPath.toString(), appStoreUrl); 
					
				}
				else if(params[0].toString().equals("facebook")){
					appName = "facebook";
					shareImageToApp("facebook",AppUtils.savedPath.toString(), appStoreUrl); 
					
				}
			} catch (Exception e) {
				
			}
			return null;
			
		}
		
		/**
		 * Calls AsyncTask's own onPostExecute, then dismisses the dialog. shareStarted is the
		 * outer field written by shareImageToApp; a lookup that throws sets it to false, which
		 * leads to the "Install ..." toast for the chosen app.
		 */
		protected void onShareFinished(Void v){
			super.onPostExecute(v);
			try {
				 activity.progressDialog.dismiss();
				 
				 if(!activity.shareStarted){
					 AppUtils.showToast(activity, "Install " + appName + " to share your image");
				 }
			} catch (Exception e) {
				
			}
		}
	}
	
	
	/**
	 * Sets up the window, the density scale and the side menu, then defers building the first
	 * canvas by 500 ms and starts the banner and interstitial loads. By the time the runnable
	 * runs, the editor container has normally been measured, and loadCollageLayout reads its width
	 * and height to size the canvas.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appStoreUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
		setContentView(R.layout.activity_main_shape11);
		// For example, a display density of 2.0 makes x equal 2.0, and every dp value below
		// doubles.
		x= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getApplicationContext().getResources().getDisplayMetrics());
		
		// 45 dp becomes 90 px at x = 2, and 55 dp becomes 110 px.
		dragOffsetY *=x;
		bottomInset *= x;
		
		 // The menu starts hidden; onTapMenuLeft shows it, and onTapScreen and the export handlers
		 // hide it again.
		 leftMenu = new MenuAnimator(this, (ViewGroup) findViewById(R.id.viewMenuLeft));
		 leftMenu.hide();
		 
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				int layoutMode;
				Intent intent = getIntent();
				// The extra is null when the editor opens without chosen photos; that case loads
				// layout id 5 with empty slots.
				String[] paths = intent.getStringArrayExtra("all_path");
				if(paths != null){
					// pick a layout id that fits the number of photos
					switch (paths.length) {
					case 1:
						layoutMode = 0;
						break;
					case 2:
						layoutMode = 2;
						break;
					case 3:
						layoutMode = 6;
						break;
					case 4:
						layoutMode = 54;
						break;
					case 5:
						layoutMode = 66;
						break;
					case 6:
						layoutMode = 70;break;
					case 7:
						layoutMode = 74;break;
					case 8:
						layoutMode = 75;break;
					default:
						layoutMode = 0;
						break;
					}
					// For example, 3 paths give id 6. More than 8 paths fall to the default id 0,
					// and photos beyond that layout's slot count are loaded but find no empty
					// PhotoItem, so they are not placed.
					loadCollageLayout(layoutMode);
					for (int j = 0; j < paths.length; j++) {
						String path = paths[j];
						// Uses the canvas's layout-param width as both the width and the height
						// bound for scaling.
						Bitmap bm = AppUtils.loadScaledBitmap(path, collageView.getLayoutParams().width, collageView.getLayoutParams().width);
						
							// Gives each bitmap to the first PhotoItem that has none, so photos
							// fill the slots in child order, and a path that loads to null leaves
							// its slot empty for the next one.
							for (int i = 0; i < collageView.getChildCount(); i++) {
								View view = collageView.getChildAt(i);
								if(view instanceof PhotoItem){
									PhotoItem photoItem = (PhotoItem) view;
									if(photoItem.getBitmap() == null){
										photoItem.setBitmap(bm);
										break;
									}
								}
							}
						
						
					}
				}
				else{
					loadCollageLayout(5);
				}
				
				// This must run after loadCollageLayout, because it calls
				// collageView.setTextPanel. The first loadCollageLayout call passed the panel
				// while it was still null.
				showTextTools();
				// Builds the layout picker hidden so the next and previous taps work before it is
				// ever opened. onTapLayoutTools builds the same panel if it is still null; its
				// selection is cast to an Integer layout id and loaded.
				if(MainCollage11Activity.this.layoutToolsPanel == null){
		        	ViewGroup panelContainer = (ViewGroup) findViewById(R.id.mViewTools50);
		        	MainCollage11Activity.this.layoutToolsPanel = new LayoutToolsPanel(MainCollage11Activity.this, collageView.getContainer(), panelContainer,new ItemListener() {
						
						@Override
						public void onItemSelected(Object item) {
							int layout = (Integer) item;
							loadCollageLayout(layout);
						}
						
						@Override
						public void onItemChanged(Object item, Object data) {
							
						}
					});
					layoutToolsPanel.hide();
		        }
				
			}
		}, 500);
		
		// The banner loads into the adViewArea strip independently of the canvas.
		AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));
		
		// The interstitial is requested once per activity, with the ad unit id taken from a string
		// resource; only the load callback below changes adLoaded.
		interstitialAd = new InterstitialAd(this);
    	interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));
    	interstitialAd.setAdListener(new AdListener() {
    	    @Override
    	    public void onAdLoaded() {
    	        adLoaded = true;
    	    }
    	    // A failed load leaves adLoaded false, so the exports simply skip the ad.
    	    @Override
    		public void onAdFailedToLoad(int errorCode) {
    		}
    	    
    	});
    	
    	
    	AdRequest adRequest = new AdRequest.Builder()
			.build();
		interstitialAd.loadAd(adRequest); 
		
		
	}

	/**
	 * Boxed flag set to true once a share chooser starts and to false when shareImageToApp throws;
	 * ShareIntentTask reads it.
	 */
	Boolean shareStarted = false;
	
	/**
	 * Request code 3 comes from the EDITCROP action (the photo editor) and 0 from the CAMERA
	 * action. Other codes, cancelled results and any exception are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			
			if(requestCode == 3 && resultCode == RESULT_OK){
				// The editor's result travels through the static MainEditorActivity.sharedBitmap,
				// not the intent. It is applied only while the selection is still a PhotoItem and
				// the bitmap differs from the one it already shows.
				Bitmap photoBitmap = MainEditorActivity.sharedBitmap;
				if(CurrentSelection.selected != null){
					if(CurrentSelection.selected instanceof PhotoItem){
						PhotoItem item = (PhotoItem) CurrentSelection.selected;
						if(photoBitmap != null && photoBitmap != item.getBitmap()){
							item.setBitmap(photoBitmap);
						}
					}
				}
				
			}
			
			if(requestCode == 0 && resultCode == RESULT_OK){
				
				// cameraFile is set by the CAMERA action just before launch, and the camera writes
				// the photo there because of EXTRA_OUTPUT.
				if (cameraFile.exists()) {
					
					// Scaled to fit the canvas's current width and height; a null result shows the
					// toast instead.
					Bitmap bitmap = AppUtils.loadScaledBitmap(cameraFile.getPath(), collageView.getWidth(), collageView.getHeight());
					
					if (bitmap != null) {
						if(CurrentSelection.selected != null){
							if(CurrentSelection.selected instanceof PhotoItem){
								PhotoItem item = (PhotoItem) CurrentSelection.selected;
								item.setBitmap(bitmap);
							}
						}
					
					} 
					else {
						AppUtils.showToast(this, "Can't open pictures from Camera!");
					}
				}
			}
		} catch (Exception e) {
			
		}

	}

	MenuAnimator leftMenu = null;
	/**
	 * onCanvasTouched hides every open panel except this one.
	 */
	BackgroundPanel sidePanel;
    /**
     * onTapScreen hides leftMenu among other things, so it has to run before show; in the reverse
     * order the menu would be hidden at once.
     */
    public void onTapMenuLeft(View button){
        onTapScreen(button);
        leftMenu.show();
    }
    
    /**
     * Clears panels and selection, then exports and opens the share screen.
     */
    public void onTapShareLayout(View button){
    	onTapScreen(button);
    	openShareScreen(button);
    }
    
    
    /**
     * Opens the sticker, mask, frame and gallery strip, creating it on first use.
     */
    public void onTapMenuTools(View button){
    	onTapScreen(button);
    	showGalleryPanel();
    }
    
    public void onTapLayoutTools(View button){
    	onTapScreen(button);
    	// the layouts come with the first collage, 500 ms after onCreate
    	if(collageView == null) return;
    	// The first tap creates and shows the picker; later taps toggle its visibility.
    	if(layoutToolsPanel == null){
            ViewGroup panelContainer = (ViewGroup) findViewById(R.id.mViewTools50);
            layoutToolsPanel = new LayoutToolsPanel(this, collageView.getContainer(), panelContainer,new ItemListener() {
				
				@Override
				public void onItemSelected(Object item) {
					int layout = (Integer) item;
					loadCollageLayout(layout);
				}
				
				@Override
				public void onItemChanged(Object item, Object data) {
					
				}
			});
            layoutToolsPanel.show();
        }
        else if(layoutToolsPanel.isShowing()){
        	layoutToolsPanel.hide();
        }
        else{
        	layoutToolsPanel.show();
        }
    }
    
    /**
     * Text, font and colour panels are all created lazily and kept for the rest of the activity.
     */
    TextPanel textToolsPanel = null;
    FontPanel fontToolsPanel = null;
    ColorPanel colorToolsPanel = null;
    BwColorPanel bwColorPanel = null;
    /**
     * When the panel opens it is bound to the selected TextItem so edits go to that item;
     * otherwise it is reset to blank, and its callbacks then add a new text item.
     */
    public void onTapTextTools(View button){
    	onTapScreen(button);
    	// The text panel is built with the first collage, 500 ms after onCreate; there is
    	// nothing to write on before it.
    	if(textToolsPanel == null) return;
        if(textToolsPanel.isShowing()){
        	textToolsPanel.hide();
        }
        else{
        	textToolsPanel.show();
        	if(CurrentSelection.selected instanceof TextItem){
				TextItem item = (TextItem) CurrentSelection.selected;
				textToolsPanel.bindTextItem(item);
			}
			else{
				textToolsPanel.reset();
			}
        	
        }
    }

	LayoutToolsPanel layoutToolsPanel = null;
	EffectPanel effectToolsPanel = null;
    public void onTapEffectTools(View button){
    	onTapScreen(button);
    	// The first tap creates and shows the effect panel; later taps toggle it.
    	if(effectToolsPanel == null){
            ViewGroup panelContainer = (ViewGroup) findViewById(R.id.mViewTools50);
            effectToolsPanel = new EffectPanel(this, panelContainer ,new ItemListener() {
				
				@Override
				public void onItemSelected(Object item) {
					
				}
				
				// A Bitmap in data is applied to the whole canvas as an effect; a null item or any
				// non-Bitmap data clears the effect by passing null.
				@Override
				public void onItemChanged(Object item, Object data) {
					CanvasItem itemC = (CanvasItem) item;
					if(itemC != null && data instanceof Bitmap){
						if(collageView != null){
							collageView.applyEffect((Bitmap) data);
						}
					}
					else{
						if(collageView != null){
							collageView.applyEffect(null);
						}
					}
				}
			});
            effectToolsPanel.show();
        }
        else if(effectToolsPanel.isShowing()){
        	effectToolsPanel.hide();
        }
        else{
        	effectToolsPanel.show();
        }
    }

    BorderToolsPanel borderToolsPanel = null;
    BorderColorPanel borderColorPanel = null;
    BackgroundTools borderPatternPanel = null;
    /**
     * The main border panel sits in the popup container. Its colour and pattern sub-panels go in
     * the shared tools container and receive borderToolsPanel as their parent panel.
     */
    public void onTapBorderTools(View button){
    	onTapScreen(button);
    	if(borderToolsPanel == null){
            ViewGroup panelContainer = (ViewGroup) findViewById(R.id.mViewToolsPopup);
            borderToolsPanel = new BorderToolsPanel(this, panelContainer ,new BorderCallback() {
				
				@Override
				public void onCornerChanged(int corner) {
					if(collageView != null){
						collageView.setCorner(corner);
					}
				}

				@Override
				public void onBorderWidth(int width) {
					if(collageView != null){
						collageView.setBorderWidth(width);
					}
				}

				@Override
				public void onLayoutColorChanged(int color) {
					if(collageView != null){
						collageView.setLayoutColor(color);
					}
				}

				// Creates the colour sub-panel on first click and toggles it afterwards. A
				// selection uses the item's overlay bitmap, and a change uses the Bitmap in data;
				// anything else resets the border colour to null.
				@Override
				public void onColorClick(PanelHolder panel) {
					if(borderColorPanel == null){
			            ViewGroup panelContainer = (ViewGroup) findViewById(R.id.mViewTools50);
			            borderColorPanel = new BorderColorPanel(borderToolsPanel, panelContainer ,new ItemListener() {
							
							@Override
							public void onItemSelected(Object item) {
								CanvasItem itemC = (CanvasItem) item;
								if(itemC != null && itemC.overlay != null){
									if(collageView != null){
										collageView.setBorderColor(itemC.overlay);
									}
								}
								else{
									if(collageView != null){
										collageView.setBorderColor(null);
									}
								}
							}
							
							@Override
							public void onItemChanged(Object item, Object data) {
								CanvasItem itemC = (CanvasItem) item;
								if(itemC != null && data instanceof Bitmap){
									if(collageView != null){
										collageView.setBorderColor((Bitmap) data);
									}
								}
								else{
									if(collageView != null){
										collageView.setBorderColor(null);
									}
								}
							}
						});
			            borderColorPanel.show();
			        }
			        else if(borderColorPanel.isShowing()){
			        	borderColorPanel.hide();
			        }
			        else{
			        	borderColorPanel.show();
			        }
					
				}

				@Override
				public void onPatternClick(PanelHolder panel) {
					if(borderPatternPanel == null){
			            ViewGroup panelContainer = (ViewGroup) findViewById(R.id.mViewTools50);
			            borderPatternPanel = new BackgroundTools(borderToolsPanel, panelContainer ,new ItemListener() {
							
							@Override
							public void onItemSelected(Object item) {
								CanvasItem itemC = (CanvasItem) item;
								if(itemC != null && itemC.bitmap != null){
									if(collageView != null){
										collageView.setBorderPattern(itemC.bitmap);
									}
								}
								else{
									if(collageView != null){
										collageView.setBorderPattern(null);
									}
								}
							}
							
							@Override
							public void onItemChanged(Object item, Object data) {
								
							}
						});
			            borderPatternPanel.show();
			        }
			        else if(borderPatternPanel.isShowing()){
			        	borderPatternPanel.hide();
			        }
			        else{
			        	borderPatternPanel.show();
			        }
				}

				// Each case keeps the parent's width, derives a height, caps it at the parent's
				// height (except in case 1), and centres the canvas vertically with vOffset =
				// (height - newH) / 2. Other ratio values do nothing.
				@Override
				public void onRatioChanged(int ratio) {

					// This is also false when collageView is null, so ratio changes before the
					// first canvas are ignored.
					if(collageView instanceof CollageLayoutView){
						switch (ratio) {
						case 1:
							// Square: for a 1080x1500 parent this gives 1080x1080 at vOffset 210.
							// It resizes only when the canvas is not already square.
							if(collageView.getWidth() != collageView.getHeight()){
								int width = ((ViewGroup)collageView.getParent()).getWidth();
								int height = ((ViewGroup)collageView.getParent()).getHeight();
								int newH = width ;
								int vOffset= (height-newH)/2;
								collageView.setViewBounds(collageView, 0, vOffset, width, newH);
								collageView.setSize(width, newH);
							}
							break;

						case 2:
							int width = ((ViewGroup)collageView.getParent()).getWidth();
							int height = ((ViewGroup)collageView.getParent()).getHeight();
							// For a 1080x1500 parent: newH = 972, vOffset = (1500 - 972) / 2 =
							// 264.
							int newH = (int) (width*0.9);
							if(newH > height){
								newH = height;
							}
							
							int vOffset;
							// Skips the resize when the canvas already has the target size.
							if(collageView.getWidth() != width || collageView.getHeight() != newH){
								
								vOffset= (height-newH)/2;
								collageView.setViewBounds(collageView, 0, vOffset, width, newH);
								collageView.setSize(width, newH);
							}
							break;
						case 3:
							width = ((ViewGroup)collageView.getParent()).getWidth();
							height = ((ViewGroup)collageView.getParent()).getHeight();
							// For a 1080x1500 parent: newH = 1296, vOffset = 102.
							newH = (int) (width*1.2);
							if(newH > height){
								newH = height;
							}
							
							if(collageView.getWidth() != width || collageView.getHeight() != newH){
								
								vOffset= (height-newH)/2;
								collageView.setViewBounds(collageView, 0, vOffset, width, newH);
								collageView.setSize(width, newH);
							}
							
							break;
						case 4:
							width = ((ViewGroup)collageView.getParent()).getWidth();
							height = ((ViewGroup)collageView.getParent()).getHeight();
							// For a 1080x1500 parent: newH = 756, vOffset = 372.
							newH = (int) (width*0.7);
							if(newH > height){
								newH = height;
							}
							
							if(collageView.getWidth() != width || collageView.getHeight() != newH){
								
								vOffset= (height-newH)/2;
								collageView.setViewBounds(collageView, 0, vOffset, width, newH);
								collageView.setSize(width, newH);
							}
							break;
							
						case 5:
							width = ((ViewGroup)collageView.getParent()).getWidth();
							height = ((ViewGroup)collageView.getParent()).getHeight();
							// For a 1080x1500 parent: 1512 exceeds 1500, so newH is capped at 1500
							// and vOffset is 0.
							newH = (int) (width*1.4);
							if(newH > height){
								newH = height;
							}
							
							if(collageView.getWidth() != width || collageView.getHeight() != newH){
								
								vOffset= (height-newH)/2;
								collageView.setViewBounds(collageView, 0, vOffset, width, newH);
								collageView.setSize(width, newH);
							}
							break;
							
						case 6:
							width = ((ViewGroup)collageView.getParent()).getWidth();
							height = ((ViewGroup)collageView.getParent()).getHeight();
							// Fills the parent entirely, so vOffset is always 0 here.
							newH = height;
							
							if(collageView.getWidth() != width || collageView.getHeight() != newH){
								
								vOffset= (height-newH)/2;
								collageView.setViewBounds(collageView, 0, vOffset, width, newH);
								collageView.setSize(width, newH);
							}
							
							break;

						default:
							break;
						}
					}
					
				}
			});
            borderToolsPanel.show();
        }
        else if(borderToolsPanel.isShowing()){
        	borderToolsPanel.hide();
        }
        else{
        	borderToolsPanel.show();
        }
    }

	
    public void onTapAboutApp(View button){
 	   onTapScreen(button);
 	   Intent aboutApp = new Intent(this, AboutActivity.class);
 	   startActivity(aboutApp);
     }
    
	
	/**
	 * slideDirection is set before nextLayout because loadCollageLayout reads it to choose the
	 * slide-out and slide-in animations.
	 */
	public void onTapNextLayout(View button){
		onTapScreen(button);
		slideDirection = 1;
		// The picker is null until the delayed part of onCreate has run, so early taps only reset
		// the screen.
		if(layoutToolsPanel == null) return;
		layoutToolsPanel.nextLayout();
	}

	public void onTapPrevLayout(View button){
		onTapScreen(button);
		slideDirection = 2;
		if(layoutToolsPanel == null) return;
		layoutToolsPanel.prevLayout();
	}

	/**
	 * Common reset before most taps. It hides the open panel, the side menu and the gallery strip,
	 * and deactivates the selected item; each step checks for null first.
	 */
	public void onTapScreen(View button){
		
		if(PanelHolder.openPanel != null &&  PanelHolder.openPanel.isShowing()){
			PanelHolder.openPanel.hide();
		}
		
		if(leftMenu != null){
			leftMenu.hide();
		}
		
		if(galleryPanel != null && galleryPanel.isPanelVisible()){
			galleryPanel.hidePanel();
		}
		
		if(CurrentSelection.selected != null && CurrentSelection.selected.isActive()){
			CurrentSelection.selected.deactivate();
		}
	}

	/**
	 * Looked up from R.id.imgDrag on the first drag start and shared by every drag listener;
	 * onDragMove and onDrop use it, relying on onDragStart having run first.
	 */
	ImageView dragPreview = null;

	/**
	 * Replaces the canvas with one for layoutID. The old view slides out and is removed after 200
	 * ms, the new one is added at the back, photos carry over, and 200 ms and 500 ms later the
	 * slide-in and the stored border, colour, corner and size settings are applied.
	 */
	private void loadCollageLayout(final int layoutID){
		
		Calendar cal = Calendar.getInstance();
		long current = cal.getTimeInMillis();
		long delta = current - lastLayoutTime;

		// Calls within 500 ms of the previous layout change are ignored; only a toast with the
		// layout id is shown. lastLayoutTime is kept apart from the back-press exit timer in
		// onKeyDown.
		if(delta < 500){
			AppUtils.showToast(this, ""+layoutID);
			return;
		}

		// The time is recorded only for accepted calls, so each call in a fast series is measured
		// against the last accepted one.
		lastLayoutTime = Calendar.getInstance().getTimeInMillis();

		final FrameLayout container = (FrameLayout) findViewById(R.id.mLayoutEditor);
		// The old view is kept for copying its photos and size. Its removal is delayed by 200 ms
		// so the slide-out animation can play first.
		final CollageLayoutView oldView = collageView;

		if (oldView != null) {
			if (slideDirection == 1) {
				oldView.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_out_left));

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						container.removeView(oldView);
					}
				}, 200);
			}

			if (slideDirection == 2) {
				oldView.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_out_right));

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						container.removeView(oldView);
					}
				}, 200);
			}
		}

		 // Read now, before any post, and captured by the settings runnable as the default width
		 // and height.
		 final float viewWidth = container.getWidth();
		 final float viewHeight = container.getHeight();
		 
		// Later layouts use the copy constructor with the previous canvas and the new id. The
		// first canvas is a square of the container's width centred vertically; for example, a
		// 1080x1500 container gives top = (1500 - 1080) / 2 = 210.
		if (collageView != null) {
			collageView = new CollageLayoutView(collageView, layoutID);
		} else {
			collageView = new CollageLayoutView(
					getApplicationContext(), layoutID, 0, (viewHeight-viewWidth)/2,
					viewWidth, viewWidth);
		}
		
		// Touching the canvas closes the gallery strip and any open panel except sidePanel.
		collageView.setCanvasListener(new CanvasListener() {
			
			@Override
			public void onCanvasTouched() {
				if(galleryPanel != null){
	        		galleryPanel.hidePanel();
	        	}
				if(PanelHolder.openPanel != null && PanelHolder.openPanel != sidePanel){
	            	PanelHolder.openPanel.hide();
	            }
			}
		});
		
		
		// The canvas reports user requests as action strings, and each if block below handles one
		// of them; unknown strings do nothing.
		collageView.setActionListener(new ActionListener() {
			
			@Override
			public void onAction(String action) {
				// showFilterTools only creates the panel, hidden, so show is called here in both
				// cases.
				if(action.equals("SHOWFILTER")){
					  if(galleryPanel != null && galleryPanel.isPanelVisible()){
		            		galleryPanel.hidePanel();
		            	}
					  if(PanelHolder.openPanel != null && PanelHolder.openPanel != filterPanel){
			            	PanelHolder.openPanel.hide();
			           }
					  if(filterPanel == null){
		        			showFilterTools();
			           }
					   filterPanel.show();
				}
				
				// showTextTools creates the panel if needed; then any other open panel is closed
				// before this one is shown.
				if(action.equals("EDITTEXT")){
					showTextTools();
					if(PanelHolder.openPanel != null && PanelHolder.openPanel != textToolsPanel){
			            PanelHolder.openPanel.hide();
		            }
					textToolsPanel.show();
				}
				
				if(action.equals("EDITFONT")){
					showFontTools();
				}
				
				if(action.equals("EDITCOLOR")){
					showColorTools();
				}

				if(action.equals("EDITBWCOLOR")){
					showBwColorTools();
				}
				
				// showGalleryPanel creates the strip and already shows it; toggleFrame and
				// showPanel then switch its content and make sure it is visible.
				if(action.equals("SHOWFRAMES")){
					if(PanelHolder.openPanel != null){
			            	PanelHolder.openPanel.hide();
		            	}
					 if(galleryPanel == null){
			        			showGalleryPanel();
			           }
					galleryPanel.toggleFrame();
					galleryPanel.showPanel();
				}
				
				if(action.equals("SHOWGALLERY")){
					if(PanelHolder.openPanel != null){
			            	PanelHolder.openPanel.hide();
		            	}
					 if(galleryPanel == null){
			        			showGalleryPanel();
			           }
					galleryPanel.showGallery();
					galleryPanel.showPanel();
				}
				
				// Only a PhotoItem that has a bitmap can be cropped. The bitmap goes to the editor
				// through the static field, and onActivityResult reads it back under request code
				// 3.
				if(action.equals("EDITCROP")){
					if(CurrentSelection.selected instanceof PhotoItem){
			        	PhotoItem pItem = (PhotoItem) CurrentSelection.selected;
			        	if(pItem.getBitmap() != null){
			        		MainEditorActivity.sharedBitmap = pItem.getBitmap();
			        		Intent intent = new Intent(MainCollage11Activity.this,MainEditorActivity.class);
			        		startActivityForResult(intent, 3);
			        	}
			        }
				}
				
				if(action.equals("CAMERA")){
					try {
						// The photo goes to a Camera folder on external storage, created if
						// absent. The file is named from a timestamp passed through
						// AppUtils.replaceChar for '-', '_' and ':'.
						File baseDir = new File(Environment.getExternalStorageDirectory().toString() + "/Camera/");
						baseDir.mkdirs();
						Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
						String current = AppUtils.replaceChar(AppUtils.timestamp(), '-');
						current = AppUtils.replaceChar(current,'_');
						current = AppUtils.replaceChar(current, ':');
						current = current.trim();
						cameraFile = new File(baseDir.toString() + "/"  + current + ".jpg");
						// onActivityResult reads the photo back from cameraFile; if the camera
						// cannot be started, the catch shows a toast.
						captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
				    	startActivityForResult(captureIntent, 0); 
					} catch (Exception e) {
						AppUtils.showToast(MainCollage11Activity.this, "Can't open Camera!");
						
					}
				    
				}
			}
		});
		
		
		// On the very first layout this passes null, and showTextTools sets the real panel right
		// afterwards.
		collageView.setTextPanel(textToolsPanel);
		
		// Index 0 places the canvas first in the container's child order, so later children draw
		// above it.
		container.addView(collageView, 0);

		// Each photo in the old canvas that has a bitmap, together with its filtered bitmap, goes
		// to the first empty PhotoItem in the new canvas. For example, moving 4 photos into a
		// 2-slot layout keeps the first 2 and drops the rest.
		if (oldView != null) {

			for (int i = 0; i < oldView.getChildCount(); i++) {
				View view = oldView.getChildAt(i);
				if(view instanceof PhotoItem){
					PhotoItem photoItem = (PhotoItem) view;
					if(photoItem.getBitmap() != null){
						
					
							for (int j = 0; j < collageView.getChildCount(); j++) {
								View jview = collageView.getChildAt(j);
								if(jview instanceof PhotoItem){
									PhotoItem jPhotoItem = (PhotoItem) jview;
									if(jPhotoItem.getBitmap() == null){
										jPhotoItem.setBitmap(photoItem.getBitmap());
										if(photoItem.getFilteredBitmap() != null){
											jPhotoItem.setFilteredBitmap(photoItem.getFilteredBitmap());
										}
										break;
									}
								}
							}
					}
				}
				
			}
		}
		
		

		// The slide-in starts 200 ms later, the same delay after which the old view is removed.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (slideDirection == 1) {
					collageView.setAnimation(AnimationUtils.loadAnimation(MainCollage11Activity.this,
							R.anim.slide_in_right));
				}
	
				if (slideDirection == 2) {
					collageView.setAnimation(AnimationUtils.loadAnimation(MainCollage11Activity.this,
							R.anim.slide_in_left));
				}
			}
		}, 200);
		
		
		// 500 ms later, applies the border width, layout colour and corner from the "configs"
		// preferences. The size comes from the old canvas when there is one, so a ratio picked
		// earlier survives layout changes; otherwise it comes from preferences. Exceptions are
		// ignored.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The defaults are 15 dp for the corner and 5 dp for the border; at x = 2 that
					// is 30 px and 10 px.
					int defaultConner = (int) (15*MainCollage11Activity.x);
					int defaultBorder = (int) (5 * MainCollage11Activity.x);
					// Width and height both default to the container width, giving a square canvas
					// when nothing is stored.
					int defaultWidth = (int) viewWidth;
					int defaultHeight = (int) viewWidth;
					
					SharedPreferences pref = MainCollage11Activity.this.getSharedPreferences("configs", MODE_PRIVATE);
					int layoutBackground = pref.getInt("LAYOUTCOLOR", Color.WHITE);
					int layoutConner = pref.getInt("LAYOUTCONNER", defaultConner );
					int layoutBorderWidth = pref.getInt("LAYOUTBWIDTH", defaultBorder);
					
					int layoutWidth = 0;
					int layoutHeight = 0;
					
					if(oldView != null){
						layoutWidth = oldView.getWidth();
						layoutHeight = oldView.getHeight();
					}
					else{
						layoutWidth = pref.getInt("LAYOUTWIDTH", defaultWidth);
						layoutHeight = pref.getInt("LAYOUTHEIGHT", defaultHeight);
					}
				
					collageView.setBorderLayout(layoutBorderWidth,layoutWidth,layoutHeight );
					collageView.setLayoutColor(layoutBackground);
					collageView.setCorner(layoutConner);
				} catch (Exception e) {
					
				}
				
				
			}
		},500);
		
		
		if(galleryPanel != null && galleryPanel.isPanelVisible()){
    		galleryPanel.hidePanel();
    	}
		if(CurrentSelection.selected != null && CurrentSelection.selected.isActive()){
			CurrentSelection.selected.deactivate();
		}
	}

	/**
	 * Target file for the latest camera capture, set by the CAMERA action and read in
	 * onActivityResult.
	 */
	File cameraFile = null;
	
	/**
	 * Each back press undoes one step: it closes the open panel, else the gallery strip, else the
	 * active selection. Only when none of these apply does it go on to the press-twice-to-exit
	 * check.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				
				 if(PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()){
		            	PanelHolder.openPanel.hide();
		         }
				 else if(galleryPanel != null && galleryPanel.isPanelVisible()){
		            	galleryPanel.hidePanel();
		            }
				else if(CurrentSelection.selected != null && CurrentSelection.selected.isActive()){
					CurrentSelection.selected.deactivate();
				}
				else{
					Calendar calendar = Calendar.getInstance();
					long now = calendar.getTimeInMillis();
					long elapsed = now - lastActionTime;
					// For example, a second press 1500 ms after the toast releases the canvas and
					// finishes the activity, while a press at 2500 ms shows the toast again and
					// restarts the timer.
					if(elapsed < 2000){
						collageView.release();
						finish();
					}
					else{
						Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
						lastActionTime = Calendar.getInstance().getTimeInMillis();
					}
					// True is returned only on this branch. The branches that close a panel, the
					// strip or the selection break out and return false, so those events are left
					// unconsumed.
					return true;
				}
				break;

			default:
               
				break;
			}

		}
		return false;
	}

	
	FilterPanel filterPanel;
	/**
	 * Closes any open panel, creates the strip on first call with all of its asset and gallery
	 * listeners, and then shows it on every call.
	 */
	private void showGalleryPanel(){
		 if(PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()){
         	PanelHolder.openPanel.hide();
         }
        if(galleryPanel == null){
        	FrameLayout parentView = (FrameLayout) findViewById(R.id.mainDemo);
        	// The strip is 160 dp tall and sits at the bottom of mainDemo; for a parent 1920 px
        	// high at x = 3 its top is 1920 - 480 = 1440.
        	galleryPanel = new ToolPanel(parentView,0,parentView.getHeight()-(160*x),parentView.getWidth(),160*x);
     
            
        		// Tapping a sticker drops it at the canvas centre, raised by 65 dp; entries with
        		// no bitmap are skipped.
        		galleryPanel.showStickerAsset(new ItemListener() {
					
					@Override
					public void onItemSelected(Object item) {
						CanvasItem picStick = (CanvasItem) item;
						if(picStick.bitmap != null){
							collageView.dropItem(picStick, collageView.getWidth()/2, collageView.getHeight()/2-65*x);
						}
						
					}
					
					@Override
					public void onItemChanged(Object item, Object data) {
						
					}
				});
        		
        		galleryPanel.showStickerImage(new GalleryListener() {
					
					@Override
					public void onImageSelected(String imagePath) {
						
						
					}
					
					@Override
					public void onDragStart(Bitmap bm) {
						
						if(dragPreview == null){
			            	dragPreview = (ImageView) findViewById(R.id.imgDrag);
			            }
						dragPreview.bringToFront();
						dragPreview.setImageBitmap(bm);
					}

					@Override
					public void onDragMove(Bitmap bm, MotionEvent event) {
						if(event != null){
		            		// These locals hide the static x, so the scale factor is written as
		            		// MainCollage11Activity.x in the bounds call.
		            		float x = event.getRawX();
				            float y = event.getRawY();
				            dragPreview.setVisibility(View.VISIBLE);
				            // The preview is a 128 dp square, shifted 65 dp left and up from the
				            // finger and also raised by dragOffsetY. At x = 2 with dragOffsetY 90
				            // and the finger at (500, 1200), it is 256 px wide with its top-left
				            // corner at (370, 980).
				            setViewBounds(dragPreview, x-65*MainCollage11Activity.x, y-dragOffsetY-65*MainCollage11Activity.x, 128*MainCollage11Activity.x, 128*MainCollage11Activity.x);
		            	}
						
					}

					@Override
					public void onDrop(Object object, MotionEvent ev) {
						if(object instanceof CanvasItem){
							CanvasItem picStick = (CanvasItem) object;
							float x = ev.getRawX();
				            float y = ev.getRawY();
				            dragPreview.setVisibility(View.GONE);
				            
				            // The drop counts only if the raised point is above the strip's top
				            // edge. Releasing over the strip just hides the preview and adds
				            // nothing.
				            if(y-dragOffsetY < galleryPanel.getY() ){
				            	// The drop y is the raw touch y minus dragOffsetY and the canvas's
				            	// top offset, which turns it into the canvas's own vertical
				            	// position.
				            	collageView.dropItem(picStick, x, y - dragOffsetY - collageView.getTop());
				            }
						}
						
						
					}

					@Override
					public void onGalleryReset(String path) {
						galleryPanel.resetGalleryIcon();
					}
				});
        		
        		
        		
        		
        		// Handles photos from the device gallery, which arrive as file paths on tap and as
        		// Bitmaps when dragged.
        		galleryPanel.showGalleryImage(new GalleryListener() {
					
					@Override
					public void onImageSelected(String imagePath) {
						// A selected photo slot or background gets the new picture. With no
						// suitable selection, the picture is added as a new item at the canvas
						// centre, raised by 65 dp.
						if(CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem){
							Bitmap photoBitmap = AppUtils.loadBitmap(imagePath);
							((PhotoItem) CurrentSelection.selected).setBitmap(photoBitmap);
						}
						else if(CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem){
							Bitmap photoBitmap = AppUtils.loadBitmap(imagePath);
							((BackgroundItem) CurrentSelection.selected).setBitmap(photoBitmap);
						}
						else{
							Bitmap photoBitmap = AppUtils.loadBitmap(imagePath);
							collageView.addBitmap(photoBitmap, collageView.getWidth()/2, collageView.getHeight()/2-65*x);
						}
					}
					
					@Override
					public void onDragStart(Bitmap bm) {
						
						if(dragPreview == null){
			            	dragPreview = (ImageView) findViewById(R.id.imgDrag);
			            }
						dragPreview.bringToFront();
						dragPreview.setImageBitmap(bm);
					}

					@Override
					public void onDragMove(Bitmap bm, MotionEvent event) {
						if(event != null){
		            		float x = event.getRawX();
				            float y = event.getRawY();
				            dragPreview.setVisibility(View.VISIBLE);
				            setViewBounds(dragPreview, x-65*MainCollage11Activity.x, y-dragOffsetY-65*MainCollage11Activity.x, 128*MainCollage11Activity.x, 128*MainCollage11Activity.x);
		            	}
						
					}

					@Override
					public void onDrop(Object object, MotionEvent ev) {
						
						// Gallery drags deliver a Bitmap, unlike the asset drags, which deliver
						// CanvasItem objects; other types are ignored.
						if(object instanceof Bitmap){
							Bitmap bitmap = (Bitmap) object;
							float x = ev.getRawX();
				            float y = ev.getRawY();
				            dragPreview.setVisibility(View.GONE);
				            
				            if(y-dragOffsetY < galleryPanel.getY() ){
				            	collageView.dropBitmap(bitmap, x, y - dragOffsetY - collageView.getTop());
				            }
						}
						
						
					}
					
					@Override
					public void onGalleryReset(String path) {
						galleryPanel.resetGalleryIcon();
					}
				});
        		
        		// With a background selected, the mask becomes one of its layers, passing the
        		// mask's id, a null second layer and its bitmap. Otherwise the mask is added to
        		// the canvas near its centre.
        		galleryPanel.showMaskAsset(new ItemListener() {
					
					@Override
					public void onItemSelected(Object item) {
						CanvasItem mask = (CanvasItem) item;
						if(mask.bitmap != null){
							if(CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem){
								((BackgroundItem) CurrentSelection.selected).setLayers(mask.id,null,mask.bitmap);
							}
							else{
								collageView.addMask(mask, collageView.getWidth()/2, collageView.getHeight()/2-65*x);
							}
						}
						
					}
					
					@Override
					public void onItemChanged(Object item, Object data) {
						
					}
				});
        		
        		galleryPanel.showMaskImage(new GalleryListener() {
					
					@Override
					public void onImageSelected(String imagePath) {
						
						
					}
					
					@Override
					public void onDragStart(Bitmap bm) {
						
						if(dragPreview == null){
			            	dragPreview = (ImageView) findViewById(R.id.imgDrag);
			            }
						dragPreview.bringToFront();
						dragPreview.setImageBitmap(bm);
					}
					
					@Override
					public void onDragMove(Bitmap bitmap, MotionEvent ev) {
						if(ev != null){
		            		float x = ev.getRawX();
				            float y = ev.getRawY();
				            dragPreview.setVisibility(View.VISIBLE);
				            setViewBounds(dragPreview, x-65*MainCollage11Activity.x, y-dragOffsetY-65*MainCollage11Activity.x, 128*MainCollage11Activity.x, 128*MainCollage11Activity.x);
		            	}
						
					}
					

					@Override
					public void onDrop(Object object, MotionEvent ev) {
						
						// Mask drags deliver a CanvasItem, which is dropped at the converted
						// finger position.
						if(object instanceof CanvasItem){
							CanvasItem mask = (CanvasItem) object;
							float x = ev.getRawX();
				            float y = ev.getRawY();
				            dragPreview.setVisibility(View.GONE);
				            
				            if(y-dragOffsetY < galleryPanel.getY() ){
				            	collageView.dropMaskItem(mask, x, y - dragOffsetY - collageView.getTop());
				            }
						}
						
						
					}
					
					

					@Override
					public void onGalleryReset(String path) {
						galleryPanel.resetGalleryIcon();
					}
				});
        		
        		// With a background selected, the frame bitmap and overlay become its layers;
        		// otherwise the frame is dropped near the canvas centre. Entries with no bitmap
        		// are ignored.
        		galleryPanel.showFrameAsset(new ItemListener() {
					
					@Override
					public void onItemSelected(Object item) {
						CanvasItem frame = (CanvasItem) item;
						if(frame.bitmap != null){
							if(CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem){
								((BackgroundItem) CurrentSelection.selected).setLayers(frame.id,frame.bitmap,frame.overlay);
							}
							else{
								collageView.dropFrameItem(frame, collageView.getWidth()/2, collageView.getHeight()/2-65*x);
							}
						}
						
					}
					
					@Override
					public void onItemChanged(Object item, Object data) {

					}
				});
        		
        		galleryPanel.showFrameImage(new GalleryListener() {
					
					@Override
					public void onImageSelected(String imagePath) {

					}
					
					@Override
					public void onDragStart(Bitmap bm) {
						
						if(dragPreview == null){
			            	dragPreview = (ImageView) findViewById(R.id.imgDrag);
			            }
						dragPreview.bringToFront();
						dragPreview.setImageBitmap(bm);
					}


					@Override
					public void onDrop(Object object, MotionEvent ev) {
						if(object instanceof CanvasItem){
							CanvasItem frame = (CanvasItem) object;
							float x = ev.getRawX();
				            float y = ev.getRawY();
				            dragPreview.setVisibility(View.GONE);
				            
				            if(y-dragOffsetY < galleryPanel.getY() ){
				            	collageView.dropFrameItem(frame, x, y - dragOffsetY - collageView.getTop());
				            }
						}
						
					}
					

					@Override
					public void onDragMove(Bitmap bm, MotionEvent ev) {
						
						if(ev != null){
		            		float x = ev.getRawX();
				            float y = ev.getRawY();
				            dragPreview.setVisibility(View.VISIBLE);
				            setViewBounds(dragPreview, x-65*MainCollage11Activity.x, y-dragOffsetY-65*MainCollage11Activity.x, 128*MainCollage11Activity.x, 128*MainCollage11Activity.x);
				            // Only frame drags also report the moving finger position to the
				            // canvas, raised by dragOffsetY, during the drag.
				            collageView.moveDrag(x, y - dragOffsetY);
		            	}
						
						
					}

					@Override
					public void onGalleryReset(String path) {
						galleryPanel.resetGalleryIcon();
					}
				});
        		
        		
        }

		// Runs on every call, including the first one right after creation.
		galleryPanel.showPanel();
	}
	
	/**
	 * Adds a text item 50 dp from the left, 260 dp above the canvas bottom, 100 dp narrower than
	 * the canvas and 100 dp tall. For a 1080x1080 canvas at x = 2 that is left 100, top 560, width
	 * 880, height 200.
	 */
	private void addTextItem(String text,String fontName,int textColor,int shadowColor,int textSize){
		TextItem item = new TextItem(this, text, 50*x, collageView.getHeight()-260*x, collageView.getWidth()-100*x, 100*x);
    	collageView.addItem(item);
    	
    	if(fontName != ""){
    		Typeface face = Typeface.createFromAsset(getAssets(),fontName);
        	item.setFont(face, fontName);
    	}
    	if(fontName != ""){
    		Typeface face = Typeface.createFromAsset(getAssets(),fontName);
        	item.setFont(face, fontName);
    	}
    	
    	// Shadow, size and colour are set before refresh, so the first drawing already shows them.
    	item.setShadowColor(shadowColor);
    	item.setTextSize(textSize);
    	item.setTextColor(textColor);
    	item.refresh();
    	// Binding the new item to the text panel makes the panel's next edits apply to it.
    	if(textToolsPanel != null){
        	textToolsPanel.bindTextItem(item);
        }
	}
	
	/**
	 * Creates the text panel once. The show, reset and hide sequence leaves it hidden and cleared,
	 * and it is also attached to the current canvas. Each callback edits the selected TextItem, or
	 * adds a new item that carries just the changed value with white text, black shadow and size
	 * 1.
	 */
	private void showTextTools(){
		if(textToolsPanel == null){
		    	 ViewGroup panelContainer = (ViewGroup) findViewById(R.id.mViewTools50);
	        	textToolsPanel = new TextPanel(this, panelContainer ,new ToolListener(){

					@Override
					public void onTextChanged(String text) {
						if(CurrentSelection.selected instanceof TextItem){
							TextItem item = (TextItem) CurrentSelection.selected;
							item.setText(text);
						}
						else{
							// With no text item selected, typing creates a new item holding the
							// typed text.
							addTextItem(text, "", Color.WHITE, Color.BLACK, 1);
						}
					}

					@Override
					public void onFontChanged(String fontName) {
						if(CurrentSelection.selected instanceof TextItem){
							TextItem item = (TextItem) CurrentSelection.selected;
							Typeface face = Typeface.createFromAsset(getAssets(),fontName);
							item.setFont(face, fontName);
						}
						else{
							// With no text item selected, choosing a font creates a placeholder
							// item that uses it.
							addTextItem("FreArt", fontName, Color.WHITE, Color.BLACK, 1);
						}
					}

					@Override
					public void onColorChanged(int color) {
						if(CurrentSelection.selected instanceof TextItem){
							TextItem item = (TextItem) CurrentSelection.selected;
							item.setTextColor(color);
						}
						else{
							addTextItem("FreArt", "", color, Color.BLACK, 1);
						}
						
					}

					@Override
					public void onSizeChanged(int size) {
						if(CurrentSelection.selected instanceof TextItem){
							TextItem item = (TextItem) CurrentSelection.selected;
							item.setTextSize(size);
						}
						else{
							addTextItem("FreArt", "", Color.WHITE, Color.BLACK, size);
						}
					}

					@Override
					public void onShadowColorChanged(int color) {
						if(CurrentSelection.selected instanceof TextItem){
							TextItem item = (TextItem) CurrentSelection.selected;
							item.setShadowColor(color);
						}
						else{
							addTextItem("FreArt", "", Color.WHITE, color, 1);
						}
					}
					
				});	
			textToolsPanel.show();
			collageView.setTextPanel(textToolsPanel);
			textToolsPanel.reset();
			textToolsPanel.hide();
		}
	}
	
	private void showFontTools(){
		if(fontToolsPanel == null){
			// The font strip gets its own 50 dp container at the bottom of mainDemo, added once.
			// Each later call reuses the panel and just shows it again.
			FrameLayout parentView = (FrameLayout) findViewById(R.id.mainDemo);
			RelativeLayout panelContainer = new RelativeLayout(this);
			parentView.addView(panelContainer);
			setViewBounds(panelContainer,0,parentView.getHeight()-(50*x),parentView.getWidth(),50*x);
			fontToolsPanel = new FontPanel(this, panelContainer,new ToolListener() {
				
				@Override
				public void onTextChanged(String text) {
					
				}
				
				@Override
				public void onFontChanged(String fontName) {
					// Applies the font to the selected text item, or adds a placeholder item in
					// that font when no text item is selected.
					if(CurrentSelection.selected instanceof TextItem){
						TextItem item = (TextItem) CurrentSelection.selected;
						Typeface face = Typeface.createFromAsset(getAssets(),fontName);
						item.setFont(face, fontName);
					}
					else{
						addTextItem("FreArt", fontName, Color.WHITE, Color.BLACK, 1);
					}
					
				}
				
				@Override
				public void onColorChanged(int color) {

				}
				
				@Override
				public void onSizeChanged(int size) {
					
				}

				@Override
				public void onShadowColorChanged(int color) {
					
				}
			});
		}
		
		fontToolsPanel.show();
	}
	
	private void showColorTools(){
		// Unlike the text panel, this colour strip changes only a selected TextItem and never
		// creates a new item.
		if(colorToolsPanel == null){
			FrameLayout parentView = (FrameLayout) findViewById(R.id.mainDemo);
			RelativeLayout panelContainer = new RelativeLayout(this);
			parentView.addView(panelContainer);
			setViewBounds(panelContainer,0,parentView.getHeight()-(50*x),parentView.getWidth(),50*x);
			colorToolsPanel = new ColorPanel(this, panelContainer,new ToolListener() {
				
				@Override
				public void onTextChanged(String text) {
					
				}
				
				@Override
				public void onFontChanged(String fontName) {
					
				}
				
				@Override
				public void onColorChanged(int color) {
					if(CurrentSelection.selected instanceof TextItem){
						TextItem item = (TextItem) CurrentSelection.selected;
						item.setTextColor(color);
					}
					
				}
				
				@Override
				public void onSizeChanged(int size) {
					
				}

				@Override
				public void onShadowColorChanged(int color) {
					
					
				}
			});
		}
		
		colorToolsPanel.show();
	}

	private void showBwColorTools(){
		// A strip that changes the colour, size and shadow colour of a selected TextItem only;
		// with no text item selected, its callbacks do nothing.
		if(bwColorPanel == null){
			FrameLayout parentView = (FrameLayout) findViewById(R.id.mainDemo);
			RelativeLayout panelContainer = new RelativeLayout(this);
			parentView.addView(panelContainer);
			setViewBounds(panelContainer,0,parentView.getHeight()-(50*x),parentView.getWidth(),50*x);
			bwColorPanel = new BwColorPanel(this, panelContainer,new ToolListener() {
				
				@Override
				public void onTextChanged(String text) {
					
				}
				
				@Override
				public void onFontChanged(String fontName) {
					
				}
				
				@Override
				public void onColorChanged(int color) {
					if(CurrentSelection.selected instanceof TextItem){
						TextItem item = (TextItem) CurrentSelection.selected;
						item.setTextColor(color);
					}
					
				}
				
				@Override
				public void onSizeChanged(int size) {
					if(CurrentSelection.selected instanceof TextItem){
						TextItem item = (TextItem) CurrentSelection.selected;
						item.setTextSize(size);
					}
					
				}

				@Override
				public void onShadowColorChanged(int color) {
					if(CurrentSelection.selected instanceof TextItem){
						TextItem item = (TextItem) CurrentSelection.selected;
						item.setShadowColor(color);
					}
					
					
				}
			});
		}
		
		bwColorPanel.show();
	}
	
	/**
	 * Creates the filter strip once, 120 dp tall at the bottom of mainDemo, and leaves it hidden;
	 * the SHOWFILTER action then shows it.
	 */
	private void showFilterTools(){
		if(filterPanel == null){
			FrameLayout parentView = (FrameLayout) findViewById(R.id.mainDemo);
			RelativeLayout panelContainer = new RelativeLayout(this);
			parentView.addView(panelContainer);
			setViewBounds(panelContainer,0,parentView.getHeight()-(120*x),parentView.getWidth(),120*x);
			filterPanel = new FilterPanel(this, panelContainer,new ItemListener() {
				
				@Override
				public void onItemSelected(Object fobj) {
					// A Bitmap is treated as a layer to blend with the selected item's own bitmap.
					// Any other value is cast to an Integer filter id for applyFilter. Either way
					// the result is stored as the item's filtered bitmap, alongside the original.
					if(fobj instanceof Bitmap){
						Bitmap photoBitmap;
						Bitmap filteredBitmap;
						Bitmap backgroundBitmap = (Bitmap) fobj;
						if(CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem){
							
							BackgroundItem backgroundItem = (BackgroundItem) CurrentSelection.selected;
							photoBitmap = backgroundItem.getBitmap();
							filteredBitmap = filterPanel.blend(photoBitmap, backgroundBitmap);
							backgroundItem.setFilteredBitmap(filteredBitmap);
						}
						if(CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem){
							
							PhotoItem photoItem = (PhotoItem) CurrentSelection.selected;
							photoBitmap = photoItem.getBitmap();
							filteredBitmap = filterPanel.blend(photoBitmap, backgroundBitmap);
							photoItem.setFilteredBitmap(filteredBitmap);
						}
					}
					else{
						if(CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem){
							BackgroundItem backgroundItem = (BackgroundItem) CurrentSelection.selected;
							Bitmap photoBitmap = backgroundItem.getBitmap();
							int filterType = (Integer) fobj;
							
							Bitmap filteredBitmap = filterPanel.applyFilter(filterType, photoBitmap);
							backgroundItem.setFilteredBitmap(filteredBitmap);
						}
						if(CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem){
							PhotoItem photoItem = (PhotoItem) CurrentSelection.selected;
							Bitmap photoBitmap = photoItem.getBitmap();
							int filterType = (Integer) fobj;
							
							Bitmap filteredBitmap = filterPanel.applyFilter(filterType, photoBitmap);
							photoItem.setFilteredBitmap(filteredBitmap);
						}
					}
					
				}

				@Override
				public void onItemChanged(Object item, Object data) {
					
				}
			});
		}
		
	}
	
    /**
     * Positions a view with FrameLayout params, using the margins as its x and y; all four floats
     * are truncated, so 12.7 becomes 12.
     */
    public void setViewBounds(View view,float x,float y,float w,float h){
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) w, (int) h);
    	layoutParams.leftMargin = (int) x;
    	layoutParams.topMargin = (int) y;

    	view.setLayoutParams(layoutParams);
    }

	
	/**
	 * Same export as openShareScreen, but it ends by starting ShareIntentTask with "gmail" instead
	 * of opening the share screen.
	 */
	public void onTapSendEmail(final View share){
    	if(PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()){
        	PanelHolder.openPanel.hide();
        }
        if(galleryPanel != null && galleryPanel.isPanelVisible()){
        	galleryPanel.hidePanel();
        }
        if(CurrentSelection.selected != null && CurrentSelection.selected.isActive()){
			CurrentSelection.selected.deactivate();
		}
        try {
			final CollageLayoutView layout = collageView;
			final LoadingDialog dialog = new LoadingDialog(this,"Proccessing ...");
			dialog.show();
 			// The capture waits 3000 ms, after panels are hidden and the selection is deactivated,
 			// so the canvas has redrawn without them.
 			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try { 
						
						AnalyticsTracker instance = AnalyticsTracker.instance;
						if(instance != null){
							instance.startTracking();
						}
						
						// The canvas's drawing cache provides the bitmap; it is destroyed after
						// writing, or in the catch when anything fails.
						layout.setDrawingCacheEnabled(true);
						layout.buildDrawingCache();
						Bitmap bmlayout = layout.getDrawingCache();
						
						String baseDir = Environment.getExternalStorageDirectory().toString();
						File dir = new File(baseDir + "/" + getString(R.string.saveSdcard) + "/");
						if(!dir.exists()) dir.mkdirs();
						// The fixed name means every share export overwrites the same file.
						// AppUtils.savedPath is set here because ShareIntentTask reads it.
						String filename =  "layout" + ".jpg";
						AppUtils.savedPath =  baseDir + "/" + getString(R.string.saveSdcard) + "/" + filename;
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						// Compressed at JPEG quality 100 into memory, then written to the file in
						// one go; the finally block closes the stream even if the write fails.
						bmlayout.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
						bytes.close();
						File f = new File(dir,filename);
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(bytes.toByteArray());
						} finally {
							fos.close();
						}
						
							// Scanning registers the file with the media store so it becomes
							// visible to other apps.
							MediaScannerConnection.scanFile(MainCollage11Activity.this,new String[] {
									baseDir + "/" + getString(R.string.saveSdcard) + "/"
											+ filename }, new String[] {
									"image/*" }, null);
						
						layout.destroyDrawingCache();
						dialog.dismiss();
						
						// Started only after savedPath is set and the file is written, since the
						// task attaches that path.
						new ShareIntentTask().execute(new String[]{"gmail"});
						
						
						if(instance != null){
							instance.stopTracking();
						}
						
						if(adLoaded){
		            		  interstitialAd.show();
		            	}
					} catch (Exception e) {
						if (layout != null) layout.destroyDrawingCache();
						dialog.dismiss();
						AppUtils.showToast(MainCollage11Activity.this, "Image can't share, Please try later");
						
					}
					
				}
			}, 3000);	
        } catch (Exception e) {
			
		}
        
        // Runs straight away, before the delayed export; leftMenu must already exist.
        leftMenu.hide();
    }

	
	
	/**
	 * Same export as onTapSendEmail, but it shares with "facebook".
	 */
	public void onTapShareFB(final View share){
    	if(PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()){
        	PanelHolder.openPanel.hide();
        }
        if(galleryPanel != null && galleryPanel.isPanelVisible()){
        	galleryPanel.hidePanel();
        }
        if(CurrentSelection.selected != null && CurrentSelection.selected.isActive()){
			CurrentSelection.selected.deactivate();
		}
        try {
			final CollageLayoutView layout = collageView;
			final LoadingDialog dialog = new LoadingDialog(this,"Proccessing ...");
			dialog.show();
 			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try { 
						
						AnalyticsTracker instance = AnalyticsTracker.instance;
						if(instance != null){
							instance.startTracking();
						}
						
						layout.setDrawingCacheEnabled(true);
						layout.buildDrawingCache();
						Bitmap bmlayout = layout.getDrawingCache();
						
						String baseDir = Environment.getExternalStorageDirectory().toString();
						File dir = new File(baseDir + "/" + getString(R.string.saveSdcard) + "/");
						if(!dir.exists()) dir.mkdirs();
						String filename =  "layout" + ".jpg";
						AppUtils.savedPath =  baseDir + "/" + getString(R.string.saveSdcard) + "/" + filename;
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmlayout.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
						bytes.close();
						File f = new File(dir,filename);
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(bytes.toByteArray());
						} finally {
							fos.close();
						}
						
							MediaScannerConnection.scanFile(MainCollage11Activity.this,new String[] {
									baseDir + "/" + getString(R.string.saveSdcard) + "/"
											+ filename }, new String[] {
									"image/*" }, null);
						
						layout.destroyDrawingCache();
						dialog.dismiss();
						
						new ShareIntentTask().execute(new String[]{"facebook"});
						
						
						if(instance != null){
							instance.stopTracking();
						}
						
						if(adLoaded){
		            		  interstitialAd.show();
		            	}
					} catch (Exception e) {
						if (layout != null) layout.destroyDrawingCache();
						dialog.dismiss();
						AppUtils.showToast(MainCollage11Activity.this, "Image can't share, Please try later");
						
					}
					
				}
			}, 3000);	
        } catch (Exception e) {
			
		}
        
        leftMenu.hide();
    }
	
	/**
	 * Writes the same fixed layout.jpg as the share exports, then opens ShareActivity instead of a
	 * chooser.
	 */
	public void openShareScreen(final View share){
    	if(PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()){
        	PanelHolder.openPanel.hide();
        }
        if(galleryPanel != null && galleryPanel.isPanelVisible()){
        	galleryPanel.hidePanel();
        }
        if(CurrentSelection.selected != null && CurrentSelection.selected.isActive()){
			CurrentSelection.selected.deactivate();
		}
        try {
			final CollageLayoutView layout = collageView;
			final LoadingDialog dialog = new LoadingDialog(this,"Proccessing ...");
			dialog.show();
 			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try { 
						
						AnalyticsTracker instance = AnalyticsTracker.instance;
						if(instance != null){
							instance.startTracking();
						}
						
						layout.setDrawingCacheEnabled(true);
						layout.buildDrawingCache();
						Bitmap bmlayout = layout.getDrawingCache();
						
						String baseDir = Environment.getExternalStorageDirectory().toString();
						File dir = new File(baseDir + "/" + getString(R.string.saveSdcard) + "/");
						if(!dir.exists()) dir.mkdirs();
						String filename =  "layout" + ".jpg";
						AppUtils.savedPath =  baseDir + "/" + getString(R.string.saveSdcard) + "/" + filename;
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmlayout.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
						bytes.close();
						File f = new File(dir,filename);
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(bytes.toByteArray());
						} finally {
							fos.close();
						}
						
							MediaScannerConnection.scanFile(MainCollage11Activity.this,new String[] {
									baseDir + "/" + getString(R.string.saveSdcard) + "/"
											+ filename }, new String[] {
									"image/*" }, null);
						
						layout.destroyDrawingCache();
						dialog.dismiss();
						
						Intent shareScreen = new Intent(MainCollage11Activity.this,ShareActivity.class);
						startActivity(shareScreen);
						
						if(instance != null){
							instance.stopTracking();
						}
						
						if(adLoaded){
		            		  interstitialAd.show();
		            	}
					} catch (Exception e) {
						if (layout != null) layout.destroyDrawingCache();
						dialog.dismiss();
						AppUtils.showToast(MainCollage11Activity.this, "Image can't share, Please try later");
						
					}
					
				}
			}, 3000);	
        } catch (Exception e) {
			
		}
        
        leftMenu.hide();
    }
	
	
	 /**
	  * Opens this app's store page; if nothing can handle the link, the exception is caught and
	  * only the menu is hidden.
	  */
	 public void onTapLikeApp(View button){
  	   try{
  	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
  	   startActivity(intent);
  	   }catch (ActivityNotFoundException notFound){

  	   }
  	  leftMenu.hide();
     }
	
	
	
	/**
	 * Created and dismissed by ShareIntentTask.
	 */
	LoadingDialog progressDialog;
	/**
	 * Finds every activity that accepts an image/jpeg ACTION_SEND and keeps those whose package or
	 * class name, lowercased, contains appName. For example, "gmail" matches a package whose name
	 * contains "gmail". Each kept intent carries the image file and the store link, and it is
	 * pinned to that activity's package.
	 */
	private void shareImageToApp(String appName, String imagePath,String appStoreUrl) {
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent sharingIntent = new Intent(
				android.content.Intent.ACTION_SEND);
			
			sharingIntent.setType("image/jpeg");
	
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(sharingIntent, 0);
			// When no activity accepts the intent at all, nothing is launched and shareStarted is
			// left as it was.
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShareIntent = new Intent(
							Intent.ACTION_SEND);
					targetedShareIntent.setType("image/jpeg");
					if (info.activityInfo.packageName.toLowerCase().contains(
						appName)
						|| info.activityInfo.name.toLowerCase().contains(
							appName)) {
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
							appStoreUrl);
						targetedShareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(imagePath)));
						targetedShareIntent
							.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShareIntent);
					}
				}
				// The first match becomes the chooser's main intent and the rest are added as
				// initial intents. With no match, remove(0) throws, and the catch sets
				// shareStarted to false.
				Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
				shareStarted = true;
			}
		} catch (Exception e) {
			
			shareStarted = false;
		}
	}
	
	
	 /**
	  * Saves the canvas to the save directory without sharing. The ad appears at 2000 ms and the
	  * capture runs at 4000 ms, both counted from the tap.
	  */
	 public void onTapSaveSDCard(View button){
	    	if(PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()){
	        	PanelHolder.openPanel.hide();
	        }
	        if(galleryPanel != null && galleryPanel.isPanelVisible()){
	        	galleryPanel.hidePanel();
	        }
	        if(CurrentSelection.selected != null && CurrentSelection.selected.isActive()){
				CurrentSelection.selected.deactivate();
			}
	        leftMenu.hide();
	        
	  		 try { 
					final CollageLayoutView layout = collageView;
					final LoadingDialog dialog = new LoadingDialog(this,"Exporting to Gallery ...");
					dialog.show();
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(adLoaded){
								interstitialAd.show();
							}
						}
					}, 2000);
					
	 			new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try { 
							AnalyticsTracker instance = AnalyticsTracker.instance;
							if(instance != null){
								instance.startTracking();
							}
							layout.setDrawingCacheEnabled(true);
							layout.buildDrawingCache();
							Bitmap bmlayout = layout.getDrawingCache();
							
							// The timestamp in the name gives each save its own file, unlike the
							// fixed layout.jpg used for sharing.
							String current = AppUtils.timestamp();
							String filename =  "layout" + current;
							filename = AppUtils.replaceChar(filename, '-');
							filename = AppUtils.replaceChar(filename,'_');
							filename = AppUtils.replaceChar(filename, ':');
							filename = filename.trim();
							
							filename = filename + ".jpg";
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							bmlayout.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
							bytes.close();
							
							File f = new File(AppUtils.getSaveDirectory(), filename);
							f.createNewFile();
							FileOutputStream fos = new FileOutputStream(f);
							try {
								fos.write(bytes.toByteArray());
							} finally {
								fos.close();
							}
							// Makes the saved file visible to gallery apps through the media
							// store.
							MediaScannerConnection.scanFile(MainCollage11Activity.this,new String[] {
									AppUtils.getSaveDirectory() + f.getName() }, new String[] {
									"image/*" }, null);
								
								
							layout.destroyDrawingCache();
							dialog.dismiss();
							
							
							if(instance != null){
								instance.stopTracking();
							}
							
							// The toast names the standard pictures directory constant.
							AppUtils.showToast(MainCollage11Activity.this, "Photo saved to phone storage or SD card ("+Environment.DIRECTORY_PICTURES+")");
						} catch (Exception e) {
							if (layout != null) layout.destroyDrawingCache();
							dialog.dismiss();
							AppUtils.showToast(MainCollage11Activity.this, "Image can't save, Please try later");
						}
					}
				}, 4000);	
					
	 		} 
	 		catch (Exception e) 
		    {
	 			// Reached only when setting up the dialog or the posts throws; failures inside the
	 			// delayed save are handled by the inner catch.
	 			AppUtils.showToast(this, "Image can't save, Please try later");
			}
	  		
	    }
	

}
