/*
 * Runs the cover editor screen. Half a second after onCreate, a delayed step builds the first
 * LayoutCanvas from a frame handed over in MagCoverActivity.selectedFrame, then creates the text
 * and layout panels. addImageLayer swaps in a new canvas whenever the layout changes and carries
 * existing photos over. Taps, canvas action strings and panel listeners all act on whatever
 * CurrentSelection.selected holds, and PanelHolder.openPanel names the one tool panel to close
 * before another opens. Exports render the canvas drawing cache to a JPEG on external storage and
 * register it with the media scanner. They then open a share chooser, open the share screen or
 * report the save, and show the interstitial ad if one has loaded.
 */
package com.obronor.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.MagCoverActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.tracker.AnalyticsTracker;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.listener.ToolListener;
import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.model.ImageLayer;
import com.obronor.lib.panel.BackgroundPanel;
import com.obronor.lib.panel.BwColorPanel;
import com.obronor.lib.panel.ColorPanel;
import com.obronor.lib.panel.EffectPanel;
import com.obronor.lib.panel.FilterPanel;
import com.obronor.lib.panel.FontPanel;
import com.obronor.menu.FramePanel;
import com.obronor.menu.GalleryPanel;
import com.obronor.lib.panel.LayoutPanel;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.menu.StickerPanel;
import com.obronor.lib.panel.TextPanel;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;
import com.obronor.menu.MenuAnimator;
import com.obronor.menu.ToolPanel;
import com.obronor.photogrid.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mylib.gallery.GalleryListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Editor screen that hosts a LayoutCanvas, swaps it when the layout changes, and drives the tool
 * panels, export and sharing. Lazily created panels stay null until their first use, so every
 * reference to one checks for null or is reached only after its init method.
 */
public class MainCoverActivity extends Activity {
	/**
	 * Pixels per dp, computed in onCreate as applyDimension of 1 dip, and 1.0 until then. Every dp
	 * size in this class is multiplied by it: the offsets, panel heights and the 65 and 128 drag
	 * sizes. Being static, it holds the value from the last instance that ran onCreate.
	 */
	public static float density = 1.0F;
	private InterstitialAd interstitialAd;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult: 0 for the
	 * camera capture started by the CAMERA action, 3 for the crop editor started by EDITCROP.
	 */
	final int cameraRequestCode = 0;
	final int galleryRequestCode = 1;
	final int editorRequestCode = 3;
	/**
	 * The time of the last back press, for the 2 second double back press; the 500 ms layout
	 * debounce keeps its own, lastLayoutTime.
	 */
	private long lastActionTime;
	private long lastLayoutTime;
	/**
	 * Slide direction for the next canvas swap: 1 after a next-layout tap (old view slides out
	 * left, new one in from the right), 2 after a previous-layout tap (the mirror case), 0 for no
	 * animation.
	 */
	int slideDirection = 0;
	/**
	 * Canvas currently shown; addImageLayer replaces it with a new instance on every accepted
	 * layout change. It is null until the delayed start-up step builds the first one, and most
	 * handlers below dereference it without a check.
	 */
	LayoutCanvas editorView;
	MenuAnimator leftMenu;

	/**
	 * Bottom ToolPanel of sticker, gallery, mask and frame sources; null until initDemoPanel first
	 * runs.
	 */
	ToolPanel bottomPanel;

	/**
	 * Target of the last camera capture, set by the CAMERA action and read back in
	 * onActivityResult with cameraRequestCode.
	 */
	File cameraFile = null;
	/**
	 * Text attached to every share intent: a store link built from this app's package name.
	 */
	String shareUrl;
	/**
	 * Set to true by shareWithApp once a chooser has been started and to false when it throws;
	 * ShareTask shows an install hint when it is false after the share attempt.
	 */
	Boolean shareStarted = false;
	/**
	 * Dialog used by ShareTask across onPreExecute and onPostExecute; the export methods use their
	 * own local dialogs of the same name.
	 */
	LoadingDialog progressDialog;
	BackgroundPanel currentToolPanel;
	/**
	 * Flipped to true by the interstitial's onAdLoaded; each export shows the interstitial only
	 * when this is true.
	 */
	private boolean adLoaded = false;
	FilterPanel filterPanel;
	/**
	 * Height of the area above the content in dp, converted to pixels in onCreate. Drag handlers
	 * subtract it from raw screen Y to get content coordinates.
	 */
	float topOffset = 45.0F;
	float bottomOffset = 55.0F;

	/**
	 * Sets up the window, converts the dp offsets, hides the left menu and starts loading ads.
	 * Building the canvas is posted 500 ms later, so the editor layout is measured first; before
	 * its first layout pass getWidth and getHeight return 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		shareUrl = "https://play.google.com/store/apps/details?id="+ getPackageName();
		
		setContentView(R.layout.activity_main_frames);
		// Example: on a screen with 3 pixels per dp this yields 3.0, so topOffset 45 becomes 135
		// px and bottomOffset 55 becomes 165 px. Each instance multiplies its own field initial
		// values once here.
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,getApplicationContext().getResources().getDisplayMetrics());
		topOffset = topOffset * density;
		bottomOffset = bottomOffset * density;
		leftMenu = new MenuAnimator(this,(ViewGroup) findViewById(R.id.viewMenuLeft));	
		leftMenu.hide();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If nothing was handed over, no canvas is built and the null check below closes
				// the screen.
				if (MagCoverActivity.selectedFrame != null) {
					ImageLayer frame = MagCoverActivity.selectedFrame;
					// Cleared once taken; onSaveInstanceState hands it on to a recreated editor.
					MagCoverActivity.selectedFrame = null;

					RelativeLayout layout = (RelativeLayout) findViewById(R.id.mLayoutEditor);
					float maxdWidth = layout.getWidth();
					float maxdHeight = layout.getHeight();

					float srcWidth = frame.getWidth();
					float srcHeight = frame.getHeight();
					// Fit the frame inside the editor keeping its aspect ratio. Example: editor
					// 1080x1500 and frame 600x1000 give wRatio 1.8 and hRatio 1.5. Because wRatio
					// > hRatio, height fills 1500 and width becomes 600*1.5 = 900. Left is
					// (1080-900)/2 = 90, top is 0, and scale is 1.5.
					float wRatio = maxdWidth / srcWidth;
					float hRatio = maxdHeight / srcHeight;
					float ratioMax = Math.min(wRatio, hRatio);

					float dWidth = 0;
					float dHeight = 0;

					if (wRatio > hRatio) {
						dHeight = maxdHeight;
						dWidth = (int) (srcWidth * hRatio);
					} else {
						dWidth = maxdWidth;
						dHeight = (int) (srcHeight * wRatio);
					}

					float dLeft = (maxdWidth - dWidth) / 2;
					float dTop = (maxdHeight - dHeight) / 2;
					addImageLayer(frame, (int) dLeft, (int) dTop,	(int) dWidth, (int) dHeight, ratioMax);
				}

				// The text panel must exist before the first LayoutCanvas is bound to it in
				// addImageLayer, though addImageLayer has already run above with a null textPanel.
				initTextTools();

				// Without a canvas there is nothing to edit, and later handlers dereference
				// editorView, so the activity ends here.
				if (editorView == null) { finish(); return; }
				if (layoutPanel == null) {
					final ViewGroup holder = (ViewGroup) findViewById(R.id.mViewToolsPopup);

					// The layout panel shares the canvas container. Each layout picked there is
					// fitted into the editor with the same arithmetic as the start-up frame and
					// passed to addImageLayer. That call is still subject to its 500 ms debounce.
					layoutPanel = new LayoutPanel(MainCoverActivity.this,editorView.getContainer(), holder, new ItemListener() {
						@Override
						public void onItemSelected(Object item) {
							try {
								ImageLayer layer = (ImageLayer) item;
								RelativeLayout layout = (RelativeLayout) findViewById(R.id.mLayoutEditor);
								float maxdWidth = layout.getWidth();
								float maxdHeight = layout.getHeight();

								float srcWidth = layer.getWidth();
								float srcHeight = layer.getHeight();

								float wRatio = maxdWidth / srcWidth;
								float hRatio = maxdHeight / srcHeight;
								float ratioMax = Math.min(wRatio, hRatio);
								float dWidth = 0;
								float dHeight = 0;

								if (wRatio > hRatio) {
									dHeight = maxdHeight;
									dWidth = (int) (srcWidth * hRatio);
								} else {
									dWidth = maxdWidth;
									dHeight = (int) (srcHeight * wRatio);
								}

								float dLeft = (maxdWidth - dWidth) / 2;
								float dTop = (maxdHeight - dHeight) / 2;
								addImageLayer(layer, (int) dLeft, (int) dTop,	(int) dWidth, (int) dHeight, ratioMax);
							} catch (Exception e) {
							}
						}

						@Override
						public void onItemChanged(Object item, Object subItem) {
						}
					});
					// Created hidden; onTapLayoutTools toggles it afterwards.
					layoutPanel.hide();

				}
			}
		}, 500);

		AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));

        // The full-screen ad is requested once per activity instance; nothing here requests
        // another after it has been shown.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));
        interstitialAd.setAdListener(new AdListener() {
        	@Override
        	public void onAdLoaded() {
        		adLoaded = true;
        	}

        	@Override
        	public void onAdFailedToLoad(int errorCode) {
        	}
        });
          
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
	}

	/**
	 * Floating preview image for drag and drop from the bottom panel, looked up on the first
	 * onDragStart and then reused by every drag listener.
	 */
	ImageView dragImage = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

		Bitmap sharedBitmap = null;
		try {
			if (requestCode == editorRequestCode && resultCode == RESULT_OK) {
				// The crop editor returns its image through the static
				// MainEditorActivity.sharedBitmap rather than through the intent. It is applied
				// only if it is a different object from the photo's current bitmap.
				sharedBitmap = MainEditorActivity.sharedBitmap;
				if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem){

					PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;

					if (sharedBitmap != null && sharedBitmap != imageItem.getBitmap()){
						imageItem.setBitmap(sharedBitmap);
					}
				}
			}

			if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
				if (cameraFile.exists()) {
					// The captured file is decoded scaled to the current canvas size, so a large
					// camera photo is not loaded at full resolution.
					sharedBitmap = AppUtils.loadScaledBitmap(cameraFile.getPath(),editorView.getWidth(), editorView.getHeight());
					if (sharedBitmap != null) {
						if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem)
							((PhotoItem) CurrentSelection.selected).setBitmap(sharedBitmap);
					} else {
						AppUtils.showToast(MainCoverActivity.this,"Can't open pictures from Camera!");
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Each onTap method takes the tapped View and first calls onTapScreen, so menus, panels and
	 * the active selection close before the new action runs.
	 */
	public void onTapMenuLeft(View v) {
		onTapScreen(v);
		leftMenu.show();
	}

	public void onTapShareLayout(View v) {
		onTapScreen(v);
		openShareScreen(v);
	}

	public void onTapMenuTools(View v) {
		onTapScreen(v);
		// initDemoPanel creates the bottom panel on first use and shows it on every call.
		initDemoPanel();
	}

	public void onTapLayoutTools(View v) {
		onTapScreen(v);
		// Does nothing until the delayed start-up step has created layoutPanel.
		if (layoutPanel != null) {
			if (layoutPanel.isShowing())
				layoutPanel.hide();
			else
				layoutPanel.show();
		}
	}

	public void onTapTextTools(View v) {
		onTapScreen(v);
		// textPanel is created in the delayed onCreate runnable; a tap before that does
		// nothing.
		if (textPanel == null) return;
		// Opening the panel either binds it to the selected text item for editing or resets it, so
		// the next change creates a new text item.
		if (textPanel.isShowing()) {
			textPanel.hide();
		} else {
			textPanel.show();
			if (CurrentSelection.selected instanceof TextItem) {
				textPanel.bindTextItem((TextItem) CurrentSelection.selected);
			} else {
				textPanel.reset();
			}
		}
	}

	public void onTapEffectTools(View v) {
		onTapScreen(v);

		// Created and shown on the first tap, then toggled on later taps.
		if (effectPanel == null) {
			ViewGroup mgr = (ViewGroup) findViewById(R.id.mViewTools50);
			effectPanel = new EffectPanel(MainCoverActivity.this, mgr, new ItemListener() {
				@Override
				public void onItemSelected(Object item) {
				}

				@Override
				public void onItemChanged(Object item, Object subItem) {
					// A non-null item with a Bitmap sub-item applies that bitmap as the canvas
					// effect; any other combination clears the effect by passing null.
					if (item != null && subItem instanceof Bitmap) {
						if (editorView != null) {
							editorView
									.applyEffect((Bitmap) subItem);
						}
					} else {
						if (editorView != null) {
							editorView.applyEffect(null);
						}
					}
				}
			});
			effectPanel.show();
		} else {
			if (effectPanel.isShowing())
				effectPanel.hide();
			else
				effectPanel.show();
		}
	}

	public void onTapAboutApp(View v) {
		onTapScreen(v);
		startActivity(new Intent(MainCoverActivity.this, AboutActivity.class));
	}

	public void onTapNextLayout(View v) {
		onTapScreen(v);
		// Set before asking the panel, so if the panel's layout change reaches addImageLayer, that
		// call animates in this direction. The direction is kept even when layoutPanel is still
		// null.
		slideDirection = 1;
		if (layoutPanel == null) return;
		layoutPanel.nextLayout();
	}

	public void onTapPrevLayout(View v) {
		onTapScreen(v);
		slideDirection = 2;
		if (layoutPanel == null) return;
		layoutPanel.prevLayout();

	}

	
	/**
	 * Closes, in order, the open tool panel, the left menu and the bottom panel, then deactivates
	 * the selected item. Each step runs only if its target exists and is showing or active.
	 */
	public void onTapScreen(View v) {
		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
			PanelHolder.openPanel.hide();
		}

		if (leftMenu != null) {
			leftMenu.hide();
		}

		if (bottomPanel != null && bottomPanel.isPanelVisible()) {
			bottomPanel.hidePanel();
		}

		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}
	}

	/**
	 * Replaces the current LayoutCanvas with a new one built from layer, carrying existing photos
	 * over. Calls within 500 ms of the last one are ignored, so fast next or previous taps cannot
	 * stack several views.
	 */
	private void addImageLayer(final ImageLayer layer, final float dLeft,final float dTop,final float dWidth,final float dHeight, final float scale) {
		// ignore layout changes requested within 500 ms of the previous one
		if (Calendar.getInstance().getTimeInMillis() - lastLayoutTime < 500)
			return;
		else
			lastLayoutTime = Calendar.getInstance().getTimeInMillis();

		final RelativeLayout editor = (RelativeLayout) findViewById(R.id.mLayoutEditor);

		// Kept so its photos can be copied and so the delayed step can remove it after the new
		// view is built.
		final LayoutCanvas oldView = editorView;

		if (oldView != null) {
			if (slideDirection == 1) {
				oldView.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_left));
			}

			if (slideDirection == 2) {
				oldView.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_right));
			}
		}

		// Built with the application context, so the canvas holds no reference to this activity.
		editorView = new LayoutCanvas(getApplicationContext(), layer, dLeft,
				dTop, dWidth, dHeight, scale);

		editorView.setCanvasListener(new CanvasListener() {
			@Override
			public void onCanvasTouched() {
				if (bottomPanel != null)
					bottomPanel.hidePanel();

				// currentToolPanel is exempt, so a canvas touch closes every other open panel but
				// leaves that one in place.
				if (PanelHolder.openPanel != null && PanelHolder.openPanel != currentToolPanel) {
					PanelHolder.openPanel.hide();
				}
			}
		});

		editorView.setActionListener(new ActionListener() {
			@Override
			public void onAction(String action) {
				// Action strings from the canvas are checked one by one; each unrelated string
				// falls through every test, so unknown actions do nothing.
				if (action.equals("SHOWFILTER")) {
					if (bottomPanel != null && bottomPanel.isPanelVisible()) {
						bottomPanel.hidePanel();
					}

					if (PanelHolder.openPanel != null && PanelHolder.openPanel != filterPanel) {
						PanelHolder.openPanel.hide();
					}

					// initFilterTools only builds the panel, so it is shown explicitly on the next
					// line.
					if (filterPanel == null) {
						initFilterTools();
					}

					filterPanel.show();
				}

				if (action.equals("EDITTEXT")) {
					// Creates the text panel if needed; after the first call it does nothing.
					initTextTools();

					if (PanelHolder.openPanel != null && PanelHolder.openPanel != textPanel) {
						PanelHolder.openPanel.hide();
					}

					textPanel.show();
				}

				if (action.equals("EDITFONT")) {
					showFontTools();
				}

				if (action.equals("EDITCOLOR")) {
					showColorTools();
				}

				if (action.equals("EDITBWCOLOR")) {
					showBwColorTools();
				}
				
				 if (action.equals("SHOWFRAMES")){
					 if (PanelHolder.openPanel != null)
						   PanelHolder.openPanel.hide();
					
				   // A first use of the bottom panel creates it through initDemoPanel, which
				   // already shows it. The toggle then switches the tab and showPanel shows it
				   // again.
				   if (bottomPanel == null)
				    initDemoPanel();
				   
					   bottomPanel.toggleFrame();
					   bottomPanel.showPanel();
				   
				   
				 } 
				   
				 if (action.equals("SHOWGALLERY")){
					 if (PanelHolder.openPanel != null)
						   PanelHolder.openPanel.hide();
					
				   if (bottomPanel == null)
				    initDemoPanel();

				   bottomPanel.toggleGallery();
				   bottomPanel.showPanel();
				 } 
				 

				if (action.equals("EDITCROP")
						&& CurrentSelection.selected instanceof PhotoItem) {
					PhotoItem item = (PhotoItem) CurrentSelection.selected;
					if (item.getBitmap() != null) {
						// The bitmap travels to the crop editor through a static field, and
						// onActivityResult reads the edited one back from the same field.
						MainEditorActivity.sharedBitmap = item
								.getBitmap();
						Intent intent = new Intent(MainCoverActivity.this,
								MainEditorActivity.class);
						startActivityForResult(intent, editorRequestCode);
					}
				}

				if (action.equals("CAMERA")) {
					try {
						// The capture goes into a Camera folder under external storage, named from
						// AppUtils.timestamp passed through replaceChar for three characters. The
						// file Uri is given as EXTRA_OUTPUT, so the camera writes the full image
						// there and onActivityResult reads it from cameraFile.
						File imagesFolder = new File(Environment.getExternalStorageDirectory().toString()+ "/Camera/");
						imagesFolder.mkdirs();

						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						String tempFileName = AppUtils.replaceChar(AppUtils.replaceChar(AppUtils.replaceChar(AppUtils.timestamp(),'-'),'_'),':').trim();
						cameraFile = new File(imagesFolder.toString()+ "/" + tempFileName + ".jpg");

						Uri photoUri = Uri.fromFile(cameraFile);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(cameraIntent, cameraRequestCode);
					} catch (Exception e) {
						AppUtils.showToast(MainCoverActivity.this,"Can't open Camera!");
					}
				}
			}
		});

		// At this point the new view is not yet attached, so the carry-over below only reads
		// children that LayoutCanvas created in its constructor.
		editorView.setTextPanel(textPanel);
		// move the photos and masks of the old layout into the empty image slots of the new one
		if (oldView != null) {
			// Each old photo with a bitmap fills the first new slot that is still empty, along
			// with its filtered bitmap if it has one. Example: old photos A (image), B (empty), C
			// (image) and new slots 1 and 2 both empty give A in 1 and C in 2. If the new layout
			// has fewer empty slots, the extra old photos are dropped.
			for (int i = 0; i < oldView.getChildCount(); i++) {
				View child = oldView.getChildAt(i);
				if (child instanceof PhotoItem) {
					PhotoItem oldItem = (PhotoItem) child;
					if (oldItem.getBitmap() != null) {
						for (int i2 = 0; i2 < editorView.getChildCount(); i2++) {
							View child2 = editorView.getChildAt(i2);
							if (child2 instanceof PhotoItem) {
								PhotoItem newItem = (PhotoItem) child2;
								if (newItem.getBitmap() == null) {
									newItem.setBitmap(oldItem.getBitmap());
									if (oldItem.getFilteredBitmap() != null) {
										newItem.setFilteredBitmap(oldItem.getFilteredBitmap());
									}
									break;
								}
							}
						}
					}
				}

			}
		}

		// The old view stays attached for 200 ms, so any slide-out animation set above has time to
		// play before the view is removed and the new one is added.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (oldView != null) {
					editor.removeView(oldView);
				}

				if (layer != null) {
					// The layer bitmap is set here, just before the view is attached, not in the
					// constructor.
					editorView.setLayerBitmap(layer.getBitmap());
				}

				// Index 0 puts the canvas first among the editor's children, so later siblings
				// such as the drag preview draw above it.
				editor.addView(editorView, 0);
				if (slideDirection == 1) {
					editorView.setAnimation(AnimationUtils.loadAnimation(MainCoverActivity.this,R.anim.slide_in_right));
				}

				if (slideDirection == 2) {
					editorView.setAnimation(AnimationUtils.loadAnimation(MainCoverActivity.this,R.anim.slide_in_left));
				}
			}
		}, 200);

		if (bottomPanel != null && bottomPanel.isPanelVisible()) {
			bottomPanel.hidePanel();
		}

		// The selection may still point to an item of the old canvas, so it is deactivated along
		// with the bottom panel.
		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (PanelHolder.openPanel != null&& PanelHolder.openPanel.isShowing()) {
					PanelHolder.openPanel.hide();
				} else if (bottomPanel != null && bottomPanel.isPanelVisible()) {
					bottomPanel.hidePanel();
				} else if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
					CurrentSelection.selected.deactivate();
				} else {
					// a second back press within 2 seconds leaves the screen
					if (Calendar.getInstance().getTimeInMillis() - lastActionTime < 2000) {
						// The canvas is released before finish so it can free its resources while
						// still attached.
						editorView.release();
						finish();
					} else {
						Toast.makeText(getApplicationContext(),"Press again to exit.", Toast.LENGTH_SHORT).show();
						lastActionTime = Calendar.getInstance().getTimeInMillis();
					}
					return true;
				}
				break;
			}
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the current layer back to the static field that the delayed start-up step reads,
		// so a recreated activity rebuilds the same layout.
		if (editorView != null) MagCoverActivity.selectedFrame = editorView.getLayer();
	}

	/**
	 * Creates the bottom ToolPanel once, wiring one listener per source: sticker, gallery, mask
	 * and frame. It always ends by showing the panel and first hides any open tool panel.
	 */
	private void initDemoPanel() {
		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();

		if (bottomPanel == null) {
			ViewGroup mainLayout = (ViewGroup) findViewById(R.id.mainDemo);
			// The panel is 160 dp tall and pinned to the bottom of mainDemo. Example: at 2 px per
			// dp in a 1800 px tall layout, it starts at y 1480 and is 320 px high.
			float height = 160;
			bottomPanel = new ToolPanel(mainLayout, 0, mainLayout.getHeight()
					- height * MainCoverActivity.density, mainLayout.getWidth(),
					height * density);

			bottomPanel.showStickerAsset(new ItemListener() {
				@Override
				public void onItemSelected(Object item) {
					CanvasItem layerItem = (CanvasItem) item;

					// A tapped sticker is dropped at the canvas centre, 65 dp above the middle;
					// assets without a bitmap are ignored.
					if (layerItem.bitmap != null) {
						editorView.dropItem(layerItem, editorView
								.getWidth() / 2, editorView.getHeight() / 2
								- 65 * MainCoverActivity.density);
					}
				}

				@Override
				public void onItemChanged(Object ob, Object subItem) {
				}
			});

			bottomPanel.showStickerImage(new GalleryListener() {
				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {
					bottomPanel.resetGalleryIcon();
				}

				@Override
				public void onDrop(Object ob, MotionEvent event) {
					if (ob instanceof CanvasItem) {
						CanvasItem layerItem = (CanvasItem) ob;
						// Raw coordinates are screen-relative; subtracting topOffset and the
						// canvas offsets turns them into canvas coordinates. Example: raw Y 900
						// with topOffset 90 gives 810. With the panel top at 1480 the item drops,
						// at canvas Y 810 minus the canvas top. A drop at or below the panel top
						// is discarded.
						float x = event.getRawX();
						float y = event.getRawY();
						dragImage.setVisibility(View.GONE);

						if (y - topOffset < bottomPanel.getY()) {
							editorView.dropItem(layerItem, x - editorView.getLeft(),
									y - topOffset - editorView.getTop());
						}
					}
				}

				@Override
				public void onDragMove(Bitmap bm, MotionEvent event) {
					if (event != null) {
						float x = event.getRawX();
						float y = event.getRawY();

						dragImage.setVisibility(View.VISIBLE);
						// The preview is a 128 dp square placed 65 dp up and left of the finger,
						// so it sits roughly centred under it.
						float moveX = x - density * 65;
						float moveY = y - topOffset - density * 65;
						float dWidth = density * 128, dHeight = density * 128;

						setViewBounds(dragImage, moveX, moveY, dWidth, dHeight);
					}
				}

				@Override
				public void onDragStart(Bitmap bm) {
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}

					dragImage.bringToFront();
					dragImage.setImageBitmap(bm);
				}
			});

			bottomPanel.showGalleryImage(new GalleryListener() {
				@Override
				public void onImageSelected(String path) {
					// A picked gallery image replaces the selected photo's bitmap, or else the
					// selected background's. With neither selected, it is added as a new bitmap 65
					// dp above the canvas centre.
					if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
						Bitmap bitmap = AppUtils.loadBitmap(path);

						PhotoItem item = (PhotoItem) CurrentSelection.selected;
						item.setBitmap(bitmap);
					}
					else if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
						Bitmap bitmap = AppUtils.loadBitmap(path);

						BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;
						layer.setBitmap(bitmap);
					}
					else {
						Bitmap bitmap = AppUtils.loadBitmap(path);
						editorView.addBitmap(bitmap, editorView.getWidth()/ 2,editorView.getHeight() / 2	- 65 * MainCoverActivity.density);
					}
				}

				@Override
				public void onGalleryReset(String path) {
					bottomPanel.resetGalleryIcon();
				}

				@Override
				public void onDragStart(Bitmap bm) {
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}

					dragImage.bringToFront();
					dragImage.setImageBitmap(bm);

				}

				@Override
				public void onDrop(Object ob, MotionEvent event) {
					if (ob instanceof Bitmap) {
						Bitmap bitmap = (Bitmap) ob;
						float x = event.getRawX();
						float y = event.getRawY();
						dragImage.setVisibility(View.GONE);

						if (y - topOffset < bottomPanel.getY()) {
							editorView.dropBitmap(bitmap, x - editorView.getLeft(), y	- topOffset - editorView.getTop());
						}
					}
				}

				@Override
				public void onDragMove(Bitmap bm, MotionEvent event) {
					if (event != null) {
						float x = event.getRawX();
						float y = event.getRawY();

						dragImage.setVisibility(View.VISIBLE);
						float moveX = x - density * 65;
						float moveY = y - topOffset - density * 65;
						float dWidth = density * 128, dHeight = density * 128;

						setViewBounds(dragImage, moveX, moveY, dWidth, dHeight);
					}

				}

			});

			bottomPanel.showMaskAsset(new ItemListener() {
				@Override
				public void onItemSelected(Object item) {
					CanvasItem layerItem = (CanvasItem) item;

					if (layerItem.bitmap != null) {
						// With a background selected, the mask becomes that background's mask
						// through setLayers with a null second layer; otherwise it is added to the
						// canvas as a new mask item.
						if (CurrentSelection.selected != null	&& CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;
							layer.setLayers(layerItem.id, null, layerItem.bitmap);
						} else {
							editorView.addMask(layerItem, editorView.getWidth() / 2, editorView.getHeight() / 2 - 65 * MainCoverActivity.density);
						}
					}
				}

				@Override
				public void onItemChanged(Object ob, Object subItem) {
				}
			});

			bottomPanel.showMaskImage(new GalleryListener() {
				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {
					bottomPanel.resetGalleryIcon();
				}

				@Override
				public void onDragStart(Bitmap bm) {
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}

					dragImage.bringToFront();
					dragImage.setImageBitmap(bm);
				}

				@Override
				public void onDrop(Object ob, MotionEvent event) {
					if (ob instanceof CanvasItem) {
						CanvasItem layerItem = (CanvasItem) ob;
						float x = event.getRawX();
						float y = event.getRawY();
						dragImage.setVisibility(View.GONE);

						if (y - topOffset < bottomPanel.getY()) {
							editorView.dropMaskItem(layerItem, x - editorView.getLeft(),
									y - topOffset - editorView.getTop());
						}
					}
				}

				@Override
				public void onDragMove(Bitmap bm, MotionEvent event) {
					if (event != null) {
						float x = event.getRawX();
						float y = event.getRawY();

						dragImage.setVisibility(View.VISIBLE);
						float moveX = x - density * 65;
						float moveY = y - topOffset - density * 65;
						float dWidth = density * 128, dHeight = density * 128;

						setViewBounds(dragImage, moveX, moveY, dWidth, dHeight);
					}
				}
			});

			bottomPanel.showFrameAsset(new ItemListener() {
				@Override
				public void onItemSelected(Object item) {
					CanvasItem layerItem = (CanvasItem) item;

					if (layerItem.bitmap != null) {
						if (CurrentSelection.selected != null	&& CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;

							// A frame asset on a selected background replaces its frame layer and
							// overlay; with any other selection it is dropped onto the canvas as a
							// frame item.
							layer.setLayers(layerItem.id, layerItem.bitmap,
									layerItem.overlay);
						} else {
							editorView.dropFrameItem(layerItem, editorView
									.getWidth() / 2, editorView.getHeight() / 2
									- 65 * MainCoverActivity.density);
						}
					}
				}

				@Override
				public void onItemChanged(Object ob, Object subItem) {
				}
			});

			bottomPanel.showFrameImage(new GalleryListener() {
				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {
					bottomPanel.resetGalleryIcon();
				}

				@Override
				public void onDragStart(Bitmap bm) {
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}

					dragImage.bringToFront();
					dragImage.setImageBitmap(bm);
				}

				@Override
				public void onDrop(Object ob, MotionEvent event) {
					if (ob instanceof CanvasItem) {
						CanvasItem layerItem = (CanvasItem) ob;
						float x = event.getRawX();
						float y = event.getRawY();
						dragImage.setVisibility(View.GONE);

						if (y - topOffset < bottomPanel.getY()) {
							editorView.dropFrameItem(layerItem, x - editorView.getLeft(), y- topOffset - editorView.getTop());
						}
					}
				}

				@Override
				public void onDragMove(Bitmap bm, MotionEvent event) {
					if (event != null) {
						float x = event.getRawX();
						float y = event.getRawY();

						dragImage.setVisibility(View.VISIBLE);
						float moveX = x - density * 65;
						float moveY = y - topOffset - density * 65;
						float dWidth = density * 128, dHeight = density * 128;

						setViewBounds(dragImage, moveX, moveY, dWidth, dHeight);
						// Frame drags also report the finger to the canvas during the move. Y
						// there is only reduced by topOffset, not by the canvas top as in onDrop.
						editorView.moveDrag(x - editorView.getLeft(), y - topOffset);
					}
				}
			});

		}
		bottomPanel.showPanel();
	}

	/**
	 * Creates a text item near the bottom of the canvas, applies font, shadow colour, size and
	 * colour, and binds it to the text panel if one exists. The last int argument is applied as
	 * the text size.
	 */
	private void addTextLayer(String text, String font, int color, int shadowColor, int shadowSize) {
		// Box 50 dp from the left and 260 dp above the canvas bottom, as wide as the canvas minus
		// 100 dp and 100 dp tall. Example: at 2 px per dp on a 1080x1500 canvas, that is left 100,
		// top 980, width 880, height 200.
		TextItem layer = new TextItem(this, text, 50 * density, editorView.getHeight() - 260 * density, editorView.getWidth() - 100*density, 100*density);

		editorView.addItem(layer);
		// Fonts are asset paths, loaded with Typeface.createFromAsset; the empty string means the
		// default font.
		if (font != "") {
			layer.setFont(Typeface.createFromAsset(getAssets(), font), font);
		}

		if (font != "") {
			layer.setFont(Typeface.createFromAsset(getAssets(), font), font);
		}

		layer.setShadowColor(shadowColor);
		layer.setTextSize(shadowSize);
		layer.setTextColor(color);
		layer.refresh();
		if (textPanel != null) {
			textPanel.bindTextItem(layer);
		}
	}

	TextPanel textPanel = null;
	FontPanel fontPanel = null;
	ColorPanel colorPanel = null;
	BwColorPanel bwColorPanel = null;
	LayoutPanel layoutPanel = null;
	EffectPanel effectPanel = null;
	StickerPanel stickerPanel = null;
	FramePanel framePanel = null;
	GalleryPanel galleryPanel = null;

	/**
	 * Builds the text panel on the first call only. Every panel change edits the selected
	 * TextItem, or else creates a new text item with a fixed placeholder text, white fill, black
	 * shadow and size 1, overriding only the changed property.
	 */
	private void initTextTools() {

		if (textPanel == null) {
			final ViewGroup holder = (ViewGroup) findViewById(R.id.mViewTools50);

			textPanel = new TextPanel(MainCoverActivity.this, holder,	new ToolListener() {
				@Override
				public void onTextChanged(String text) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setText(text);
					} else {
						addTextLayer(text, "", Color.WHITE, Color.BLACK, 1);
					}
				}

				@Override
				public void onFontChanged(String font) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setFont(
								Typeface.createFromAsset(getAssets(), font), font);
					} else {
						addTextLayer("FreArt", font, Color.WHITE,Color.BLACK, 1);
					}
				}

				@Override
				public void onColorChanged(int color) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setTextColor(color);
					} else {
						addTextLayer("FreArt", "", color, Color.BLACK, 1);
					}
				}

				@Override
				public void onSizeChanged(int width) {

					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setTextSize(width);
					} else {
						addTextLayer("FreArt", "", Color.WHITE, Color.BLACK, width);
					}
				}

				@Override
				public void onShadowColorChanged(int color) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setShadowColor(color);
					} else {
						addTextLayer("FreArt", "", Color.WHITE, color, 1);
					}
				}
			});

			// Shown first, then bound to the canvas, reset and hidden. When no canvas exists yet,
			// the panel stays shown.
			textPanel.show();
			if (editorView != null) {
				editorView.setTextPanel(textPanel);
				textPanel.reset();
				textPanel.hide();
			}
		}
	}

	/**
	 * Font, colour and black-and-white colour tools each get a new 50 dp holder layout at the
	 * bottom of mainDemo on first use and are shown on every call. Only the font panel creates a
	 * new text item when none is selected.
	 */
	private void showFontTools() {
		if (fontPanel == null) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainDemo);
			RelativeLayout holderLayout = new RelativeLayout(this);
			mainLayout.addView(holderLayout);

			float height = 50;
			setViewBounds(holderLayout, 0, mainLayout.getHeight() - height	* MainCoverActivity.density, mainLayout.getWidth(), height	* density);

			fontPanel = new FontPanel(this, holderLayout, new ToolListener() {
				@Override
				public void onTextChanged(String text) {

				}

				@Override
				public void onFontChanged(String font) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setFont(
								Typeface.createFromAsset(getAssets(), font), font);
					} else {
						addTextLayer("FreArt", font, Color.WHITE,	Color.BLACK, 1);
					}
				}

				@Override
				public void onColorChanged(int color) {
				}

				@Override
				public void onSizeChanged(int width) {
				}

				@Override
				public void onShadowColorChanged(int color) {
				}
			});

		}
		fontPanel.show();
	}

	private void showColorTools() {
		if (colorPanel == null) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainDemo);
			RelativeLayout holderLayout = new RelativeLayout(this);
			mainLayout.addView(holderLayout);

			float height = 50;
			setViewBounds(holderLayout, 0, mainLayout.getHeight() - height	* MainCoverActivity.density, mainLayout.getWidth(), height	* density);

			colorPanel = new ColorPanel(this, holderLayout, new ToolListener() {
				@Override
				public void onTextChanged(String text) {
				}

				@Override
				public void onFontChanged(String font) {
				}

				@Override
				public void onColorChanged(int color) {
					// Changes apply only to a selected TextItem; with anything else selected the
					// colour is ignored.
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setTextColor(color);
					}
				}

				@Override
				public void onSizeChanged(int width) {
				}

				@Override
				public void onShadowColorChanged(int color) {
				}
			});
		}
		colorPanel.show();
	}

	private void showBwColorTools() {
		if (bwColorPanel == null) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainDemo);
			RelativeLayout holderLayout = new RelativeLayout(this);
			mainLayout.addView(holderLayout);

			float height = 50;
			setViewBounds(holderLayout, 0, mainLayout.getHeight() - height	* density, mainLayout.getWidth(), height * density);

			bwColorPanel = new BwColorPanel(this, holderLayout, new ToolListener() {
				@Override
				public void onTextChanged(String text) {
				}

				@Override
				public void onFontChanged(String font) {
				}

				@Override
				public void onColorChanged(int color) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setTextColor(color);
					}
				}

				@Override
				public void onSizeChanged(int width) {
					// Colour, size and shadow colour all apply only to a selected TextItem.
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setTextSize(width);
					}
				}

				@Override
				public void onShadowColorChanged(int color) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem layer = (TextItem) CurrentSelection.selected;
						layer.setShadowColor(color);
					}
				}

			});
		}
		bwColorPanel.show();
	}

	/**
	 * Builds the 120 dp filter panel once without showing it; the SHOWFILTER action shows it.
	 * Results go to setFilteredBitmap, so the unfiltered bitmap of the item stays unchanged.
	 */
	private void initFilterTools() {
		if (filterPanel == null) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainDemo);
			RelativeLayout holderLayout = new RelativeLayout(this);
			mainLayout.addView(holderLayout);

			float height = 120;
			setViewBounds(holderLayout, 0, mainLayout.getHeight() - height	* density, mainLayout.getWidth(), height * density);

			filterPanel = new FilterPanel(this, holderLayout, new ItemListener() {
				@Override
				public void onItemSelected(Object item) {
					// a bitmap is a blend mask, anything else is a filter id
					if (item instanceof Bitmap) {
						Bitmap mask = (Bitmap) item;

						if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;

							Bitmap src = layer.getBitmap();
							Bitmap result = filterPanel.blend(src, mask);

							layer.setFilteredBitmap(result);
						}

						if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
							PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;

									Bitmap src = imageItem.getBitmap();
									Bitmap result = filterPanel.blend(src, mask);

									imageItem.setFilteredBitmap(result);
						}
					} else {
						if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;

							Bitmap bmp = layer.getBitmap();
							// Non-bitmap items are cast to Integer, so the panel must report
							// filter ids as Integer values.
							int filterId = ((Integer) item).intValue();

							Bitmap result = filterPanel.applyFilter(filterId, bmp);
							layer.setFilteredBitmap(result);
						}

						if (CurrentSelection.selected != null	&& CurrentSelection.selected instanceof PhotoItem) {
							PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;

									Bitmap bmp = imageItem.getBitmap();
									int filterId = ((Integer) item).intValue();

									Bitmap result = filterPanel.applyFilter(filterId, bmp);
									imageItem.setFilteredBitmap(result);
						}
					}
				}

				@Override
				public void onItemChanged(Object ob, Object subItem) {
				}

			});
		}
	}

	/**
	 * The parent of view must be a RelativeLayout for these params to apply. Float values are
	 * truncated to whole pixels, so 10.9 becomes 10.
	 */
	public void setViewBounds(View view, float left, float top, float width, float height) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
		layoutParams.leftMargin = (int) left;
		layoutParams.topMargin = (int) top;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Closes open UI, then after a fixed 3000 ms delay renders the canvas to layout.jpg, registers
	 * it with the media scanner and runs ShareTask for this button's target. The same file name is
	 * overwritten on every share.
	 */
	public void onTapSendEmail(View v) {
		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();

		if (bottomPanel != null && bottomPanel.isPanelVisible())
			bottomPanel.hidePanel();

		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
			CurrentSelection.selected.deactivate();

		try {
			// Captured now, so a layout swap during the delay does not change which canvas object
			// is rendered.
			final LayoutCanvas canvas = editorView;
			final LoadingDialog progressDialog = new LoadingDialog(MainCoverActivity.this, "Proccessing ...");
			progressDialog.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						// The drawing cache is destroyed both after a successful write and in the
						// catch block.
						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();

						Bitmap mViewBitmap = canvas.getDrawingCache();

						final String path = Environment.getExternalStorageDirectory().toString();
						File file = new File(path+ "/"+ getString(R.string.saveSdcard) + "/");

						if (!file.exists())
							file.mkdirs();

						String tempName = "layout";
						String tempFileName = new StringBuilder()
								.append(tempName).append(".jpg").toString();
						// ShareTask reads this static path, so it must be set before the task
						// starts.
						AppUtils.savedPath = path + "/"	+ getString(R.string.saveSdcard) + "/"	+ tempFileName;

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Compressed at quality 100 into memory first, then written in one call.
						mViewBitmap.compress(Bitmap.CompressFormat.JPEG, 100,bos);
						byte[] bitmapdata = bos.toByteArray();

						bos.close();

						file = new File(file, tempFileName);
						// If layout.jpg already exists, createNewFile leaves it, and
						// FileOutputStream truncates and overwrites it.
						file.createNewFile();
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							fOut.write(bitmapdata);
						} finally {
							fOut.close();
						}

						String targetPath = path + "/"+ getString(R.string.saveSdcard) + "/"+ tempFileName;
						String[] filePath = { targetPath };
						String[] fileType = { "image/*" };
						MediaScannerConnection.scanFile(MainCoverActivity.this,
								filePath, fileType, null);

						canvas.destroyDrawingCache();
						progressDialog.dismiss();
						// The target name selects which installed share apps ShareTask offers.
						new ShareTask().execute("gmail");

						if (tracker != null)
							tracker.stopTracking();
						
						 if (adLoaded) {
				        	  interstitialAd.show();
				          }
					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progressDialog.dismiss();
						AppUtils.showToast(MainCoverActivity.this,"Image can't share, Please try later");
					}
				}
			}, 3000);
		}

		catch (Exception e) {
		}

		// Runs at once, before the delayed export. If leftMenu were null the outer catch would not
		// cover this line.
		leftMenu.hide();
	}

	/**
	 * Same export pipeline as onTapSendEmail, but ShareTask gets a different target name.
	 */
	public void onTapShareFB(View v) {
		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();

		if (bottomPanel != null && bottomPanel.isPanelVisible())
			bottomPanel.hidePanel();

		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
			CurrentSelection.selected.deactivate();

		try {
			final LayoutCanvas canvas = editorView;
			final LoadingDialog progressDialog = new LoadingDialog(MainCoverActivity.this, "Proccessing ...");
			progressDialog.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();

						Bitmap mViewBitmap = canvas.getDrawingCache();

						final String path = Environment.getExternalStorageDirectory().toString();
						File file = new File(path+ "/"+ getString(R.string.saveSdcard)	+ "/");

						if (!file.exists())
							file.mkdirs();

						String tempName = "layout";
						String tempFileName = new StringBuilder()
								.append(tempName).append(".jpg").toString();
						AppUtils.savedPath = path+ "/"	+ getString(R.string.saveSdcard) + "/"+ tempFileName;

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						mViewBitmap.compress(Bitmap.CompressFormat.JPEG, 100,	bos);
						byte[] bitmapdata = bos.toByteArray();

						bos.close();

						file = new File(file, tempFileName);
						file.createNewFile();
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							fOut.write(bitmapdata);
						} finally {
							fOut.close();
						}

						String targetPath = path+ "/"+ getString(R.string.saveSdcard)	+ "/" + tempFileName;
						String[] filePath = { targetPath };
						String[] fileType = { "image/*" };
						MediaScannerConnection.scanFile(MainCoverActivity.this,
								filePath, fileType, null);

						canvas.destroyDrawingCache();
						progressDialog.dismiss();
						new ShareTask().execute("facebook");

						if (tracker != null)
							tracker.stopTracking();
						
						 if (adLoaded) {
				        	  interstitialAd.show();
				          }
					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progressDialog.dismiss();
						AppUtils.showToast(MainCoverActivity.this,"Image can't share, Please try later");
					}
				}
			}, 3000);

		}

		catch (Exception e) {

		}

		leftMenu.hide();
	}

	/**
	 * Same export pipeline as the direct shares, but it ends by opening ShareActivity with no
	 * extras; the saved path is left only in AppUtils.savedPath.
	 */
	public void openShareScreen(View v) {
		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();

		if (bottomPanel != null && bottomPanel.isPanelVisible())
			bottomPanel.hidePanel();

		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
			CurrentSelection.selected.deactivate();

		try {
			final LayoutCanvas canvas = editorView;
			final LoadingDialog progressDialog = new LoadingDialog(MainCoverActivity.this, "Proccessing ...");
			progressDialog.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();

						Bitmap mViewBitmap = canvas.getDrawingCache();

						final String path = Environment.getExternalStorageDirectory().toString();
						File file = new File(path+ "/"+ getString(R.string.saveSdcard)	+ "/");

						if (!file.exists())
							file.mkdirs();

						String tempName = "layout";
						String tempFileName = new StringBuilder()
								.append(tempName).append(".jpg").toString();
						AppUtils.savedPath = path+ "/"	+ getString(R.string.saveSdcard) + "/"+ tempFileName;

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						mViewBitmap.compress(Bitmap.CompressFormat.JPEG, 100,	bos);
						byte[] bitmapdata = bos.toByteArray();

						bos.close();

						file = new File(file, tempFileName);
						file.createNewFile();
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							fOut.write(bitmapdata);
						} finally {
							fOut.close();
						}

						String targetPath = path+ "/"+ getString(R.string.saveSdcard)	+ "/" + tempFileName;
						String[] filePath = { targetPath };
						String[] fileType = { "image/*" };
						MediaScannerConnection.scanFile(MainCoverActivity.this,
								filePath, fileType, null);

						canvas.destroyDrawingCache();
						progressDialog.dismiss();
						Intent intent = new Intent(MainCoverActivity.this,
								ShareActivity.class);
						startActivity(intent);

						if (tracker != null)
							tracker.stopTracking();
						
						 if (adLoaded) {
				        	  interstitialAd.show();
				          }
					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progressDialog.dismiss();
						AppUtils.showToast(MainCoverActivity.this,"Image can't share, Please try later");
					}
				}
			}, 3000);

		}

		catch (Exception e) {

		}

		leftMenu.hide();
	}

	public void onTapLikeApp(View v) {
		// If no activity can open the store link, ActivityNotFoundException is ignored and only
		// the menu closes.
		try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ getPackageName())));}
		catch (ActivityNotFoundException e) { }
		leftMenu.hide();
	}

	/**
	 * Saves a timestamped JPEG into AppUtils.getSaveDirectory, so each save makes a new file
	 * instead of overwriting. The interstitial is scheduled at 2000 ms and the export at 4000 ms,
	 * so the ad can appear before the file is written.
	 */
	public void onTapSaveSDCard(View v) {
		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();

		if (bottomPanel != null && bottomPanel.isPanelVisible())
			bottomPanel.hidePanel();

		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
			CurrentSelection.selected.deactivate();

		leftMenu.hide();

		try {

			final LayoutCanvas canvas = editorView;
			final LoadingDialog progressDialog = new LoadingDialog(MainCoverActivity.this, "Exporting to Gallery ...");
			progressDialog.show();
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
		          if (adLoaded) {
		        	  interstitialAd.show();
		          }
				}
			}, 2000);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();

						Bitmap mViewBitmap = canvas.getDrawingCache();

						// The name gets the same replaceChar treatment as the camera file name,
						// prefixed with layout.
						String tempName = "layout" + AppUtils.timestamp();
						tempName = AppUtils.replaceChar(AppUtils.replaceChar(AppUtils.replaceChar(tempName,'-'),'_'),':').trim();
						String tempFileName = new StringBuilder()
								.append(tempName).append(".jpg").toString();

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						mViewBitmap.compress(Bitmap.CompressFormat.JPEG, 100,	bos);
						byte[] bitmapdata = bos.toByteArray();

						bos.close();
						File file = new File(AppUtils.getSaveDirectory(),tempFileName);

						file.createNewFile();
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							fOut.write(bitmapdata);
						} finally {
							fOut.close();
						}

						String targetPath = AppUtils.getSaveDirectory()	+ file.getName();
						String[] filePath = { targetPath };
						String[] fileType = { "image/*" };
						MediaScannerConnection.scanFile(MainCoverActivity.this,
								filePath, fileType, null);

						canvas.destroyDrawingCache();
						progressDialog.dismiss();

						if (tracker != null)
							tracker.stopTracking();
						AppUtils.showToast(MainCoverActivity.this,"Photo saved to phone storage or SD card ("+ Environment.DIRECTORY_PICTURES + ")");
					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progressDialog.dismiss();
						AppUtils.showToast(MainCoverActivity.this,"Image can't save, Please try later");
					}
				}
			}, 4000);

		}

		catch (Exception e) {
			// Reached only if setting up the dialog or handlers throws; failures during the
			// delayed export are reported inside the runnable.
			AppUtils.showToast(MainCoverActivity.this,"Image can't save, Please try later");
		}
	}

	/**
	 * Shows a non-cancelable dialog, waits 1000 ms on a background thread, calls shareWithApp for
	 * the first target string and finally reports whether a chooser was started. Each instance can
	 * be executed once, so every share creates a new one.
	 */
	private class ShareTask extends AsyncTask<String, Void, Void> {
		String target;
		final MainCoverActivity activity;
		Context context = MainCoverActivity.this;

		private ShareTask() {
			super();
			activity = MainCoverActivity.this;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Replaces the activity's progressDialog field, which onShareFinished later
				// dismisses.
				activity.progressDialog = new LoadingDialog(context,"Please wait...");
				activity.progressDialog.setCancelable(false);
				activity.progressDialog.show();
			} catch (Exception e) {
			}

		}

		protected Void shareInBackground(String... targets) {
			try {
				Thread.sleep(1000);
				// Only the first target is used. A string matching none of the four names calls
				// nothing, leaves target null and still reaches the install toast if shareStarted
				// is false.
				if (targets[0].equals("twitter")) {
					target = "twitter";
					activity.shareWithApp("twitter", AppUtils.savedPath.toString(),	activity.shareUrl);
				} else if (targets[0].equals("gmail")) {
					target = "gmail";
					activity.shareWithApp("gmail", AppUtils.savedPath.toString(),	activity.shareUrl);
				} else if (targets[0].equals("instagram")) {
					target = "instagram";
					activity.shareWithApp("instagram",AppUtils.savedPath.toString(), activity.shareUrl);
				} else if (targets[0].equals("facebook")) {
					target = "facebook";
					activity.shareWithApp("facebook",	AppUtils.savedPath.toString(), activity.shareUrl);
				}
			} catch (Exception e) {
			}
			return null;
		}

		protected void onShareFinished(Void v) {
			super.onPostExecute(v);
			try {
				activity.progressDialog.dismiss();
				// shareStarted is an activity field that is not reset between shares, so after one
				// successful chooser later failures that skip shareWithApp's catch show no toast.
				if (activity.shareStarted == false)
					AppUtils.showToast(activity, "Install " + target	+ " to share your image");
			} catch (Exception e) {
			}

		}

		@Override
		protected Void doInBackground(String... targets) {
			return shareInBackground(targets);
		}

		@Override
		protected void onPostExecute(Void v) {
			onShareFinished(v);
		}
	}

	/**
	 * Lists every activity that accepts ACTION_SEND of image/jpeg, keeps those whose package or
	 * class name contains app, and offers them in a chooser. The first match becomes the chooser's
	 * main intent and the rest become initial intents. Example: three matches give one main intent
	 * and two extra entries.
	 */
	private void shareWithApp(String app, String imagePath, String text) {
		try {

			List<Intent> targetedShareIntents = new ArrayList<Intent>();

			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("image/jpeg");
			List<ResolveInfo> resInfo = this.getPackageManager()
					.queryIntentActivities(share, 0);

			if (!resInfo.isEmpty()) {
				for (ResolveInfo resolveInfo : resInfo) {
					Intent targetedShare = new Intent(
							android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg");
					// Matching is a substring test on lower-cased names, so app must itself be
					// lower case to match.
					if (resolveInfo.activityInfo.packageName.toLowerCase()
							.contains(app)
							|| resolveInfo.activityInfo.name.toLowerCase()
									.contains(app)) {
						targetedShare.putExtra(Intent.EXTRA_TEXT, text);
						targetedShare.putExtra(
								android.content.Intent.EXTRA_STREAM,
								Uri.fromFile(new File(imagePath)));
						targetedShare
								.setPackage(resolveInfo.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}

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
}
