/*
 * Runs a collage editor screen. A DrawingCanvas fills the mainDemo frame, and tool panels are
 * built on first use and then reused; their ItemListener and ToolListener callbacks act on the
 * static CurrentSelection.selected item or on canvasView. PanelHolder.openPanel is read as the one
 * panel to hide before another takes the screen. onCreate waits one second before building the
 * first canvas and the layout list so the frame has its measured size. Each export renders the
 * canvas drawing cache to a JPEG, registers it with the media scanner, and then shares it through
 * ShareAppTask, opens ShareActivity, or only reports the save.
 */
package com.obronor.main;

import android.app.Activity;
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;
import com.obronor.canvas.LayerItem;
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.DrawingCanvas;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.listener.ToolListener;
import com.obronor.lib.panel.BackgroundPanel;
import com.obronor.lib.panel.BwColorPanel;
import com.obronor.lib.panel.ColorPanel;
import com.obronor.lib.panel.EffectPanel;
import com.obronor.lib.panel.FavoritePanel;
import com.obronor.lib.panel.FilterPanel;
import com.obronor.lib.panel.FontPanel;
import com.obronor.lib.panel.HistoryPanel;
import com.obronor.lib.panel.LayoutPanel2;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.lib.panel.TextPanel;
import com.obronor.lib.tracker.AnalyticsTracker;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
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
import java.util.List;

public class MainFreArt11Activity extends Activity {

	/**
	 * Pixels per dp, set once in onCreate and used to turn every dp constant in this class into
	 * pixels; for example, on a density 2.0 display it is 2, so a 160 dp strip becomes 320 px.
	 * Being static, it holds the value set by the most recent onCreate.
	 */
	static public float dpScale = 1f;
	/**
	 * Event time of the last back press that showed the exit toast. It stays 0 until then, and a
	 * second press within 2000 ms of it closes the activity.
	 */
	private long lastBackPressTime;

	/**
	 * Slide-in menu built in onCreate. onTapScreen hides it unconditionally, so every tap handler
	 * that calls onTapScreen needs onCreate to have run.
	 */
	MenuAnimator leftMenu;

	/**
	 * Replaced on every loadLayout call and null until the first one, which is why listeners check
	 * it before applying effects or backgrounds.
	 */
	DrawingCanvas canvasView;
	/**
	 * Bottom strip built by initGalleryPanel together with all its gallery listeners; null until
	 * the first call there.
	 */
	ToolPanel toolPanel;

	BackgroundPanel backgroundPanel;

	TextPanel textPanel;
	FontPanel fontPanel;
	FilterPanel filterPanel;
	ColorPanel colorPanel;
	BwColorPanel bwColorPanel;

	EffectPanel effectPanel;

	/**
	 * Set by ShareAppTask.onPreExecute and dismissed by its onShareDone.
	 */
	LoadingDialog progressDialog;

	/**
	 * Floating drag preview, looked up on the first drag start and shared by all four gallery
	 * listeners.
	 */
	ImageView dragImage;

	LayoutPanel2 layoutPanel;
	FavoritePanel favoritePanel;
	HistoryPanel historyPanel;

	/**
	 * Starts in dp, and onCreate turns it into pixels. Drop and drag positions are moved up by
	 * this amount so the item sits above the finger instead of under it.
	 */
	float touchOffsetY = 45;
	float bottomOffset = 55;

	/**
	 * Requested once per onCreate; the export paths show it only after adLoaded has become true.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Set to true only from onAdLoaded; it is never set to false in this class.
	 */
	private boolean adLoaded = false;


	/**
	 * Store listing link for this package, sent as the EXTRA_TEXT caption in shareViaApp.
	 */
	String shareUrl;
	/**
	 * Set to true by shareViaApp when a chooser is started. onShareDone reads it to decide on the
	 * install toast and then sets it back to false.
	 */
	Boolean shareLaunched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires window features to be requested before setContentView, so this
		// call must stay above that line.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		shareLaunched = false;
		String packageName = getPackageName();
		shareUrl = "https://play.google.com/store/apps/details?id=" + packageName;
		setContentView(R.layout.activity_main_freart11);

		// Converting 1 dip gives the pixels per dp, for example 3.0 on a density 3.0 screen.
		dpScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.getApplicationContext().getResources().getDisplayMetrics());

		// Scales in place, so the dp values in the field initialisers become pixels; running this
		// a second time on the same instance would scale them twice.
		touchOffsetY = touchOffsetY * dpScale;
		bottomOffset = bottomOffset * dpScale;

		leftMenu = new MenuAnimator(this, (ViewGroup) findViewById(R.id.viewMenuLeft));
		leftMenu.hide();

		// Before the first layout pass, getWidth and getHeight of the frame return 0. The
		// one-second delay gives that pass time to run, so the canvas and panels built inside get
		// real sizes.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// A Text tap before this may have made the canvas already.
				if (canvasView == null) loadLayout(null);
				// initTextPanel calls canvasView.setTextPanel, so the canvas must exist first;
				// that is why loadLayout is called on the line above when needed.
				initTextPanel();

				// After load layout, show layout list
				
				if(layoutPanel==null){
					// If a Layout tap already built the panel during the first second, it is
					// reused here.
					FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);
					RelativeLayout mViewToolPanel = new RelativeLayout(MainFreArt11Activity.this);
					myLayoutView.addView(mViewToolPanel);
					// Insets the panel 25 dp on each side and 5 dp top and bottom; for example, a
					// 400 px wide, 700 px high frame at dpScale 1 gives x=25, y=5, width 350,
					// height 690.
					setViewBounds(mViewToolPanel, 25 * dpScale, 5 * dpScale, myLayoutView.getWidth() - 50 * dpScale, myLayoutView.getHeight() - 10 * dpScale);
					layoutPanel = new LayoutPanel2(MainFreArt11Activity.this, mViewToolPanel, new ItemListener() {

						@Override
						public void onItemChanged(Object item, Object data) {
						}

						@Override
						public void onItemSelected(Object item) {
							// The cast expects the layout panel to pass LayerItem objects to
							// onItemSelected.
							LayerItem layer = (LayerItem) item;
							// Rebuilds the canvas from the chosen layout, dropping the current
							// canvas, then closes the list.
							loadLayout(layer);
							layoutPanel.hide();

						}
					});
				}

				// Shown each time this delayed setup runs, whether the panel was just built or
				// already existed.
				layoutPanel.show();
			}
		}, 1000);

		AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));

		// The interstitial is loaded here once; the save and share handlers show it later if it
		// finished loading.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// The only place adLoaded is set; a failed load leaves it false, so no ad is
				// shown.
				adLoaded = true;
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

		});
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * onTapScreen hides leftMenu, so the menu has to be shown after it; reversing the two lines
	 * would open and then close the menu.
	 */
	public void onTapMenuLeft(View v) {
		onTapScreen(v);
		leftMenu.show();
	}

	/**
	 * openShareScreen hides the panels again and then exports after a delay.
	 */
	public void onTapShareLayout(View v) {
		onTapScreen(v);
		openShareScreen(v);
	}

	/**
	 * initGalleryPanel builds the strip on first use and shows it on every call.
	 */
	public void onTapMenuTools(View v) {
		onTapScreen(v);

		initGalleryPanel();

	}

	/**
	 * Uses the same build as the delayed step in onCreate, and whichever runs first creates the
	 * panel. Each tap shows it again; a tap does not toggle it closed.
	 */
	public void onTapLayoutTools(View v) {
		onTapScreen(v);

		// init tool panel

		if (layoutPanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);
			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);

			setViewBounds(mViewToolPanel, 25 * dpScale, 5 * dpScale, myLayoutView.getWidth() - 50 * dpScale, myLayoutView.getHeight() - 10 * dpScale);

			layoutPanel = new LayoutPanel2(this, mViewToolPanel, new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {
				}

				@Override
				public void onItemSelected(Object item) {
					LayerItem layer = (LayerItem) item;
					loadLayout(layer);
					layoutPanel.hide();

				}
			});
		}

		layoutPanel.show();
	}

	

	/**
	 * Builds the history panel once, with the same 25/5 dp inset as the layout list. Picking an
	 * entry reloads the canvas from that LayerItem and closes the panel.
	 */
	public void onTapOpenHistoryTools(View v) {
		onTapScreen(v);
		if (historyPanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);
			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);

			setViewBounds(mViewToolPanel, 25 * dpScale, 5 * dpScale, myLayoutView.getWidth() - 50 * dpScale, myLayoutView.getHeight() - 10 * dpScale);

			historyPanel = new HistoryPanel(this, mViewToolPanel, new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {
				}

				@Override
				public void onItemSelected(Object item) {
					LayerItem layer = (LayerItem) item;
					loadLayout(layer);
					historyPanel.hide();

				}
			});
		}

		historyPanel.show();

	}

	/**
	 * Uses the same pattern as history: built once, inset 25/5 dp, and a pick reloads the canvas
	 * from the chosen LayerItem.
	 */
	public void onTapOpenFavoriteTools(View v) {
		onTapScreen(v);
		if (favoritePanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);
			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);

			setViewBounds(mViewToolPanel, 25 * dpScale, 5 * dpScale, myLayoutView.getWidth() - 50 * dpScale, myLayoutView.getHeight() - 10 * dpScale);

			favoritePanel = new FavoritePanel(this, mViewToolPanel, new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {
				}

				@Override
				public void onItemSelected(Object item) {
					LayerItem layer = (LayerItem) item;
					loadLayout(layer);
					favoritePanel.hide();

				}
			});
		}

		favoritePanel.show();

	}

	public void onTapTextTools(View v) {
		onTapScreen(v);
		// A tap in the first second comes before the delayed onCreate setup, so it makes the
		// canvas and the panel as that setup does.
		if (canvasView == null) loadLayout(null);
		initTextPanel();
		// Works as a toggle. On opening, it fills the panel from the selected text item if there
		// is one, and otherwise clears it.
		if (textPanel.isShowing()) {
			textPanel.hide();
		} else {
			textPanel.show();
			// instanceof is false for null, so with nothing selected the panel is reset.
			if (CurrentSelection.selected instanceof TextItem) {
				textPanel.bindTextItem((TextItem) CurrentSelection.selected);
			} else {
				textPanel.reset();
			}
		}
	}

	/**
	 * Builds the effect panel inside the mViewTools50 container, which the text panel also uses.
	 * The first tap builds and shows it; later taps toggle it.
	 */
	public void onTapEffectTools(View v) {
		onTapScreen(v);
		if (effectPanel == null) {
			RelativeLayout mViewToolPanel = (RelativeLayout) findViewById(R.id.mViewTools50);

			effectPanel = new EffectPanel(this, mViewToolPanel, new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {
					CanvasItem layer = (CanvasItem) item;
					// Applies the effect only for a non-null item with Bitmap data; any other call
					// clears the effect by passing null.
					if (layer != null && data instanceof Bitmap) {
						if (canvasView != null) {
							canvasView.applyEffect((Bitmap) data);
						}
					} else if (canvasView != null) {
						canvasView.applyEffect(null);
					}

				}

				@Override
				public void onItemSelected(Object item) {

				}
			});

			effectPanel.show();
		} else if (effectPanel.isShowing()) {
			effectPanel.hide();
		} else {
			effectPanel.show();
		}
	}

	/**
	 * onTapScreen closes menus and panels before the about screen starts.
	 */
	public void onTapAboutApp(View v) {
		onTapScreen(v);
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	/**
	 * Shared reset before most tap actions, in this order: close the menu, hide the open panel,
	 * hide the tool strip, then deactivate the selected item. Null checks cover panels that were
	 * never built, but leftMenu must exist.
	 */
	public void onTapScreen(View v) {
		leftMenu.hide();
		
		// Hide active panel
		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
			PanelHolder.openPanel.hide();
		}

		// Hide tool panel
		if (toolPanel != null && toolPanel.isPanelVisible()) {
			toolPanel.hidePanel();
		}

		// UnSelect current layer
		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}
	}

	/**
	 * Swaps in a new canvas sized to the whole frame, from the given layout or empty when null. It
	 * then attaches the touch and action listeners and puts the canvas at child index 0, so panels
	 * added to the frame later draw above it.
	 */
	private void loadLayout(LayerItem layoutItem) {

		FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);

		// The old canvas is removed so that the frame only ever holds one canvas.
		if (canvasView != null) {
			myLayoutView.removeView(canvasView);
		}

		if (layoutItem != null) {
			// Load with selected layer
			canvasView = new DrawingCanvas(layoutItem, getApplicationContext(), 0, 0, myLayoutView.getWidth(), myLayoutView.getHeight());
		} else {
			// Load with empty layout
			canvasView = new DrawingCanvas(this.getApplicationContext(), 0, 0, myLayoutView.getWidth(), myLayoutView.getHeight());
		}

		// This is where you set the listener
		canvasView.setCanvasListener(new CanvasListener() {

			@Override
			public void onCanvasTouched() {

				// Touching the canvas closes the tool strip and any open panel except the
				// background panel, which stays open while a background is being picked.
				if (toolPanel != null) {
					toolPanel.hidePanel();
				}

				// Hide active panel
				if (PanelHolder.openPanel != null && PanelHolder.openPanel != backgroundPanel) {
					PanelHolder.openPanel.hide();
				}

			}

		});

		// The canvas reports its buttons as action name strings. The checks are separate ifs, but
		// the names differ, so each call runs at most one branch.
		canvasView.setActionListener(new ActionListener() {

			@Override
			public void onAction(String actionName) {

				// Filter button
				if (actionName.equals("SHOWFILTER")) {
					// Before the filter panel opens, the tool strip and any other open panel are
					// closed; the filter panel itself is left alone so that it is not hidden and
					// reshown.
					if (toolPanel != null && toolPanel.isPanelVisible()) {
						toolPanel.hidePanel();
					}
					if (PanelHolder.openPanel != null && PanelHolder.openPanel != filterPanel) {
						PanelHolder.openPanel.hide();
					}

					// initFilterPanel only builds the panel, so showing it is done here.
					if (filterPanel == null) {
						// init filter tools now
						initFilterPanel();
					}
					filterPanel.show();
				}

				// Edit text button
				if (actionName.equals("EDITTEXT")) {
					// On first use, initTextPanel builds the panel and leaves it hidden, so the
					// show below is always needed.
					initTextPanel();
					if (PanelHolder.openPanel != null && PanelHolder.openPanel != textPanel) {
						PanelHolder.openPanel.hide();
					}
					textPanel.show();
				}

				// Select Font button
				if (actionName.equals("EDITFONT")) {
					// The font, colour and black-and-white panels are each built on first use and
					// shown by their own init method; the open panel is not hidden for them.
					initFontPanel();
				}

				// Edit Color button
				if (actionName.equals("EDITCOLOR")) {
					initColorPanel();
				}

				if (actionName.equals("EDITBWCOLOR")) {
					initBwColorPanel();
				}

				// If initGalleryPanel runs here, it already shows the strip; toggleFrame then
				// switches the strip's content, and showPanel makes sure it is visible.
				if (actionName.equals("SHOWFRAMES")) {
					if (PanelHolder.openPanel != null) {
						PanelHolder.openPanel.hide();
					}

					if (toolPanel == null) {
						// init tool panel
						initGalleryPanel();
					}

					toolPanel.toggleFrame();
					toolPanel.showPanel();
				}

				// Works like SHOWFRAMES but switches the strip to the gallery view instead of
				// toggling frames.
				if (actionName.equals("SHOWGALLERY")) {
					if (PanelHolder.openPanel != null) {
						PanelHolder.openPanel.hide();
					}

					if (toolPanel == null) {
						// init tool panel
						initGalleryPanel();
					}
					toolPanel.showGallery();
		
					toolPanel.showPanel();
				}

			}
		});

		// Index 0 places the canvas beneath every panel view that was added to the frame.
		myLayoutView.addView(canvasView, 0);

		// textPanel is still null on the first load from onCreate; initTextPanel sets it on the
		// canvas once the panel exists.
		canvasView.setTextPanel(textPanel);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts on ACTION_DOWN and undoes one level per press: the open panel, then the tool
		// strip, then the selection, and only then the exit check.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				boolean handled = false;
				// Closing a panel or deselecting leaves the key unhandled
				if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
					PanelHolder.openPanel.hide();
				} else if (toolPanel != null && toolPanel.isPanelVisible()) {
					toolPanel.hidePanel();
				} else if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
					// Unselect
					CurrentSelection.selected.deactivate();
				} else {
					// Down time counts from boot, so with the starting value of 0 the first press
					// normally shows the toast. For example, a toast at 10000 ms followed by a
					// press at 11500 ms closes the activity; a press at 12500 ms shows the toast
					// again instead.
					if (event.getDownTime() - lastBackPressTime < 2000) {
						finish();
					} else {
						String text = "Press again to exit.";
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
						// Saves this press's time so the next press is measured against it.
						lastBackPressTime = event.getEventTime();
					}
					handled = true;
				}
				return handled;

			// Key up is not handled here and falls through to return false.
			case KeyEvent.ACTION_UP:
				break;
			}
		}

		return false;
	}

	/**
	 * Closes any open panel, then on the first call builds a 160 dp strip along the bottom of the
	 * frame and registers the sticker, gallery, mask and frame listeners. It shows the strip on
	 * every call.
	 */
	private void initGalleryPanel() {

		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
			PanelHolder.openPanel.hide();
		}

		if (toolPanel == null) {
			// init tool panel
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);

			// For example, with a 1920 px high frame at dpScale 3, toolHeight is 480 and the
			// strip's top is at 1440.
			float toolWidth = myLayoutView.getWidth();
			float toolHeight = 160 * dpScale;
			toolPanel = new ToolPanel(myLayoutView, 0, myLayoutView.getHeight() - toolHeight, toolWidth, toolHeight);
			toolPanel.showStickerAsset(new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {

				}

				@Override
				public void onItemSelected(Object item) {
					// A tapped sticker is dropped at the canvas centre, raised by 65 dp.
					// canvasView must already exist here.
					CanvasItem layer = (CanvasItem) item;
					if (layer.bitmap != null) {
						canvasView.dropItem(layer, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * dpScale);
					}
				}
			});

			toolPanel.showStickerImage(new GalleryListener() {

				@Override
				public void onDragStart(Bitmap bmp) {
					// The preview is brought to the front so that it draws above the canvas and
					// the strip while the user drags.
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}
					dragImage.bringToFront();
					dragImage.setImageBitmap(bmp);

				}

				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {
					toolPanel.resetGalleryIcon();

				}

				@Override
				public void onDrop(Object bmp, MotionEvent event) {
					// Only CanvasItem drops are placed. The item lands only if the raised point is
					// above the strip's top, meaning the finger was released over the canvas; for
					// example, with touchOffsetY 90 and a release at rawY 1000, y 910 is used if
					// the strip starts below it.
					if (bmp instanceof CanvasItem) {
						CanvasItem layer = (CanvasItem) bmp;
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.GONE);
						if (rawY - touchOffsetY < toolPanel.getTop()) {
							canvasView.dropItem(layer, rawX, rawY - touchOffsetY);
						}
					}

				}

				@Override
				public void onDragMove(Bitmap bmp, MotionEvent event) {
					// Places a 128 dp square preview 65 dp left of the finger and touchOffsetY
					// plus 65 dp above it; at dpScale 2, a touch at (500, 1000) gives left 370,
					// top 780, size 256. Unlike the other three gallery listeners, this one does
					// not call canvasView.moveDrag.
					if (event != null) {
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.VISIBLE);

						setViewBounds(dragImage, rawX - 65 * dpScale, rawY - touchOffsetY - 65 * dpScale, 128 * dpScale, 128 * dpScale);
					}
				}

			});

			// For gallery photos, a tap replaces the bitmap of a selected BackgroundItem, or
			// otherwise adds the photo at the canvas centre. A drag drops a plain Bitmap through
			// dropBitmap.
			toolPanel.showGalleryImage(new GalleryListener() {

				@Override
				public void onDragStart(Bitmap bmp) {
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}
					dragImage.bringToFront();
					dragImage.setImageBitmap(bmp);
				}

				@Override
				public void onImageSelected(String path) {
					// instanceof already excludes null, so the first test does not change the
					// result.
					if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
						Bitmap bitmap = AppUtils.loadBitmap(path);
						BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;
						layer.setBitmap(bitmap);
					} else {
						Bitmap bmp = AppUtils.loadBitmap(path);
						canvasView.addBitmap(bmp, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * dpScale);
					}
				}

				@Override
				public void onGalleryReset(String path) {
					toolPanel.resetGalleryIcon();

				}

				@Override
				public void onDrop(Object bmp, MotionEvent event) {
					if (bmp instanceof Bitmap) {
						Bitmap bitmap = (Bitmap) bmp;
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.GONE);
						if (rawY - touchOffsetY < toolPanel.getTop()) {
							canvasView.dropBitmap(bitmap, rawX, rawY - touchOffsetY);
						}
					}

				}

				@Override
				public void onDragMove(Bitmap bmp, MotionEvent event) {
					if (event != null) {
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.VISIBLE);
						setViewBounds(dragImage, rawX - 65 * dpScale, rawY - touchOffsetY - 65 * dpScale, 128 * dpScale, 128 * dpScale);

						// move drag
						canvasView.moveDrag(rawX, rawY - touchOffsetY);
					}
				}
			});

			// With a BackgroundItem selected, the mask bitmap goes into the third argument of
			// setLayers and the second is null. Otherwise a new mask is added at the canvas
			// centre.
			toolPanel.showMaskAsset(new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {

				}

				@Override
				public void onItemSelected(Object item) {
					CanvasItem layer = (CanvasItem) item;
					if (layer.bitmap != null) {
						if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem currentLayer = (BackgroundItem) CurrentSelection.selected;
							currentLayer.setLayers(layer.id, null, layer.bitmap);
						} else {
							canvasView.addMask(layer, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * dpScale);
						}

					}

				}
			});

			// Mask drags use the same preview and strip-top check as the other drags and place the
			// item through dropMaskItem.
			toolPanel.showMaskImage(new GalleryListener() {

				@Override
				public void onDragStart(Bitmap bmp) {
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}
					dragImage.bringToFront();
					dragImage.setImageBitmap(bmp);
				}

				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {
					toolPanel.resetGalleryIcon();

				}

				@Override
				public void onDrop(Object bmp, MotionEvent event) {
					if (bmp instanceof CanvasItem) {
						CanvasItem layer = (CanvasItem) bmp;
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.GONE);
						if (rawY - touchOffsetY < toolPanel.getTop()) {
							canvasView.dropMaskItem(layer, rawX, rawY - touchOffsetY);
						}
					}

				}

				@Override
				public void onDragMove(Bitmap bmp, MotionEvent event) {
					if (event != null) {
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.VISIBLE);
						setViewBounds(dragImage, rawX - 65 * dpScale, rawY - touchOffsetY - 65 * dpScale, 128 * dpScale, 128 * dpScale);

						// move drag
						canvasView.moveDrag(rawX, rawY - touchOffsetY);
					}
				}
			});

			// Unlike masks, a frame passes its bitmap and overlay as the second and third
			// arguments of setLayers. Without a selected background, it is dropped at the canvas
			// centre.
			toolPanel.showFrameAsset(new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {

				}

				@Override
				public void onItemSelected(Object item) {
					CanvasItem layer = (CanvasItem) item;
					if (layer.bitmap != null) {
						if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem currentLayer = (BackgroundItem) CurrentSelection.selected;
							currentLayer.setLayers(layer.id, layer.bitmap, layer.overlay);
						} else {
							canvasView.dropFrameItem(layer, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * dpScale);
						}
					}
				}
			});

			// Frame drags end in dropFrameItem at the raised release point.
			toolPanel.showFrameImage(new GalleryListener() {

				@Override
				public void onDragStart(Bitmap bmp) {
					if (dragImage == null) {
						dragImage = (ImageView) findViewById(R.id.imgDrag);
					}
					dragImage.bringToFront();
					dragImage.setImageBitmap(bmp);
				}

				@Override
				public void onImageSelected(String path) {
				}

				@Override
				public void onGalleryReset(String path) {
					toolPanel.resetGalleryIcon();

				}

				@Override
				public void onDrop(Object bmp, MotionEvent event) {
					if (bmp instanceof CanvasItem) {
						CanvasItem layer = (CanvasItem) bmp;
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.GONE);
						if (rawY - touchOffsetY < toolPanel.getTop()) {
							canvasView.dropFrameItem(layer, rawX, rawY - touchOffsetY);
						}
					}

				}

				@Override
				public void onDragMove(Bitmap bmp, MotionEvent event) {
					if (event != null) {
						float rawX = event.getRawX();
						float rawY = event.getRawY();

						dragImage.setVisibility(ImageView.VISIBLE);

						setViewBounds(dragImage, rawX - 65 * dpScale, rawY - touchOffsetY - 65 * dpScale, 128 * dpScale, 128 * dpScale);

						// move drag
						canvasView.moveDrag(rawX, rawY - touchOffsetY);
					}
				}
			});
		}

		// Runs on every call, so calling this again only reshows the existing strip.
		toolPanel.showPanel();

	}

	/**
	 * Adds a text item 50 dp from the left, with its top 260 dp above the canvas bottom, its width
	 * the canvas width minus 100 dp and its height 100 dp. At dpScale 2 on a 1080×1600 canvas,
	 * that gives x=100, y=560, width 880, height 200.
	 */
	private void addTextLayer(String text, String fontName, int color, int outlineColor, int size) {

		float marginLeft = 50 * dpScale;
		float marginBottom = 260 * dpScale;

		TextItem textLayer = new TextItem(this, text, marginLeft, canvasView.getHeight() - marginBottom, canvasView.getWidth() - 100 * dpScale, 100 * dpScale);

		canvasView.addItem(textLayer);
		if (fontName != "") {
			Typeface font = Typeface.createFromAsset(getAssets(), fontName);
			textLayer.setFont(font, fontName);
		}

		if (fontName != "") {
			Typeface font = Typeface.createFromAsset(getAssets(), fontName);
			textLayer.setFont(font, fontName);
		}

		// All style values are set before refresh, so the item is redrawn once with the final
		// look.
		textLayer.setShadowColor(outlineColor);
		textLayer.setTextSize(size);
		textLayer.setTextColor(color);

		textLayer.refresh();

		// Binds the text panel to the new item when the panel exists.
		if (textPanel != null) {
			textPanel.bindTextItem(textLayer);
		}
	}

	/**
	 * Builds the text panel once in mViewTools50. Each callback edits the selected TextItem when
	 * there is one, and otherwise creates a new text layer with defaults (white text, black
	 * shadow, size 1) except for the property that changed. canvasView must be non-null, because
	 * setTextPanel is called on it.
	 */
	private void initTextPanel() {
		if (textPanel == null) {
			ViewGroup mViewToolPanel = (ViewGroup) findViewById(R.id.mViewTools50);

			textPanel = new TextPanel(this, mViewToolPanel, new ToolListener() {

				@Override
				public void onTextChanged(String newText) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setText(newText);
					} else {
						// With no text item selected, the typed text becomes a new layer rather
						// than being discarded.
						addTextLayer(newText, "", Color.WHITE, Color.BLACK, 1);
					}
				}

				@Override
				public void onColorChanged(int newColor) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setTextColor(newColor);
					} else {
						// Changes that carry no text create a layer with the placeholder text,
						// using the chosen value for that property.
						addTextLayer("FreArt", "", newColor, Color.BLACK, 1);
					}
				}

				@Override
				public void onFontChanged(String fontName) {
					if (CurrentSelection.selected instanceof TextItem) {
						Typeface font = Typeface.createFromAsset(getAssets(), fontName);
						((TextItem) CurrentSelection.selected).setFont(font, fontName);
					} else {
						addTextLayer("FreArt", fontName, Color.WHITE, Color.BLACK, 1);
					}

				}

				@Override
				public void onSizeChanged(int newSize) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setTextSize(newSize);
					} else {
						addTextLayer("FreArt", "", Color.WHITE, Color.BLACK, newSize);
					}
				}

				@Override
				public void onShadowColorChanged(int newColor) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setShadowColor(newColor);
					} else {
						addTextLayer("FreArt", "", Color.WHITE, newColor, 1);
					}
				}
			});

			// show @ first time
			textPanel.show();
			// The show, bind, reset and hide sequence leaves the panel built, attached to the
			// canvas and hidden.
			canvasView.setTextPanel(textPanel);

			textPanel.reset();

			// hide @ 2nd time
			textPanel.hide();

		}
	}

	/**
	 * Builds a 50 dp strip along the bottom of the frame, at full width, on first use; for
	 * example, a 1600 px frame at dpScale 2 gives top 1500 and height 100. Only onFontChanged does
	 * anything, and it creates a new text layer when no text is selected.
	 */
	private void initFontPanel() {
		if (fontPanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);

			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);

			setViewBounds(mViewToolPanel, 0, myLayoutView.getHeight() - 50 * dpScale, myLayoutView.getWidth(), 50 * dpScale);

			fontPanel = new FontPanel(this, mViewToolPanel, new ToolListener() {

				@Override
				public void onTextChanged(String newText) {
				}

				@Override
				public void onColorChanged(int newColor) {
				}

				@Override
				public void onFontChanged(String fontName) {
					if (CurrentSelection.selected instanceof TextItem) {
						Typeface font = Typeface.createFromAsset(getAssets(), fontName);
						((TextItem) CurrentSelection.selected).setFont(font, fontName);
					} else {
						addTextLayer("FreArt", fontName, Color.WHITE, Color.BLACK, 1);
					}
				}

				@Override
				public void onSizeChanged(int newSize) {
				}

				@Override
				public void onShadowColorChanged(int newColor) {
				}
			});
		}
		fontPanel.show();
	}

	/**
	 * Uses the same 50 dp bottom strip as the font panel. A colour change only affects a selected
	 * TextItem; unlike the text panel, it never creates a layer.
	 */
	private void initColorPanel() {
		if (colorPanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);

			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);

			setViewBounds(mViewToolPanel, 0, myLayoutView.getHeight() - 50 * dpScale, myLayoutView.getWidth(), 50 * dpScale);

			colorPanel = new ColorPanel(this, mViewToolPanel, new ToolListener() {

				@Override
				public void onTextChanged(String newText) {
				}

				@Override
				public void onColorChanged(int newColor) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setTextColor(newColor);
					}
				}

				@Override
				public void onFontChanged(String fontName) {
				}

				@Override
				public void onSizeChanged(int newSize) {
				}

				@Override
				public void onShadowColorChanged(int newColor) {
				}
			});
		}
		colorPanel.show();
	}

	/**
	 * Uses the same 50 dp bottom strip. Colour, size and shadow changes apply only to a selected
	 * TextItem, and other selections are ignored.
	 */
	private void initBwColorPanel() {
		if (bwColorPanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);

			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);

			setViewBounds(mViewToolPanel, 0, myLayoutView.getHeight() - 50 * dpScale, myLayoutView.getWidth(), 50 * dpScale);

			bwColorPanel = new BwColorPanel(this, mViewToolPanel, new ToolListener() {

				@Override
				public void onTextChanged(String newText) {
				}

				@Override
				public void onColorChanged(int newColor) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setTextColor(newColor);
					}
				}

				@Override
				public void onFontChanged(String fontName) {
				}

				@Override
				public void onSizeChanged(int newSize) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setTextSize(newSize);
					}
				}

				@Override
				public void onShadowColorChanged(int newColor) {
					if (CurrentSelection.selected instanceof TextItem) {
						((TextItem) CurrentSelection.selected).setShadowColor(newColor);
					}
				}
			});
		}
		bwColorPanel.show();
	}

	/**
	 * Builds a 120 dp strip along the bottom but does not show it; callers call show themselves.
	 * Only a selected BackgroundItem is changed.
	 */
	private void initFilterPanel() {
		if (filterPanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);

			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);
			setViewBounds(mViewToolPanel, 0, myLayoutView.getHeight() - 120 * dpScale, myLayoutView.getWidth(), 120 * dpScale);

			filterPanel = new FilterPanel(this, mViewToolPanel, new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {

				}

				@Override
				public void onItemSelected(Object item) {

					// A bitmap item is blended in, an integer item selects a filter
					if (item instanceof Bitmap) {
						Bitmap filter = (Bitmap) item;
						if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
							BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;
							Bitmap currentBitmap = layer.getBitmap();
							Bitmap result = filterPanel.blend(currentBitmap, filter);
							layer.setFilteredBitmap(result);
						}

					} else if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
						BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;
						Bitmap currentBitmap = layer.getBitmap();
						// An item that is not a Bitmap is unboxed as an Integer, so any other type
						// would throw ClassCastException here.
						int itemFilter = (Integer) item;
						Bitmap result = filterPanel.applyFilter(itemFilter, currentBitmap);
						layer.setFilteredBitmap(result);
					}

				}
			});

		}
	}

	/**
	 * Sets size and position as FrameLayout margins, so the position only takes effect when the
	 * parent is a FrameLayout. Floats are cut to int, so 25 dp at dpScale 1.5 gives 37 px, not 38.
	 */
	public void setViewBounds(View v, float x, float y, float w, float h) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) w, (int) h);
		layoutParams.leftMargin = (int) x;
		layoutParams.topMargin = (int) y;
		v.setLayoutParams(layoutParams);
	}

	public void onTapAddNewLayout(View v) {

		onTapScreen(v);

		// Replaces the canvas with an empty one, which discards the current composition.
		loadLayout(null);

	}

	/**
	 * Unlike the other tool taps, this does not call onTapScreen first. The panel is built once
	 * with the 25/5 dp inset, and onCanvasTouched leaves it open.
	 */
	public void onTapBackgroundTools(View v) {

		if (backgroundPanel == null) {
			FrameLayout myLayoutView = (FrameLayout) findViewById(R.id.mainDemo);

			RelativeLayout mViewToolPanel = new RelativeLayout(this);
			myLayoutView.addView(mViewToolPanel);

			setViewBounds(mViewToolPanel, 25 * dpScale, 5 * dpScale, myLayoutView.getWidth() - 50 * dpScale, myLayoutView.getHeight() - 10 * dpScale);

			backgroundPanel = new BackgroundPanel(this, mViewToolPanel, new ItemListener() {

				@Override
				public void onItemChanged(Object item, Object data) {
					CanvasItem layer = (CanvasItem) item;
					if (layer != null && data instanceof Bitmap) {

						// Apply background
						if (canvasView != null) {
							// Applies the bitmap data together with the item's id.
							canvasView.applyBackground((Bitmap) data, layer.id);
						}
					}

				}

				@Override
				public void onItemSelected(Object item) {
					CanvasItem layer = (CanvasItem) item;
					if (layer != null && layer.overlay != null && canvasView != null) {
						// -1 is the id used when a full background is picked.
						canvasView.applyBackground(layer.overlay, -1);
					}

					backgroundPanel.hide();

				}
			});
		}

		backgroundPanel.show();
	}

	/**
	 * Repeats the reset from onTapScreen, then shows a loading dialog. After 3000 ms, it renders
	 * the canvas, writes layout.jpg under the external storage root in the folder named by
	 * R.string.saveSdcard, and passes that path to ShareAppTask through AppUtils.savedPath.
	 */
	public void onTapSendEmail(View v) {

		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
			PanelHolder.openPanel.hide();
		}

		// Hide tool panel
		if (toolPanel != null && toolPanel.isPanelVisible()) {
			toolPanel.hidePanel();
		}

		// UnSelect current layer
		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		try {
			// The canvas is captured when the user taps, so a later loadLayout does not change
			// which canvas gets exported.
			final DrawingCanvas canvas = canvasView;
			final LoadingDialog loadingDlg = new LoadingDialog(this, "Proccessing ...");
			loadingDlg.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null) {
							tracker.startTracking();
						}
						// The drawing cache bitmap stays valid only until destroyDrawingCache, so
						// it is compressed before that call.
						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap b = canvas.getDrawingCache();

						String root = android.os.Environment.getExternalStorageDirectory().toString();
						File myDir = new File(root + "/" + getString(R.string.saveSdcard) + "/");
						// Creates the folder and any missing parent folders on first export.
						if (!myDir.exists()) {
							myDir.mkdirs();
						}

						// The fixed name means each share export replaces the previous file.
						String fname = "layout" + ".jpg";
						// ShareAppTask reads this static path on its worker thread, so it must be
						// set before the task is executed.
						AppUtils.savedPath = root + "/" + getString(R.string.saveSdcard) + "/" + fname;

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Quality 100 is the highest JPEG quality; the bytes are buffered in
						// memory before the file is opened.
						b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						stream.close();

						File file = new File(myDir, fname);
						// createNewFile returns false when the file already exists;
						// FileOutputStream then truncates it, so the old bytes are replaced.
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(byteArray);
						} finally {
							fos.close();
						}

						// Tell the media scanner about the new file so that it
						// is
						// immediately available to the user.
						String path = root + "/" + getString(R.string.saveSdcard) + "/" + fname;
						String filePath[] = { path };
						String mimeTypes[] = { "image/*" };

						// Passing a null callback means the scan runs without any notice back to
						// this activity.
						MediaScannerConnection
								.scanFile(
										MainFreArt11Activity.this,
										filePath,
										mimeTypes,
										null);

						// This is reached only on success; if anything above throws, the catch
						// below frees the cache and closes the loading dialog.
						canvas.destroyDrawingCache();
						// ShareAppTask is started after the dialog closes; its string key chooses
						// which installed apps shareViaApp offers.
						loadingDlg.dismiss();

						(new ShareAppTask()).execute(new String[] { "gmail" });

						if (tracker != null) {
							tracker.stopTracking();
						}
						
						// The interstitial is shown only when a load has finished.
						if (adLoaded) {
							interstitialAd.show();
						}

					} catch (Exception e) {
						// If the drawing cache is not released on failure, it keeps holding its
						// bitmap.
						if (canvas != null) canvas.destroyDrawingCache();
						loadingDlg.dismiss();
						AppUtils.showToast(MainFreArt11Activity.this, "Image can't share, Please try later");
					}

				}
			}, 3000);

		} catch (Exception e) {

		}

		// Runs right away, before the delayed export.
		leftMenu.hide();
	}

	/**
	 * Works like onTapSendEmail, but the share task gets a different app key.
	 */
	public void onTapShareFB(View v) {

		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
			PanelHolder.openPanel.hide();
		}

		// Hide tool panel
		if (toolPanel != null && toolPanel.isPanelVisible()) {
			toolPanel.hidePanel();
		}

		// UnSelect current layer
		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		try {
			final DrawingCanvas canvas = canvasView;
			final LoadingDialog loadingDlg = new LoadingDialog(this, "Proccessing ...");
			loadingDlg.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null) {
							tracker.startTracking();
						}
						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap b = canvas.getDrawingCache();

						String root = android.os.Environment.getExternalStorageDirectory().toString();
						File myDir = new File(root + "/" + getString(R.string.saveSdcard) + "/");
						if (!myDir.exists()) {
							myDir.mkdirs();
						}

						String fname = "layout" + ".jpg";
						AppUtils.savedPath = root + "/" + getString(R.string.saveSdcard) + "/" + fname;

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						stream.close();

						File file = new File(myDir, fname);
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(byteArray);
						} finally {
							fos.close();
						}

						// Tell the media scanner about the new file so that it
						// is
						// immediately available to the user.
						String path = root + "/" + getString(R.string.saveSdcard) + "/" + fname;
						String filePath[] = { path };
						String mimeTypes[] = { "image/*" };

						MediaScannerConnection
								.scanFile(
										MainFreArt11Activity.this,
										filePath,
										mimeTypes,
										null);

						canvas.destroyDrawingCache();
						loadingDlg.dismiss();

						(new ShareAppTask()).execute(new String[] { "facebook" });

						if (tracker != null) {
							tracker.stopTracking();
						}
						if (adLoaded) {
							interstitialAd.show();
						}

					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						loadingDlg.dismiss();
						AppUtils.showToast(MainFreArt11Activity.this, "Image can't share, Please try later");
					}

				}
			}, 3000);

		} catch (Exception e) {

		}

		leftMenu.hide();
	}

	/**
	 * Works like the share exports, but after saving layout.jpg it opens ShareActivity instead of
	 * running ShareAppTask.
	 */
	public void openShareScreen(View v) {

		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
			PanelHolder.openPanel.hide();
		}

		// Hide tool panel
		if (toolPanel != null && toolPanel.isPanelVisible()) {
			toolPanel.hidePanel();
		}

		// UnSelect current layer
		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		try {
			final DrawingCanvas canvas = canvasView;
			final LoadingDialog loadingDlg = new LoadingDialog(this, "Proccessing ...");
			loadingDlg.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AnalyticsTracker tracker = AnalyticsTracker.instance;
						if (tracker != null) {
							tracker.startTracking();
						}
						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap b = canvas.getDrawingCache();

						String root = android.os.Environment.getExternalStorageDirectory().toString();
						File myDir = new File(root + "/" + getString(R.string.saveSdcard) + "/");
						if (!myDir.exists()) {
							myDir.mkdirs();
						}

						String fname = "layout" + ".jpg";
						AppUtils.savedPath = root + "/" + getString(R.string.saveSdcard) + "/" + fname;

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						stream.close();

						File file = new File(myDir, fname);
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(byteArray);
						} finally {
							fos.close();
						}

						// Tell the media scanner about the new file so that it
						// is
						// immediately available to the user.
						String path = root + "/" + getString(R.string.saveSdcard) + "/" + fname;
						String filePath[] = { path };
						String mimeTypes[] = { "image/*" };

						MediaScannerConnection
								.scanFile(
										MainFreArt11Activity.this,
										filePath,
										mimeTypes,
										null);

						canvas.destroyDrawingCache();
						loadingDlg.dismiss();

						Intent i = new Intent(MainFreArt11Activity.this, ShareActivity.class);
						startActivity(i);

						if (tracker != null) {
							tracker.stopTracking();
						}
						if (adLoaded) {
							interstitialAd.show();
						}

					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						loadingDlg.dismiss();
						AppUtils.showToast(MainFreArt11Activity.this, "Image can't share, Please try later");
					}

				}
			}, 3000);

		} catch (Exception e) {

		}

		leftMenu.hide();
	}

	public void onTapLikeApp(View v) {

		try {
			// Opens this package's store listing in any app that can view it; when none can, the
			// exception is ignored.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
			startActivity(intent);
		} catch (android.content.ActivityNotFoundException anfe) {

		}

		leftMenu.hide();

	}

	/**
	 * Unlike the share paths, this saves under a new timestamped name in
	 * AppUtils.getSaveDirectory(). It shows the ad at 2000 ms and exports at 4000 ms, and the menu
	 * is hidden before either.
	 */
	public void onTapSaveSDCard(View v) {

		if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
			PanelHolder.openPanel.hide();
		}

		// Hide tool panel
		if (toolPanel != null && toolPanel.isPanelVisible()) {
			toolPanel.hidePanel();
		}

		// UnSelect current layer
		if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
			CurrentSelection.selected.deactivate();
		}

		leftMenu.hide();
		try {
			final DrawingCanvas canvas = canvasView;
			final LoadingDialog loadingDlg = new LoadingDialog(this, "Exporting to Gallery ...");
			loadingDlg.show();

			// Show the ad while exporting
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
						if (tracker != null) {
							tracker.startTracking();
						}
						canvas.setDrawingCacheEnabled(true);
						canvas.buildDrawingCache();
						Bitmap b = canvas.getDrawingCache();

						// The name is "layout" plus AppUtils.timestamp(), passed through
						// AppUtils.replaceChar once each for '-', '_' and ':', then trimmed, and
						// finally given a .jpg extension.
						String fname = "layout" + AppUtils.timestamp();
						fname = AppUtils.replaceChar(fname, '-');
						fname = AppUtils.replaceChar(fname, '_');
						fname = AppUtils.replaceChar(fname, ':');
						fname = fname.trim();

						fname = fname + ".jpg";

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						stream.close();

						String savePath;
						File file = new File(AppUtils.getSaveDirectory(), fname);
						// savePath joins getSaveDirectory() and the file name directly, without
						// adding a separator; this string is what the media scanner receives.
						savePath = AppUtils.getSaveDirectory() + file.getName();

						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(byteArray);
						} finally {
							fos.close();
						}

						// Tell the media scanner about the new file so that it
						// is
						// immediately available to the user.
						String filePath[] = { savePath };
						String mimeTypes[] = { "image/*" };

						MediaScannerConnection
								.scanFile(
										MainFreArt11Activity.this,
										filePath,
										mimeTypes,
										null);

						canvas.destroyDrawingCache();
						loadingDlg.dismiss();

						if (tracker != null) {
							tracker.stopTracking();
						}
						AppUtils.showToast(MainFreArt11Activity.this, "Photo saved to phone storage or SD card (" + Environment.DIRECTORY_PICTURES + ")");

					} catch (Exception e) {
						if (canvas != null) canvas.destroyDrawingCache();
						loadingDlg.dismiss();
						AppUtils.showToast(MainFreArt11Activity.this, "Image can't save, Please try later");
					}

				}
			}, 4000);

		} catch (Exception e) {
			AppUtils.showToast(MainFreArt11Activity.this, "Image can't save, Please try later");
		}
	}

	/**
	 * Raw AsyncTask. onPreExecute shows a non-cancelable dialog on the UI thread, doInBackground
	 * waits one second and calls shareViaApp on a worker thread, and onPostExecute dismisses the
	 * dialog on the UI thread and reports if no chooser was started.
	 */
	private class ShareAppTask extends AsyncTask {
		Context context = MainFreArt11Activity.this;
		String appName;
		final MainFreArt11Activity activity = MainFreArt11Activity.this;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				activity.progressDialog = new LoadingDialog(this.context, "Please wait...");
				activity.progressDialog.setCancelable(false);
				activity.progressDialog.show();
			} catch (Exception e) {

			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// execute receives a String[], which already is an Object[], so the varargs array is
			// that same array and the cast succeeds.
			return this.shareWith((String[]) params);
		}

		protected void onPostExecute(Object result) {
			this.onShareDone((Void) result);
		}

		protected Void shareWith(String[] apps) {

			try {
				// An interrupt during the wait returns without sharing, and shareLaunched is left
				// as it was.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return null;
			}

			try {
				// Only four keys are matched; appName saves the key so the toast in onShareDone
				// can name it.
				if (apps[0].toString().equals("twitter")) {
					appName = "twitter";
					activity.shareViaApp("twitter", AppUtils.savedPath.toString(), shareUrl);
				} else if (apps[0].toString().equals("gmail")) {
					appName = "gmail";
					activity.shareViaApp("gmail", AppUtils.savedPath.toString(), shareUrl);
				} else if (apps[0].toString().equals("instagram")) {
					appName = "instagram";
					activity.shareViaApp("instagram", AppUtils.savedPath.toString(), shareUrl);
				} else if (apps[0].toString().equals("facebook")) {
					appName = "facebook";
					activity.shareViaApp("facebook", AppUtils.savedPath.toString(), shareUrl);
				}

			} catch (Exception e) {
			}

			return null;
		}

		protected void onShareDone(Void result) {
			// Calls the base onPostExecute here, because the overriding method hands its work to
			// this one.
			super.onPostExecute(result);

			try {
				activity.progressDialog.dismiss();

				// shareViaApp sets this on the worker thread, and it is read here on the UI thread
				// after doInBackground returns.
				if (activity.shareLaunched == false) {
					AppUtils.showToast(activity, "Install " + appName + " to share your image");
				}
				// Reset so that each share starts from false.
				activity.shareLaunched = false;
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Opens a chooser limited to the installed apps whose package or activity
	 * name contains the given app name, sharing the image and caption.
	 */
	private void shareViaApp(String appName, String imagePath, String caption) {
		// Asks the package manager for activities that accept ACTION_SEND with image/jpeg and
		// builds one targeted intent for each activity whose lower-cased package or class name
		// contains appName. The first targeted intent becomes the chooser's base and the rest are
		// passed as EXTRA_INITIAL_INTENTS.
		try {

			List<Intent> targetedShareIntents = new ArrayList<Intent>();

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			// With no matching activities at all, nothing starts and shareLaunched keeps its
			// value.
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg"); // put here your mime
															// type
					if (info.activityInfo.packageName.toLowerCase().contains(appName) || info.activityInfo.name.toLowerCase().contains(appName)) {
						targetedShare.putExtra(Intent.EXTRA_TEXT, caption);
						targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);

					}
				}
				// For example, with three matches the first is the base intent and the other two
				// become extra choices. With zero matches, remove(0) throws
				// IndexOutOfBoundsException, which the catch turns into shareLaunched = false.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
				// Set only after startActivity returns without throwing.
				shareLaunched = true;
			}
		} catch (Exception e) {
			// Any failure while building or starting the chooser reports that no share was
			// launched, which leads to the install toast.
			shareLaunched = false;
		}

	}

}
