/*
 * Runs a photo layout editor in which a LayoutCanvas built from an ImageLayer frame fills the
 * editor container. Tool panels, a gallery strip and a slide-out menu feed that canvas photos,
 * stickers, masks, frames, text, filters and effects. A runnable posted 500 ms after onCreate
 * takes the frame left in FramesActivity.selectedFrame, fits it to the container and builds the
 * canvas through showEditorFrame, then creates the text and layout panels. The selected item lives
 * in the static CurrentSelection.selected and the open panel in PanelHolder.openPanel, and most
 * handlers hide or deactivate both first. Crop and camera results come back through
 * onActivityResult. Each export renders the canvas drawing cache to a JPEG after a delay,
 * registers the file with the media scanner, and then starts a share chooser, opens the share
 * screen or shows a toast.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.FramesActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.listener.ToolListener;
import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.model.ImageLayer;
import com.obronor.lib.panel.BackgroundPanel;
import com.obronor.lib.panel.BackgroundTools;
import com.obronor.lib.panel.BorderColorPanel;
import com.obronor.lib.panel.BorderToolsPanel;
import com.obronor.lib.panel.BwColorPanel;
import com.obronor.lib.panel.ColorPanel;
import com.obronor.lib.panel.EffectPanel;
import com.obronor.lib.panel.FilterPanel;
import com.obronor.lib.panel.FontPanel;
import com.obronor.lib.panel.LayoutPanel;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.lib.panel.TextPanel;
import com.obronor.lib.tracker.AnalyticsTracker;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;
import com.obronor.menu.MenuAnimator;
import com.obronor.menu.ToolPanel;
import com.obronor.photogrid.R;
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

public class MainFrames11Activity extends Activity {
	/**
	 * Pixels per dp, computed in onCreate; until then it is 1. It is static so code can read
	 * MainFrames11Activity.x, and listeners that declare a local x use that qualified name to
	 * reach it. For example, on a screen where one dp is 2 px, a 160 dp strip becomes 320 px.
	 */
	public static float x = 1;
	/**
	 * The canvas currently shown in the editor container. showEditorFrame replaces it with a new
	 * object. It stays null until a frame is shown, and the startup runnable finishes the activity
	 * in that case.
	 */
	LayoutCanvas editorView;

	FilterPanel filterPanel;
	BackgroundPanel anchorPanel;
	/**
	 * Bottom strip that holds the sticker, mask, frame and photo galleries. initGalleryPanel
	 * creates it once, on first use.
	 */
	ToolPanel galleryPanel;
	/**
	 * Time of the back press that showed the exit toast. It starts at 0, so the first press always
	 * falls outside the 2000 ms window.
	 */
	private long lastClickTime;
	/**
	 * Time of the last accepted showEditorFrame call, used to ignore rapid repeats.
	 */
	private long lastLayoutTime;
	
	/**
	 * Text extra attached to every targeted share intent in shareToMatchingApps.
	 */
	String shareLink;
	/**
	 * Dialog owned by ShareTask: created in onPreExecute and dismissed in onPostExecute.
	 */
	LoadingDialog progressDialog;

	/**
	 * Request codes that onActivityResult uses to tell camera and crop results apart.
	 */
	final int requestCamera = 0;
	final int requestGallery = 1;
	final int requestCrop = 3;
	/**
	 * Direction of the next layout change. 0 means no slide animation, 1 (next) slides the old
	 * canvas out left and the new one in from the right, and 2 (previous) does the reverse.
	 */
	int slideDirection = 0;

	private InterstitialAd interstitialAd;
	private boolean adLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_frames11);
		shareLink = "https://play.google.com/store/apps/details?id="
				+ getPackageName();

		// One dp converted to pixels for this display. For example, a density of 1.5 gives x =
		// 1.5.
		x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				(float) 1.0, getApplicationContext().getResources()
						.getDisplayMetrics());
		// The two dp constants are turned into pixels once per activity instance, because they
		// start at 45 and 55 each time the activity is created. With x = 2, dragOffsetY becomes
		// 90.
		dragOffsetY *= x;
		baseSizeDp *= x;

		// The left menu wraps viewMenuLeft and starts hidden; onTapMenuLeft shows it.
		leftMenu = new MenuAnimator(this,
				(ViewGroup) findViewById(R.id.viewMenuLeft));
		leftMenu.hide();

		// Delayed 500 ms so the editor container has been laid out first. Before layout, getWidth
		// and getHeight return 0, and the fit below would divide 0 by the layer size.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				// The frame picked on the previous screen arrives through a static field. It is
				// cleared at once, so it is consumed only once; onSaveInstanceState hands the
				// shown frame on again for a recreated editor.
				if (FramesActivity.selectedFrame != null) {
					ImageLayer selectedlayer = FramesActivity.selectedFrame;
					FramesActivity.selectedFrame = null;

					FrameLayout layoutEditor = ((FrameLayout) findViewById(R.id.mLayoutEditor));
					float maxw = layoutEditor.getWidth();
					float maxh = layoutEditor.getHeight();
					float lw = selectedlayer.getWidth();
					float lh = selectedlayer.getHeight();
					// Letterbox fit: the smaller ratio scales the layer so it fits both ways, and
					// the result is centred. For a 1080x1500 container and a 600x800 layer, wRatio
					// is 1.8 and hRatio is 1.875. The else branch gives w = 1080 and h = (int)(800
					// * 1.8) = 1440, placed at (0, 30) with ratio 1.8.
					float wRatio = maxw / lw;
					float hRatio = maxh / lh;
					float ratio = Math.min(wRatio, hRatio);

					float w = 0;
					float h = 0;
					if (wRatio > hRatio) {
						w = (int) (lw * hRatio);
						h = maxh;
					} else {
						w = maxw;
						h = (int) (lh * wRatio);
					}
					showEditorFrame(selectedlayer, (int) ((maxw - w) / 2),
							(int) ((maxh - h) / 2), w, h, ratio);
				}

				// Text tools are created after the canvas so initTextTools can bind them to it.
				// The first showEditorFrame call found textTools still null.
				initTextTools();

				// If no frame was waiting, there is nothing to edit and the activity closes.
				if (editorView == null) {
					finish();
					return;
				}

				// Created once. Choosing a layout in this panel rebuilds the canvas through
				// showEditorFrame, using the same fit as above.
				if (layoutTools == null) {

					ViewGroup frame = (ViewGroup) findViewById(R.id.mViewToolsPopup);
					layoutTools = new LayoutPanel(MainFrames11Activity.this,
							editorView.getContainer(), frame, new ItemListener() {

								@Override
								public void onItemSelected(Object item) {
									// Any exception, including a failed cast when the item is not
									// an ImageLayer, is caught and ignored, which leaves the
									// current layout in place.
									try {

										ImageLayer selectedlayer = (ImageLayer) item;

										FrameLayout layoutEditor = ((FrameLayout) findViewById(R.id.mLayoutEditor));
										float maxw = layoutEditor.getWidth();
										float maxh = layoutEditor.getHeight();
										float lw = selectedlayer.getWidth();
										float lh = selectedlayer.getHeight();
										float wRatio = maxw / lw;
										float hRatio = maxh / lh;
										float ratio = Math.min(wRatio, hRatio);

										float w = 0;
										float h = 0;
										if (wRatio > hRatio) {
											w = (int) (lw * hRatio);
											h = maxh;
										} else {
											w = maxw;
											h = (int) (lh * wRatio);
										}
										showEditorFrame(selectedlayer,
												(int) ((maxw - w) / 2),
												(int) ((maxh - h) / 2), w, h,
												ratio);
									} catch (Exception e) {
									}
								}

								@Override
								public void onItemChanged(Object item,
										Object event) {

								}
							});
					layoutTools.show();
				}

			}
		}, 500);

		// admob interstitial
		
		AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));
		
		// Created and loaded once per activity. adLoaded stays false until the load callback
		// fires, and the export paths check that flag before calling show().
		interstitialAd = new InterstitialAd(this);

		interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));

		// A failed load leaves adLoaded false, so the export paths never call show() in that case.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adLoaded = true;
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

			}
		});

		interstitialAd.loadAd(new AdRequest.Builder().build());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any exception in either branch is caught and dropped, leaving the selection unchanged.
		try {
			// A cancelled crop or camera result changes nothing.
			if (requestCode == requestCrop && resultCode == Activity.RESULT_OK) {

				// The cropped image returns through the same static field that EDITCROP filled
				// before starting the editor. The photo is replaced only when the field holds a
				// different bitmap object, so an unchanged result causes no setBitmap call.
				Bitmap sharedBitmap = MainEditorActivity.sharedBitmap;
				if (CurrentSelection.selected != null
						&& CurrentSelection.selected instanceof PhotoItem) {
					PhotoItem currentItem = (PhotoItem) CurrentSelection.selected;

					if (sharedBitmap != null
							&& sharedBitmap != currentItem.getBitmap()) {
						currentItem.setBitmap(sharedBitmap);
					}
				}

			}

			if (requestCode == requestCamera && resultCode == Activity.RESULT_OK) {

				// cameraPhotoFile was set by the CAMERA action as the camera's output target. If
				// it is null, the exists() call throws and the outer catch absorbs it.
				if (cameraPhotoFile.exists()) {

					// The canvas width and height are passed as the target size for loading the
					// captured file. The result goes to the selected photo only if that photo is a
					// PhotoItem.
					Bitmap bitmap = AppUtils.loadScaledBitmap(
							cameraPhotoFile.getPath(), editorView.getWidth(),
							editorView.getHeight());

					if (bitmap != null) {

						if (CurrentSelection.selected != null
								&& CurrentSelection.selected instanceof PhotoItem) {
							PhotoItem currentItem = (PhotoItem) CurrentSelection.selected;
							currentItem.setBitmap(bitmap);
						}
					} else {
						AppUtils.showToast(this,
								"Can't open pictures from Camera!");
					}
				}

			}

		} catch (Exception e) {
		}
	}

	/**
	 * onTapScreen hides the menu along with the other panels, so it is shown again afterwards,
	 * leaving only the menu open.
	 */
	public void onTapMenuLeft(View v) {
		onTapScreen(v);
		leftMenu.show();
	}

	public void onTapShareLayout(View v) {

		onTapScreen(v);
		// openShareScreen repeats the panel hiding and deselection, then schedules the export.
		openShareScreen(v);

	}

	public void onTapMenuTools(View v) {
		onTapScreen(v);
		initGalleryPanel();
	}

	public void onTapLayoutTools(View v) {
		onTapScreen(v);
		if (layoutTools != null) {

			// Toggles the layout panel; it stays absent until the startup runnable has created it.
			if (layoutTools.isShowing())
				layoutTools.hide();
			else
				layoutTools.show();
		}
	}

	public void onTapTextTools(View v) {
		onTapScreen(v);

		// textTools is created by the delayed runnable in onCreate; a tap before it does nothing.
		if (textTools == null) return;
		if (textTools.isShowing()) {
			textTools.hide();
		} else {

			textTools.show();
			// A selected text item loads its settings into the panel; otherwise the panel is reset
			// so its next change creates a new text item.
			if (CurrentSelection.selected instanceof TextItem) {
				textTools.bindTextItem(((TextItem) CurrentSelection.selected));
			} else {
				textTools.reset();
			}

		}
	}

	public void onTapEffectTools(View v) {
		onTapScreen(v);

		// Created on the first tap and shown at once; later taps toggle it. It shares the
		// mViewTools50 container with the text panel.
		if (effectTools == null) {
			ViewGroup frame = (ViewGroup) findViewById(R.id.mViewTools50);
			effectTools = new EffectPanel(this, frame, new ItemListener() {

				@Override
				public void onItemSelected(Object item) {

				}

				@Override
				public void onItemChanged(Object item, Object event) {

					// Only a Bitmap event with a non-null item is applied as an effect. Any other
					// event passes null to applyEffect.
					if (item != null && event instanceof Bitmap) {
						if (editorView != null)
							editorView.applyEffect((Bitmap) event);
					} else {
						if (editorView != null) {
							editorView.applyEffect(null);
						}
					}
				}
			});
			effectTools.show();
		} else {
			if (effectTools.isShowing())
				effectTools.hide();
			else
				effectTools.show();
		}
	}

	public void onTapAboutApp(View v) {
		onTapScreen(v);
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void onTapNextLayout(View v) {
		onTapScreen(v);
		// The direction is recorded before the layout changes because showEditorFrame, called from
		// the layout panel's listener, reads it to choose the slide animations. The direction is
		// recorded even when the panel does not exist yet.
		slideDirection = 1;
		if (layoutTools == null) return;
		layoutTools.nextLayout();

	}

	public void onTapPrevLayout(View v) {
		onTapScreen(v);
		slideDirection = 2;
		if (layoutTools == null) return;
		layoutTools.prevLayout();
	}

	/**
	 * Shared reset used by the menu and toolbar taps. It closes PanelHolder's open panel, the left
	 * menu and the gallery strip, then deactivates the active item.
	 */
	public void onTapScreen(View v) {
		// hide open panels and deselect the current item
		if (PanelHolder.openPanel != null
				&& PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();

		if (leftMenu != null)
			leftMenu.hide();

		if (galleryPanel != null && galleryPanel.isPanelVisible())
			galleryPanel.hidePanel();

		if (CurrentSelection.selected != null
				&& CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

	}

	/**
	 * Builds a new canvas for layer at offset (x, y) with size w by h, where the parameter x hides
	 * the static scale. Listeners are attached and photos are carried over at once, but the old
	 * view is swapped for the new one in the container only 200 ms later.
	 */
	private void showEditorFrame(final ImageLayer layer, float x, float y,
			float w, float h, float ratio) {

		// Calls less than 500 ms after the previous one are ignored. lastLayoutTime is kept apart
		// from the back key's lastClickTime, so neither holds off or counts toward the other.
		if (Calendar.getInstance().getTimeInMillis() - lastLayoutTime < 500)
			return;
		// Recorded only for calls that pass the check, so a burst of calls is measured from the
		// last call that was accepted.
		lastLayoutTime = Calendar.getInstance().getTimeInMillis();

		final FrameLayout layoutEditor = ((FrameLayout) findViewById(R.id.mLayoutEditor));

		// Held in a final local so the delayed runnable can remove this exact view even after
		// editorView has been reassigned.
		final LayoutCanvas oldView = editorView;

		if (oldView != null) {

			if (slideDirection == 1) {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.slide_out_left);
				oldView.setAnimation(anim);
			}
			if (slideDirection == 2) {
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.slide_out_right);
				oldView.setAnimation(anim);
			}

		}

		// The canvas is built with the application context, not the activity.
		editorView = new LayoutCanvas(getApplicationContext(), layer, x, y, w,
				h, ratio);

		// Touching the canvas closes the gallery strip and any open panel other than anchorPanel.
		editorView.setCanvasListener(new CanvasListener() {

			@Override
			public void onCanvasTouched() {
				// hide open panels
				if (galleryPanel != null)
					galleryPanel.hidePanel();

				if (PanelHolder.openPanel != null
						&& PanelHolder.openPanel != anchorPanel)
					PanelHolder.openPanel.hide();

			}
		});

		// The canvas reports user actions as strings. Each test is independent, and strings that
		// match none of them are ignored.
		editorView.setActionListener(new ActionListener() {

			@Override
			public void onAction(String action) {
				if (action.equals("SHOWFILTER")) {

					if (galleryPanel != null && galleryPanel.isPanelVisible())
						galleryPanel.hidePanel();
					if (PanelHolder.openPanel != null
							&& PanelHolder.openPanel != filterPanel)
						PanelHolder.openPanel.hide();
					// initFilterTools only creates the panel, so it is shown here whether it is
					// new or existing.
					if (filterPanel == null)
						initFilterTools();
					filterPanel.show();
				}

				if (action.equals("EDITTEXT")) {
					// Ensures the text panel exists before show() is called on it.
					initTextTools();
					if (PanelHolder.openPanel != null
							&& PanelHolder.openPanel != textTools)
						PanelHolder.openPanel.hide();

					textTools.show();

				}

				if (action.equals("EDITFONT")) {

					// Each of these init methods creates its strip on first use and shows it on
					// every call.
					initFontTools();

				}

				if (action.equals("EDITCOLOR")) {

					initColorTools();

				}

				if (action.equals("EDITBWCOLOR")) {

					initBwColorTools();
				}

				if (action.equals("SHOWFRAMES")) {

					if (PanelHolder.openPanel != null) {
						PanelHolder.openPanel.hide();
					}

					// initGalleryPanel also hides the open panel and shows the strip, so both
					// calls below act on an existing panel.
					if (galleryPanel == null) {
						initGalleryPanel();
					}
					galleryPanel.toggleFrame();
					galleryPanel.showPanel();
				}
				if (action.equals("SHOWGALLERY")) {

					if (PanelHolder.openPanel != null) {
						PanelHolder.openPanel.hide();
					}

					if (galleryPanel == null) {
						initGalleryPanel();
					}
					galleryPanel.showGallery();
					galleryPanel.showPanel();
				}
				if (action.equals("EDITCROP")) {

					// The crop editor receives the photo through the static
					// MainEditorActivity.sharedBitmap, not the intent. Nothing starts when the
					// photo has no bitmap.
					if (CurrentSelection.selected instanceof PhotoItem) {
						PhotoItem currentItem = (PhotoItem) CurrentSelection.selected;
						if (currentItem.getBitmap() != null) {
							MainEditorActivity.sharedBitmap = currentItem
									.getBitmap();

							Intent i = new Intent(MainFrames11Activity.this,
									MainEditorActivity.class);

							startActivityForResult(i, requestCrop);
						}

					}
				}

				if (action.equals("CAMERA")) {

					try {
						// The capture goes into a Camera folder on external storage. The file name
						// comes from AppUtils.timestamp passed through replaceChar three times, so
						// each capture gets a new name. The file is remembered in cameraPhotoFile
						// for onActivityResult. Any failure, including having no camera app, shows
						// a toast.
						File camera = new File(
								Environment.getExternalStorageDirectory()
										.toString() + "/Camera/");
						camera.mkdirs();

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						String ts = AppUtils.timestamp();

						String filename = AppUtils.replaceChar(AppUtils
								.replaceChar(AppUtils.replaceChar(ts, '-'),
										'_'), ':').trim();
						cameraPhotoFile = new File(camera.toString() + "/"
								+ filename + ".jpg");

						// EXTRA_OUTPUT tells the camera app to write the full image to this file
						// instead of returning a thumbnail.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(cameraPhotoFile));
						startActivityForResult(intent, requestCamera);
					} catch (Exception e) {
						AppUtils.showToast(MainFrames11Activity.this,
								"Can't open Camera!");
					}

				}

			}
		});
		// On the very first frame textTools is still null here. initTextTools then binds the panel
		// to the canvas itself.
		editorView.setTextPanel(textTools);

		if (oldView != null) {

			// carry the photos of the old layout over to the empty slots of the new one
			for (int i = 0; i < oldView.getChildCount(); i++) {
				View oldChild = oldView.getChildAt(i);

				if (oldChild instanceof PhotoItem) {
					PhotoItem oldItem = (PhotoItem) oldChild;

					// Each old photo that has a bitmap fills the first new PhotoItem, in child
					// order, that still has none, together with any filtered bitmap; the break
					// limits it to one slot. For example, 3 filled old photos and 2 new slots copy
					// the first two and drop the third. Surplus new slots stay empty.
					if (oldItem.getBitmap() != null)
						for (int j = 0; j < editorView.getChildCount(); j++) {
							View newChild = editorView.getChildAt(j);

							if (newChild instanceof PhotoItem) {
								PhotoItem newItem = (PhotoItem) newChild;
								if (newItem.getBitmap() == null) {

									newItem.setBitmap(oldItem.getBitmap());
									if (oldItem.getFilteredBitmap() != null) {
										newItem.setFilteredBitmap(oldItem
												.getFilteredBitmap());
									}

									break;
								}
							}
						}
				}

			}
		}

		// Until this runs 200 ms later, the old canvas stays in the container. Index 0 puts the
		// new canvas beneath the container's other children.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// The layer bitmap is set just before the new canvas is added to the container.
				if (oldView != null)
					layoutEditor.removeView(oldView);

				editorView.setLayerBitmap(layer.getBitmap());
				layoutEditor.addView(editorView, 0);

				// The entering animation mirrors the exiting one: next comes in from the right,
				// previous from the left.
				if (slideDirection == 1) {
					Animation anim = AnimationUtils.loadAnimation(
							MainFrames11Activity.this, R.anim.slide_in_right);
					editorView.setAnimation(anim);
				}
				if (slideDirection == 2) {
					Animation anim = AnimationUtils.loadAnimation(
							MainFrames11Activity.this, R.anim.slide_in_left);
					editorView.setAnimation(anim);
				}

			}
		}, 200);

		// hide the gallery panel and deselect the current item
		if (galleryPanel != null && galleryPanel.isPanelVisible())
			galleryPanel.hidePanel();

		if (CurrentSelection.selected != null
				&& CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

	}

	/**
	 * Back presses unwind one step at a time: the open panel, then the gallery strip, then the
	 * active item, and only then the exit check. Only the exit branch returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:

				if (PanelHolder.openPanel != null
						&& PanelHolder.openPanel.isShowing())
					PanelHolder.openPanel.hide();
				else if (galleryPanel != null && galleryPanel.isPanelVisible()) {
					galleryPanel.hidePanel();
				} else if (CurrentSelection.selected != null
						&& CurrentSelection.selected.isActive()) {
					CurrentSelection.selected.deactivate();
				} else {
					// Exit needs two presses within 2000 ms. The first press shows the toast and
					// records the time.
					if (Calendar.getInstance().getTimeInMillis()
							- lastClickTime < 2000) {

						// The canvas is released before the activity finishes.
						editorView.release();

						finish();
					} else {
						Toast.makeText(getApplicationContext(),
								"Press again to exit.", Toast.LENGTH_SHORT)
								.show();
						lastClickTime = Calendar.getInstance()
								.getTimeInMillis();
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The shown frame layer goes back into the static field that the recreated activity's
		// startup runnable consumes. Only the layer is handed on this way; photos and text on the
		// canvas are not.
		if (editorView != null) FramesActivity.selectedFrame = editorView.getLayer();
	}

	/**
	 * Created by the startup runnable, so it stays null for about the first 500 ms.
	 */
	LayoutPanel layoutTools;

	/**
	 * Created by initTextTools and given to each new canvas through setTextPanel.
	 */
	TextPanel textTools;
	/**
	 * These three strips are created lazily, each in its own 50 dp RelativeLayout along the bottom
	 * of mainDemo.
	 */
	FontPanel fontTools;
	ColorPanel colorTools;
	BwColorPanel bwColorTools;

	/**
	 * Created on the first effect tap.
	 */
	EffectPanel effectTools;
	BorderToolsPanel frameTools;
	BorderColorPanel ribbonTools;
	BackgroundTools stickerTools;

	/**
	 * Side menu created in onCreate. The export and rating handlers call hide() on it directly, so
	 * they assume onCreate has already run.
	 */
	MenuAnimator leftMenu;

	/**
	 * Stored in dp and converted to pixels in onCreate. It is subtracted from the touch y so the
	 * drag preview and the drop point sit above the finger.
	 */
	float dragOffsetY = 45;
	float baseSizeDp = 55f;

	/**
	 * The drag preview view, looked up on the first drag start and then shared by all the gallery
	 * drag listeners.
	 */
	ImageView dragImage = null;

	/**
	 * Output file of the latest camera request, read back in onActivityResult.
	 */
	File cameraPhotoFile = null;
	/**
	 * Written by shareToMatchingApps and read by ShareTask.onPostExecute to decide whether to show
	 * the install toast.
	 */
	Boolean shareStarted = false;

	private void initGalleryPanel() {

		if (PanelHolder.openPanel != null
				&& PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();

		// Built once as a strip 160 dp tall along the bottom of mainDemo. For a 1080x1920 frame
		// with x = 3, it starts at y = 1440 and is 480 px tall. Six sources are wired: sticker
		// assets and images, mask assets and images, and frame assets and images.
		if (galleryPanel == null) {

			final FrameLayout frame = (FrameLayout) findViewById(R.id.mainDemo);
			int height = frame.getHeight();
			int width = frame.getWidth();
			galleryPanel = new ToolPanel(frame, 0, height - 160 * x, width,
					160 * x);
			// Tapping a sticker drops it at the canvas centre, 65 dp above the vertical middle.
			galleryPanel.showStickerAsset(new ItemListener() {

				@Override
				public void onItemSelected(Object event) {

					CanvasItem citem = (CanvasItem) event;

					if (citem.bitmap != null) {

						editorView.dropItem(citem, editorView.getWidth() / 2,
								(editorView.getHeight() / 2) - 65 * x);
					}

				}

				@Override
				public void onItemChanged(Object item, Object event) {
				}

			});

			galleryPanel.showStickerImage(new GalleryListener() {

				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {

					galleryPanel.resetGalleryIcon();
				}

				@Override
				public void onDrop(Object event, MotionEvent motionEvent) {

					// Raw screen coordinates are shifted up by dragOffsetY and made relative to
					// the canvas by subtracting its left and top. A drop counts only when the
					// shifted point is above the strip's top edge. With dragOffsetY = 90, raw y =
					// 1000 and the strip at 1300, the test 910 < 1300 passes, so the sticker lands
					// at 910 minus the canvas top.
					if (event instanceof CanvasItem) {
						CanvasItem citem = (CanvasItem) event;
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();

						dragImage.setVisibility(View.GONE);
						if (y - dragOffsetY < galleryPanel.getY()) {
							editorView.dropItem(citem, x - editorView.getLeft(), y - dragOffsetY
									- editorView.getTop());
						}

					}
				}

				@Override
				public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {

					// The preview is a 128 dp square whose corner sits 65 dp left of and 65 dp
					// above the shifted touch point, so it roughly centres there. With x = 2, that
					// is a 256 px square offset by 130 px.
					if (motionEvent != null) {
						// move drag view
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();
						dragImage.setVisibility(View.VISIBLE);
						showPanelFrame(dragImage, x - 65 * MainFrames11Activity.x,
								y - dragOffsetY - 65 * MainFrames11Activity.x, 128
										* MainFrames11Activity.x, 128
										* MainFrames11Activity.x);

					}
				}

				@Override
				public void onDragStart(Bitmap bitmap) {
					// The view is looked up once and then reused by every gallery listener.
					if (dragImage == null)
						dragImage = (ImageView) findViewById(R.id.imgDrag);

					dragImage.bringToFront();
					dragImage.setImageBitmap(bitmap);

				}

			});

			galleryPanel.showGalleryImage(new GalleryListener() {

				@Override
				public void onImageSelected(String path) {

					// A picked photo replaces the bitmap of a selected PhotoItem or
					// BackgroundItem. With no such selection, it is added as a new bitmap at the
					// centre, 65 dp above the middle.
					if (CurrentSelection.selected != null
							&& CurrentSelection.selected instanceof PhotoItem) {
						Bitmap bmp = AppUtils.loadBitmap(path);
						PhotoItem item = ((PhotoItem) CurrentSelection.selected);
						item.setBitmap(bmp);
					} else if (CurrentSelection.selected != null
							&& CurrentSelection.selected instanceof BackgroundItem) {

						Bitmap bmp = AppUtils.loadBitmap(path);
						BackgroundItem item = ((BackgroundItem) CurrentSelection.selected);
						item.setBitmap(bmp);
					} else {
						Bitmap bmp = AppUtils.loadBitmap(path);
						editorView.addBitmap(bmp, editorView.getWidth() / 2,
								(editorView.getHeight() / 2) - 65 * x);
					}
				}

				@Override
				public void onGalleryReset(String path) {

					galleryPanel.resetGalleryIcon();
				}

				@Override
				public void onDragStart(Bitmap bitmap) {
					if (dragImage == null)
						dragImage = (ImageView) findViewById(R.id.imgDrag);

					dragImage.bringToFront();
					dragImage.setImageBitmap(bitmap);
				}

				@Override
				public void onDrop(Object event, MotionEvent motionEvent) {

					if (event instanceof Bitmap) {
						Bitmap bitmap = (Bitmap) event;
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();
						dragImage.setVisibility(View.GONE);
						// Same drop rule as for stickers: the drop must land above the strip's top
						// edge, in canvas-relative coordinates.
						if (y - dragOffsetY < galleryPanel.getY()) {
							editorView.dropBitmap(bitmap, x - editorView.getLeft(), y - dragOffsetY
									- editorView.getTop());
						}

					}
				}

				@Override
				public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {

					if (motionEvent != null) {

						// move drag view
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();
						dragImage.setVisibility(View.VISIBLE);
						showPanelFrame(dragImage, x - 65 * MainFrames11Activity.x,
								y - dragOffsetY - 65 * MainFrames11Activity.x, 128
										* MainFrames11Activity.x, 128
										* MainFrames11Activity.x);

					}
				}

			});

			galleryPanel.showMaskAsset(new ItemListener() {

				@Override
				public void onItemSelected(Object event) {

					CanvasItem citem = (CanvasItem) event;
					if (citem.bitmap != null) {
						// On a selected background item, the mask becomes its layer, passed as
						// (id, null, bitmap). Otherwise it is added as a new mask item near the
						// centre.
						if (CurrentSelection.selected != null
								&& CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem item = ((BackgroundItem) CurrentSelection.selected);
							item.setLayers(citem.id, null, citem.bitmap);
						} else {
							editorView.addMask(citem,
									editorView.getWidth() / 2,
									(editorView.getHeight() / 2) - 65 * x);
						}

					}

				}

				@Override
				public void onItemChanged(Object item, Object event) {
				}

			});
			galleryPanel.showMaskImage(new GalleryListener() {

				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {

					galleryPanel.resetGalleryIcon();
				}

				@Override
				public void onDragStart(Bitmap bitmap) {
					if (dragImage == null)
						dragImage = (ImageView) findViewById(R.id.imgDrag);

					dragImage.bringToFront();
					dragImage.setImageBitmap(bitmap);
				}

				@Override
				public void onDrop(Object event, MotionEvent motionEvent) {

					if (event instanceof CanvasItem) {
						CanvasItem citem = (CanvasItem) event;
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();
						dragImage.setVisibility(View.GONE);
						// The mask is dropped only above the strip's top edge, at the shifted,
						// canvas-relative point.
						if (y - dragOffsetY < galleryPanel.getY()) {

							editorView.dropMaskItem(citem, x - editorView.getLeft(), y - dragOffsetY
									- editorView.getTop());

						}

					}
				}

				@Override
				public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {

					if (motionEvent != null) {

						// move drag view
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();
						dragImage.setVisibility(View.VISIBLE);
						showPanelFrame(dragImage, x - 65 * MainFrames11Activity.x,
								y - dragOffsetY - 65 * MainFrames11Activity.x, 128
										* MainFrames11Activity.x, 128
										* MainFrames11Activity.x);

					}
				}

			});

			galleryPanel.showFrameAsset(new ItemListener() {

				@Override
				public void onItemSelected(Object event) {

					CanvasItem citem = (CanvasItem) event;

					if (citem.bitmap != null) {

						// On a selected background item, the frame's bitmap and overlay become its
						// layers. Otherwise the frame is dropped near the centre.
						if (CurrentSelection.selected != null
								&& CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem item = ((BackgroundItem) CurrentSelection.selected);
							item.setLayers(citem.id, citem.bitmap,
									citem.overlay);
						} else {
							editorView.dropFrameItem(citem,
									editorView.getWidth() / 2,
									(editorView.getHeight() / 2) - 65 * x);
						}

					}

				}

				@Override
				public void onItemChanged(Object item, Object event) {
				}

			});

			galleryPanel.showFrameImage(new GalleryListener() {

				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {

					galleryPanel.resetGalleryIcon();
				}

				@Override
				public void onDragStart(Bitmap bitmap) {
					if (dragImage == null)
						dragImage = (ImageView) findViewById(R.id.imgDrag);

					dragImage.bringToFront();
					dragImage.setImageBitmap(bitmap);
				}

				@Override
				public void onDrop(Object event, MotionEvent motionEvent) {

					if (event instanceof CanvasItem) {
						CanvasItem citem = (CanvasItem) event;
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();
						dragImage.setVisibility(View.GONE);
						if (y - dragOffsetY < galleryPanel.getY()) {

							editorView.dropFrameItem(citem, x - editorView.getLeft(), y - dragOffsetY
									- editorView.getTop());

						}

					}
				}

				@Override
				public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {

					if (motionEvent != null) {

						// move drag view
						float x = motionEvent.getRawX();
						float y = motionEvent.getRawY();
						dragImage.setVisibility(View.VISIBLE);
						// Unlike the other drag listeners, this one also reports the position to
						// the canvas through moveDrag. x is made canvas-relative, while y only has
						// dragOffsetY removed.
						showPanelFrame(dragImage, x - 65 * MainFrames11Activity.x,
								y - dragOffsetY - 65 * MainFrames11Activity.x, 128
										* MainFrames11Activity.x, 128
										* MainFrames11Activity.x);

						// endDrag
						editorView.moveDrag(x - editorView.getLeft(), y - dragOffsetY);

					}
				}

			});

		}
		// Shown on every call, whether the strip was just built or already existed.
		galleryPanel.showPanel();

	}

	private void addTextItem(String text, String fontFile, int fillColor,
			int shadowColor, int shadowRadius) {
		// The new item sits 50 dp from the left and 260 dp above the canvas bottom, spans the
		// canvas width less 100 dp, and is 100 dp tall. For a 1080x1400 canvas with x = 2, it is
		// placed at (100, 880) with size 880x200.
		TextItem citem = new TextItem(this, text, 50 * x, editorView
				.getHeight() - 260 * x,
				editorView.getWidth() - 100 * MainFrames11Activity.x, 100 * MainFrames11Activity.x);
		editorView.addItem(citem);

		// Callers pass the literal "" to keep the default typeface.
		if (fontFile != "")
			citem.setFont(Typeface.createFromAsset(getAssets(), fontFile),
					fontFile);
		if (fontFile != "")
			citem.setFont(Typeface.createFromAsset(getAssets(), fontFile),
					fontFile);
		citem.setShadowColor(shadowColor);
		// The last parameter goes to setTextSize. Callers pass 1, or the size chosen on the panel.
		citem.setTextSize(shadowRadius);
		citem.setTextColor(fillColor);
		citem.refresh();

		if (textTools != null) {
			// Binding loads the new item's settings into the text panel.
			textTools.bindTextItem(citem);
		}
	}

	private void initTextTools() {
		if (textTools == null) {

			ViewGroup frame = (ViewGroup) findViewById(R.id.mViewTools50);

			// Each change edits the selected TextItem. When no text item is selected, it creates
			// one with placeholder text that carries only the changed setting, and other values
			// default to white fill and black shadow.
			textTools = new TextPanel(this, frame, new ToolListener() {

				@Override
				public void onFontChanged(String file) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setFont(
								Typeface.createFromAsset(getAssets(), file),
								file);

					} else {
						addTextItem("FreArt", file, Color.WHITE, Color.BLACK,
								1);
					}
				}

				@Override
				public void onSizeChanged(int value) {

					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setTextSize(value);
					} else {
						addTextItem("FreArt", "", Color.WHITE, Color.BLACK,
								value);
					}
				}

				@Override
				public void onColorChanged(int color) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setTextColor(color);
					} else
						addTextItem("FreArt", "", color, Color.BLACK, 1);
				}

				@Override
				public void onTextChanged(String value) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setText(value);
					} else
						addTextItem(value, "", Color.WHITE, Color.BLACK, 1);
				}

				@Override
				public void onShadowColorChanged(int color) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setShadowColor(color);
					} else
						addTextItem("FreArt", "", Color.WHITE, color, 1);
				}

			});
			// When a canvas exists, the panel is bound to it, reset and hidden straight after
			// creation. Without a canvas it stays shown and unbound.
			textTools.show();

			if (editorView != null) {
				editorView.setTextPanel(textTools);
				textTools.reset();
				textTools.hide();
			}

		}
	}

	private void initFontTools() {
		if (fontTools == null) {

			// The strip is a new RelativeLayout added to mainDemo, 50 dp tall at its bottom. For a
			// 1920 px tall frame with x = 2, it starts at y = 1820.
			final FrameLayout frame = (FrameLayout) findViewById(R.id.mainDemo);
			int height = frame.getHeight();
			int width = frame.getWidth();

			RelativeLayout auxFrame = new RelativeLayout(this);
			frame.addView(auxFrame);

			showPanelFrame(auxFrame, 0, height - 50 * x, width, 50 * x);

			fontTools = new FontPanel(this, auxFrame, new ToolListener() {

				@Override
				public void onFontChanged(String file) {

					// Only font changes are handled; with no text selected, a new text item is
					// created in that font.
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setFont(
								Typeface.createFromAsset(getAssets(), file),
								file);

					} else {
						addTextItem("FreArt", file, Color.WHITE, Color.BLACK,
								1);
					}

				}

				@Override
				public void onSizeChanged(int value) {
				}

				@Override
				public void onColorChanged(int color) {

				}

				@Override
				public void onTextChanged(String value) {
				}

				@Override
				public void onShadowColorChanged(int color) {

				}

			});

		}
		fontTools.show();

	}

	private void initColorTools() {
		if (colorTools == null) {
			final FrameLayout frame = (FrameLayout) findViewById(R.id.mainDemo);
			int height = frame.getHeight();
			int width = frame.getWidth();

			RelativeLayout auxFrame = new RelativeLayout(this);
			frame.addView(auxFrame);

			showPanelFrame(auxFrame, 0, height - 50 * x, width, 50 * x);

			colorTools = new ColorPanel(this, auxFrame, new ToolListener() {

				@Override
				public void onFontChanged(String file) {

				}

				@Override
				public void onSizeChanged(int value) {
				}

				@Override
				public void onColorChanged(int color) {

					// Applies only to a selected text item; without one, a colour choice does
					// nothing.
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setTextColor(color);
					}

				}

				@Override
				public void onTextChanged(String value) {
				}

				@Override
				public void onShadowColorChanged(int color) {

				}

			});

		}
		colorTools.show();

	}

	private void initBwColorTools() {
		if (bwColorTools == null) {
			final FrameLayout frame = (FrameLayout) findViewById(R.id.mainDemo);
			int height = frame.getHeight();
			int width = frame.getWidth();

			RelativeLayout auxFrame = new RelativeLayout(this);
			frame.addView(auxFrame);

			showPanelFrame(auxFrame, 0, height - 50 * x, width, 50 * x);

			// Size, colour and shadow colour apply only to a selected text item. Unlike the text
			// panel, this panel never creates new text.
			bwColorTools = new BwColorPanel(this, auxFrame, new ToolListener() {

				@Override
				public void onFontChanged(String file) {

				}

				@Override
				public void onSizeChanged(int value) {

					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setTextSize(value);
					}
				}

				@Override
				public void onColorChanged(int color) {

					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setTextColor(color);
					}

				}

				@Override
				public void onTextChanged(String value) {
				}

				@Override
				public void onShadowColorChanged(int color) {
					if (CurrentSelection.selected instanceof TextItem) {
						TextItem citem = (TextItem) CurrentSelection.selected;
						citem.setShadowColor(color);
					}
				}

			});

		}
		bwColorTools.show();

	}

	private void initFilterTools() {
		if (filterPanel == null) {
			final FrameLayout frame = (FrameLayout) findViewById(R.id.mainDemo);
			int height = frame.getHeight();
			int width = frame.getWidth();

			RelativeLayout filterFrame = new RelativeLayout(this);
			frame.addView(filterFrame);
			// A 120 dp strip at the bottom of mainDemo. Its caller shows the panel.
			showPanelFrame(filterFrame, 0, height - 120 * x, width, 120 * x);

			filterPanel = new FilterPanel(this, filterFrame,
					new ItemListener() {

						@Override
						public void onItemSelected(Object event) {

							// A Bitmap event is an overlay blended onto the item's getBitmap().
							// Any other event is read as an Integer filter id. In both cases the
							// result goes to setFilteredBitmap, and the item's own bitmap is left
							// as the source for the next filter.
							if (event instanceof Bitmap) {
								Bitmap overlay = (Bitmap) event;
								if (CurrentSelection.selected != null
										&& CurrentSelection.selected instanceof BackgroundItem) {
									BackgroundItem item = ((BackgroundItem) CurrentSelection.selected);
									Bitmap bmp1 = item.getBitmap();
									Bitmap result = filterPanel.blend(bmp1,
											overlay);
									item.setFilteredBitmap(result);
								}
								if (CurrentSelection.selected != null
										&& CurrentSelection.selected instanceof PhotoItem) {
									PhotoItem item = ((PhotoItem) CurrentSelection.selected);
									Bitmap bmp1 = item.getBitmap();
									Bitmap result = filterPanel.blend(bmp1,
											overlay);
									item.setFilteredBitmap(result);
								}
							} else {
								if (CurrentSelection.selected != null
										&& CurrentSelection.selected instanceof BackgroundItem) {
									BackgroundItem item = ((BackgroundItem) CurrentSelection.selected);
									Bitmap bmp1 = item.getBitmap();
									int filterId = (Integer) event;
									item.setFilteredBitmap(filterPanel.applyFilter(
											filterId, bmp1));
								}
								if (CurrentSelection.selected != null
										&& CurrentSelection.selected instanceof PhotoItem) {
									PhotoItem item = ((PhotoItem) CurrentSelection.selected);
									Bitmap bmp1 = item.getBitmap();
									int filterId = (Integer) event;
									item.setFilteredBitmap(filterPanel.applyFilter(
											filterId, bmp1));
								}
							}
						}

						@Override
						public void onItemChanged(Object item, Object event) {
						}

					});

		}

	}

	/**
	 * Places a view inside a FrameLayout parent using margins, with every value cut to an int. For
	 * example, y = 1440.7 gives a top margin of 1440.
	 */
	public void showPanelFrame(View frame, float x, float y, float w, float h) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) w, (int) h);
		params.leftMargin = (int) x;
		params.topMargin = (int) y;
		frame.setLayoutParams(params);

	}

	public void onTapSendEmail(View v) {

		// hide open panels and deselect the current item
		if (PanelHolder.openPanel != null
				&& PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();
		if (galleryPanel != null && galleryPanel.isPanelVisible())
			galleryPanel.hidePanel();

		if (CurrentSelection.selected != null
				&& CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		try {

			final LayoutCanvas canvas = editorView;
			final LoadingDialog progress = new LoadingDialog(this,
					"Proccessing ...");
			progress.show();

			// Deselection above runs before this 3000 ms delay, so the canvas is rendered with no
			// item active while the loading dialog is shown.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					try {

						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						// The drawing cache is the rendered canvas. It is destroyed after the file
						// is written, and also in the catch.
						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap bmp = canvas.getDrawingCache();

						String path = Environment
								.getExternalStorageDirectory().toString();
						File file = new File(path + "/"
								+ getString(R.string.saveSdcard) + "/");

						if (!file.exists()) {
							file.mkdirs();
						}

						// A fixed name, so each share overwrites the previous export.
						// savedPath must be set before ShareTask runs, because the task reads
						// it.
						String filename = "layout" + ".jpg";

						AppUtils.savedPath = path + "/"
								+ getString(R.string.saveSdcard) + "/"
								+ filename;

						// The JPEG is compressed at quality 100 into memory, then written to the
						// file in one call, with the stream closed in finally.
						ByteArrayOutputStream fOut = new ByteArrayOutputStream();

						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.close();

						File f = new File(file, filename);
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(fOut.toByteArray());
						} finally {
							fos.close();
						}

						// Registers the file with the media store as an image.
						String[] v1 = new String[1];
						v1[0] = path + "/"
								+ getString(R.string.saveSdcard) + "/"
								+ filename;

						String[] v2 = new String[1];

						v2[0] = "image/*";

						MediaScannerConnection.scanFile(
								MainFrames11Activity.this, v1, v2, null);

						canvas.destroyDrawingCache();

						progress.dismiss();

						// The task shows its own wait dialog and starts the chooser after 1000 ms,
						// reading AppUtils.savedPath set above.
						new ShareTask().execute("gmail");

						if (tracker != null)
							tracker.stopTracking();

						// The interstitial appears only after a successful load. A failed export
						// skips it.
						if (adLoaded) interstitialAd.show();

					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progress.dismiss();
						AppUtils.showToast(MainFrames11Activity.this,
								"Image can't share, Please try later");
					}

				}
			}, 3000);

		} catch (Exception e) {
		}

		// Runs immediately, before the delayed export.
		leftMenu.hide();

	}

	/**
	 * Same export as onTapSendEmail, overwriting the same file, but ShareTask is given "facebook".
	 */
	public void onTapShareFB(View v) {
		// hide open panels and deselect the current item
		if (PanelHolder.openPanel != null
				&& PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();
		if (galleryPanel != null && galleryPanel.isPanelVisible())
			galleryPanel.hidePanel();

		if (CurrentSelection.selected != null
				&& CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		try {
			
			final LayoutCanvas canvas = editorView;
			final LoadingDialog progress = new LoadingDialog(this,
					"Proccessing ...");
			progress.show();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					try {
						
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap bmp = canvas.getDrawingCache();

						String path = Environment
								.getExternalStorageDirectory().toString();
						File file = new File(path + "/"
								+ getString(R.string.saveSdcard) + "/");

						if (!file.exists()) {
							file.mkdirs();
						}

						String filename = "layout" + ".jpg";

						AppUtils.savedPath = path + "/"
								+ getString(R.string.saveSdcard) + "/"
								+ filename;

						ByteArrayOutputStream fOut = new ByteArrayOutputStream();

						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.close();

						File f = new File(file, filename);
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(fOut.toByteArray());
						} finally {
							fos.close();
						}

						String[] v1 = new String[1];
						v1[0] = path + "/"
								+ getString(R.string.saveSdcard) + "/"
								+ filename;

						String[] v2 = new String[1];

						v2[0] = "image/*";

						MediaScannerConnection.scanFile(
								MainFrames11Activity.this, v1, v2, null);

						canvas.destroyDrawingCache();

						progress.dismiss();

						new ShareTask().execute("facebook");

						if (tracker != null)
							tracker.stopTracking();

						if (adLoaded) interstitialAd.show();

					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progress.dismiss();
						AppUtils.showToast(MainFrames11Activity.this,
								"Image can't share, Please try later");
					}

				}
			}, 3000);

		} catch (Exception e) {
		}

		leftMenu.hide();
	}

	/**
	 * Same export as the email path. Instead of a chooser, it opens ShareActivity once the file
	 * and AppUtils.savedPath are in place.
	 */
	public void openShareScreen(View v) {

		// hide open panels and deselect the current item
		if (PanelHolder.openPanel != null
				&& PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();
		if (galleryPanel != null && galleryPanel.isPanelVisible())
			galleryPanel.hidePanel();

		if (CurrentSelection.selected != null
				&& CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		try {
		
			final LayoutCanvas canvas = editorView;
			final LoadingDialog progress = new LoadingDialog(this,
					"Proccessing ...");
			progress.show();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					try {
					
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap bmp = canvas.getDrawingCache();

						String path = Environment
								.getExternalStorageDirectory().toString();
						File file = new File(path + "/"
								+ getString(R.string.saveSdcard) + "/");

						if (!file.exists()) {
							file.mkdirs();
						}

						String filename = "layout" + ".jpg";

						AppUtils.savedPath = path + "/"
								+ getString(R.string.saveSdcard) + "/"
								+ filename;

						ByteArrayOutputStream fOut = new ByteArrayOutputStream();

						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.close();

						File f = new File(file, filename);
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(fOut.toByteArray());
						} finally {
							fos.close();
						}

						String[] v1 = new String[1];
						v1[0] = path + "/"
								+ getString(R.string.saveSdcard) + "/"
								+ filename;

						String[] v2 = new String[1];

						v2[0] = "image/*";

						MediaScannerConnection.scanFile(
								MainFrames11Activity.this, v1, v2, null);

						canvas.destroyDrawingCache();

						progress.dismiss();

						Intent i = new Intent(MainFrames11Activity.this,
								ShareActivity.class);
						startActivity(i);

						if (tracker != null)
							tracker.stopTracking();

						if (adLoaded) interstitialAd.show();

					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progress.dismiss();
						AppUtils.showToast(MainFrames11Activity.this,
								"Image can't share, Please try later");
					}

				}
			}, 3000);

		} catch (Exception e) {
		}

		leftMenu.hide();
	}

	public void onTapLikeApp(View view) {
		try {
			// Opens the app's store page. If no activity handles the link, the exception is
			// ignored and only the menu closes.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ getPackageName())));
		} catch (ActivityNotFoundException anfe) {
		}
		leftMenu.hide();
	}

	/**
	 * Saves a new, uniquely named JPEG to AppUtils.getSaveDirectory() instead of overwriting a
	 * fixed share file.
	 */
	public void onTapSaveSDCard(View v) {
		// hide open panels and deselect the current item
		if (PanelHolder.openPanel != null
				&& PanelHolder.openPanel.isShowing())
			PanelHolder.openPanel.hide();
		if (galleryPanel != null && galleryPanel.isPanelVisible())
			galleryPanel.hidePanel();

		if (CurrentSelection.selected != null
				&& CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		leftMenu.hide();

		try {

			final LayoutCanvas canvas = editorView;
			final LoadingDialog progress = new LoadingDialog(this,
					"Exporting to Gallery ...");
			progress.show();

			// The ad, if loaded, is shown at 2000 ms, before the export that runs at 4000 ms.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					if (adLoaded) interstitialAd.show();

				}
			}, 2000);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					try {
					
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null)
							tracker.startTracking();

						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap bmp = canvas.getDrawingCache();

						// The timestamp suffix gives each save its own name, so earlier exports
						// are kept.
						String fn = AppUtils.replaceChar(AppUtils.replaceChar(
								AppUtils.replaceChar("layout" + AppUtils.timestamp(), '-'),
								'_'), ':').trim();
						String filename = fn + ".jpg";

						ByteArrayOutputStream fOut = new ByteArrayOutputStream();

						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.close();

						File f = new File(AppUtils.getSaveDirectory(), filename);
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(fOut.toByteArray());
						} finally {
							fos.close();
						}

						String[] v1 = new String[1];
						v1[0] = AppUtils.getSaveDirectory() + f.getName();

						String[] v2 = new String[1];

						v2[0] = "image/*";

						MediaScannerConnection.scanFile(
								MainFrames11Activity.this, v1, v2, null);

						canvas.destroyDrawingCache();

						progress.dismiss();

						if (tracker != null)
							tracker.stopTracking();

						// The toast names the standard Pictures directory constant as the place of
						// the save.
						AppUtils.showToast(MainFrames11Activity.this,
								"Photo saved to phone storage or SD card ("
										+ Environment.DIRECTORY_PICTURES + ")");

					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						progress.dismiss();
						AppUtils.showToast(MainFrames11Activity.this,
								"Image can't save, Please try later");
					}

				}
			}, 4000);

		} catch (Exception e) {
			// Reached only when setting up the dialog or the timers fails. Failures inside the
			// delayed export show their own toast.
			AppUtils.showToast(MainFrames11Activity.this,
					"Image can't save, Please try later");
		}

	}

	/**
	 * Waits 1000 ms in the background, then starts the chooser for the named channel from
	 * savedPath. Only "twitter", "gmail", "instagram" and "facebook" are handled; other names
	 * do nothing.
	 */
	private class ShareTask extends AsyncTask<String, Void, Void> {

		/**
		 * Captured in a field so onPreExecute can build the dialog on the UI thread.
		 */
		Context context = MainFrames11Activity.this;
		/**
		 * Channel name used in the install toast. It stays null when the parameter matches no
		 * known name.
		 */
		String shareChannel;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog = new LoadingDialog(context, "Please wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

				// The 1000 ms wait runs off the UI thread. An empty parameter list throws here and
				// is caught, so no chooser starts.
				Thread.sleep(1000);

				if (params[0].toString().equals("twitter")) {
					shareChannel = "twitter";
					
					shareToMatchingApps("twitter",
							AppUtils.savedPath.toString(), shareLink);

				} else if (params[0].toString().equals("gmail")) {
					shareChannel = "gmail";
					shareToMatchingApps("gmail",
							AppUtils.savedPath.toString(), shareLink);

				} else if (params[0].toString().equals("instagram")) {
					shareChannel = "instagram";
					shareToMatchingApps("instagram",
							AppUtils.savedPath.toString(), shareLink);

				} else if (params[0].toString().equals("facebook")) {
					shareChannel = "facebook";
					shareToMatchingApps("facebook",
							AppUtils.savedPath.toString(), shareLink);
				}

			} catch (Exception e) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {

				progressDialog.dismiss();

				// The flag reflects the latest share attempt. A false value, including from an
				// earlier attempt, produces the install toast naming the channel.
				if (!shareStarted)
					AppUtils.showToast(MainFrames11Activity.this,
							"Install " + shareChannel
									+ " to share your image");

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Queries every activity that accepts ACTION_SEND with image/jpeg and keeps those whose
	 * lowercased package or activity name contains appName, so callers pass lowercase names. Each
	 * kept activity gets an intent with the link, the image file and its package set. The first
	 * becomes the chooser's main intent and the rest are offered as initial intents. With no
	 * matches but some handlers, remove(0) throws and shareStarted becomes false. With no handlers
	 * at all, the method returns and leaves the flag unchanged.
	 */
	private void shareToMatchingApps(String appName, String imgPath, String link) {
		try {
			// collect the send intents of the apps matching appName
			List<Intent> targetedShareIntents = new ArrayList<Intent>();

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");

			List<ResolveInfo> resInfos = getPackageManager()
					.queryIntentActivities(shareIntent, 0);

			if (!resInfos.isEmpty()) {
				for (ResolveInfo info : resInfos) {
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("image/jpeg");

					if (info.activityInfo.packageName.toLowerCase().contains(
							appName)
							|| info.activityInfo.name.toLowerCase().contains(
									appName)) {

						// set extra text with the link.
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, link);
						// set image file.
						targetedShareIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(new File(imgPath)));

						targetedShareIntent
								.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShareIntent);

					}
				}
			} else {
				return;
			}

			// For two matches, the chooser wraps the first and adds the second through
			// EXTRA_INITIAL_INTENTS.
			Intent chooser = Intent.createChooser(targetedShareIntents.remove(0),
					"Select app to share");
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[] {}));

			startActivity(chooser);
			// Set only after startActivity returns without throwing.
			shareStarted = true;

		} catch (Exception e) {
			shareStarted = false;
		}

	}

}
