/*
 * Runs a layered picture editor on one screen and routes every tool choice either to a
 * DrawingCanvas or to the item held in CurrentSelection.selected. The canvas sits at index 0 of
 * the mainDemo container, and each tool panel is built the first time it is asked for and then
 * reused through its field. Panels share the static PanelHolder.openPanel slot and the static
 * density factor. onCreate waits 1000 ms before it creates the canvas, the text panel and the
 * layout picker, in that order. Export handlers render the canvas drawing cache to a JPEG file,
 * have the media scanner index it, then share it, open ShareActivity or show a toast, and may show
 * a preloaded interstitial ad.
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.DrawingCanvas;
import com.obronor.canvas.LayerItem;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mylib.gallery.GalleryListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainFreArtActivity extends Activity {
    /**
     * Pixels per dp, set in onCreate by converting 1 dip. It stays 1 until then. Every dp size in
     * this activity is multiplied by it; for example 25 dp at density 3 becomes 75 px.
     */
    public static float density = 1;

    /**
     * Null until setupCanvas first runs, and replaced by a new view each time it runs again. Many
     * listeners below dereference it without a check, so they rely on setupCanvas having run.
     */
    DrawingCanvas canvas;

    private InterstitialAd interstitialAd;
    /**
     * Set to true only by the ad listener's onAdLoaded and never cleared here. The export handlers
     * check it before calling interstitialAd.show.
     */
    private boolean adLoaded = false;

    /**
     * Given in dp and turned into pixels in onCreate. It is subtracted from raw screen Y to get
     * container coordinates; at density 2 it is 90 px, so a touch at raw y 500 maps to y 410.
     */
    float topOffset = 45;
    float bottomOffset = 55;
    /**
     * The panel fields stay null until their show or onTap method first builds them. Later calls
     * reuse the same instance, so each panel's views are added to the container only once.
     */
    TextPanel textPanel = null;
    HistoryPanel historyPanel;
    FavoritePanel favoritePanel;
    LayoutPanel2 layoutPanel;
    FontPanel fontPanel = null;
    ColorPanel colorPanel = null;
    BwColorPanel bwColorPanel = null;
    EffectPanel effectPanel = null;
    BackgroundPanel backgroundPanel;
    FilterPanel filterPanel;
    ToolPanel galleryPanel;
    MenuAnimator leftMenu = null;
    /**
     * Floating preview shared by every gallery drag listener. It is looked up lazily in
     * onDragStart, moved in onDragMove and hidden in onDrop.
     */
    ImageView dragImage = null;
    /**
     * Event time of the last back press that showed the exit toast. It starts at 0, so the first
     * press after launch always shows the toast.
     */
    private long lastBackTime;
    /**
     * Created in ShareTask.onPreExecute and dismissed in its onPostExecute, so at most one
     * ShareTask should use it at a time.
     */
    LoadingDialog waitDialog;
    /**
     * Runs shareToApp for one named app on a background thread and reports the result on the UI
     * thread. The single argument picks the target; onPostExecute reads shareSucceeded, which
     * shareToApp writes.
     */
    private class ShareTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                waitDialog = new LoadingDialog(context, "Please wait...");
                waitDialog.setCancelable(false);
                waitDialog.show();
            } catch (Exception e) {
            }
        }

        /**
         * Initialised when the task is constructed, so it is ready when onPreExecute builds the
         * dialog.
         */
        Context context = MainFreArtActivity.this;
        /**
         * Set only when args[0] is one of the four recognised names; with any other value it stays
         * null.
         */
        String appName;

        /**
         * Compares args[0] with four fixed names. Every branch passes the same saved path and
         * storeUrl and differs only in the name used to filter share targets. An unknown name does
         * nothing; an empty argument array throws, and the catch swallows it.
         */
        protected Void doInBackground(String... args) {
            try {
                // Holds the wait dialog on screen for at least one second before any chooser
                // opens.
                Thread.sleep(1000);
                if (args[0].toString().equals("twitter")) {
                    appName = "twitter";
                    // AppUtils.savedPath must already hold the exported file; the export runnables
                    // set it before they start this task.
                    shareToApp("twitter", AppUtils.savedPath.toString(), storeUrl);
                } else if (args[0].toString().equals("gmail")) {
                    appName = "gmail";
                    shareToApp("gmail", AppUtils.savedPath.toString(), storeUrl);
                } else if (args[0].toString().equals("instagram")) {
                    appName = "instagram";
                    shareToApp("instagram", AppUtils.savedPath.toString(), storeUrl);
                } else if (args[0].toString().equals("facebook")) {
                    appName = "facebook";
                    shareToApp("facebook", AppUtils.savedPath.toString(), storeUrl);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                waitDialog.dismiss();
                if (!shareSucceeded) {
                    AppUtils.showToast(MainFreArtActivity.this, "Install " + appName + " to share your image");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Built in onCreate from the package name and passed as the caption text of every ShareTask
     * share.
     */
    String storeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        storeUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        setContentView(R.layout.activity_main_freart);
        // Converts one dip to pixels for this display. For example, at a factor of 1.5 the next
        // two lines turn 45 and 55 into 67.5 and 82.5.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getApplicationContext().getResources().getDisplayMetrics());
        topOffset = topOffset * density;
        bottomOffset = bottomOffset * density;
        // The menu starts hidden. onTapScreen dereferences leftMenu, so it must exist before any
        // tap handler runs.
        leftMenu = new MenuAnimator(this, (ViewGroup) findViewById(R.id.viewMenuLeft));
        leftMenu.hide();
        // Views report a width and height of 0 until the first layout pass, so waiting 1000 ms
        // normally lets mainDemo be measured before the canvas and layout panel read its size.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The canvas must exist before showTextTools, which calls canvas.setTextPanel, and
                // before addTextLayer reads the canvas size.
                // A Text tap before this may have made the canvas already.
                if (canvas == null) setupCanvas(null);
                showTextTools();
                // Uses the same field and construction as onTapLayoutTools, so whichever runs
                // first builds the only layout panel.
                if (layoutPanel == null) {
                    ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
                    RelativeLayout layoutRoot = new RelativeLayout(MainFreArtActivity.this);
                    parent.addView(layoutRoot);
                    // Insets the overlay 25 dp on the left and right and 5 dp on the top and
                    // bottom. For example, a 1080x1600 container at density 3 gives x 75, y 15,
                    // width 930 and height 1570.
                    setLayoutBounds(layoutRoot, 25 * density, 5 * density, parent.getWidth() - 50 * density, parent.getHeight() - 10 * density);
                    layoutPanel = new LayoutPanel2(MainFreArtActivity.this, layoutRoot, new ItemListener() {
                        @Override
                        public void onItemSelected(Object itemTag) {
                            // Picking a layout discards the current canvas and builds a new one
                            // from the chosen LayerItem.
                            setupCanvas((LayerItem) itemTag);
                            layoutPanel.hide();
                        }

                        @Override
                        public void onItemChanged(Object oldItemTag, Object newItemTag) {

                        }
                    });
                }
                layoutPanel.show();
            }
        }, 1000);
        // Loads a banner into the adViewArea container, separately from the interstitial set up
        // below.
        AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));
        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from a string resource, and it must be set before loadAd is called.
        interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Only a successful load changes state. A failed load leaves adLoaded false, so the export
        // handlers skip the interstitial.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }
        });


        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * onTapScreen hides leftMenu along with everything else, so show must come after it; in the
     * reverse order the menu would close at once.
     */
    public void onTapMenuLeft(View v) {
        onTapScreen(v);
        leftMenu.show();
    }

    /**
     * Clears panels and selection first so they are not part of the exported image.
     */
    public void onTapShareLayout(View v) {
        onTapScreen(v);
        shareImage(v);
    }

    /**
     * showGalleryPanel also hides any open panel before building or showing the tool panel.
     */
    public void onTapMenuTools(View v) {
        onTapScreen(v);
        showGalleryPanel();
    }

    /**
     * Same lazy construction as the delayed block in onCreate. The overlay root is added to
     * mainDemo only once because the field guards it.
     */
    public void onTapLayoutTools(View v) {
        onTapScreen(v);
        if (layoutPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            setLayoutBounds(layoutRoot, 25 * density, 5 * density, parent.getWidth() - 50 * density, parent.getHeight() - 10 * density);
            layoutPanel = new LayoutPanel2(this, layoutRoot, new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    setupCanvas((LayerItem) itemTag);
                    layoutPanel.hide();
                }

                @Override
                public void onItemChanged(Object oldItemTag, Object newItemTag) {

                }
            });
        }
        layoutPanel.show();
    }


    /**
     * Opens the history picker in an inset overlay. Picking an entry rebuilds the canvas from that
     * LayerItem and closes the picker.
     */
    public void onTapOpenHistoryTools(View v) {
        onTapScreen(v);
        if (historyPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            setLayoutBounds(layoutRoot, 25 * density, 5 * density, parent.getWidth() - 50 * density, parent.getHeight() - 10 * density);
            historyPanel = new HistoryPanel(this, layoutRoot, new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    setupCanvas((LayerItem) itemTag);
                    historyPanel.hide();
                }

                @Override
                public void onItemChanged(Object oldItemTag, Object newItemTag) {

                }
            });
        }
        historyPanel.show();
    }

    /**
     * Opens the favorites picker the same way. A pick replaces the canvas, so unsaved work on the
     * old canvas is dropped.
     */
    public void onTapOpenFavoriteTools(View v) {
        onTapScreen(v);
        if (favoritePanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            setLayoutBounds(layoutRoot, 25 * density, 5 * density, parent.getWidth() - 50 * density, parent.getHeight() - 10 * density);
            favoritePanel = new FavoritePanel(this, layoutRoot, new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    setupCanvas((LayerItem) itemTag);
                    favoritePanel.hide();
                }

                @Override
                public void onItemChanged(Object oldItemTag, Object newItemTag) {

                }
            });
        }
        favoritePanel.show();
    }

    public void onTapTextTools(View v) {
        onTapScreen(v);
        // A tap in the first second comes before the delayed onCreate setup, so it makes the
        // canvas and the panel as that setup does.
        if (canvas == null) setupCanvas(null);
        // On the first call showTextTools builds the panel and leaves it hidden, so the toggle
        // below shows it.
        showTextTools();
        if (textPanel.isShowing()) {
            textPanel.hide();
        } else {
            textPanel.show();
            // The panel edits the selected text layer if there is one; reset makes the next
            // edit create a new layer through addTextLayer.
            if (CurrentSelection.selected instanceof TextItem) {
                textPanel.bindTextItem((TextItem) CurrentSelection.selected);
            } else {
                textPanel.reset();
            }
        }
    }

    /**
     * The effect panel lives in the same mViewTools50 container as the text panel. The first tap
     * builds and shows it, and later taps toggle it.
     */
    public void onTapEffectTools(View v) {
        onTapScreen(v);
        if (effectPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mViewTools50);
            // Effects act only through onItemChanged; a plain selection is ignored.
            effectPanel = new EffectPanel(this, parent, new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {

                }

                @Override
                public void onItemChanged(Object oldItemTag, Object newItemTag) {
                    // The cast runs before the null check, so a non-CanvasItem tag throws
                    // ClassCastException; a picked bitmap lies over the drawing, "none" takes it off.
                    CanvasItem oldItem = (CanvasItem) oldItemTag;
                    if (oldItem != null && newItemTag instanceof Bitmap) {
                        if (canvas != null) {
                            canvas.applyEffect((Bitmap) newItemTag);
                        }
                    } else if (canvas != null) {
                        canvas.applyEffect(null);
                    }
                }
            });
            effectPanel.show();
        } else {
            if (effectPanel.isShowing()) {
                effectPanel.hide();
            } else {
                effectPanel.show();
            }
        }
    }

    public void onTapAboutApp(View v) {
        onTapScreen(v);
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Shared dismiss step run before most tool actions. It hides the left menu, the panel held in
     * PanelHolder.openPanel, the gallery tool panel, and deactivates the current selection, each
     * only if it is showing or active.
     */
    public void onTapScreen(View v) {
        leftMenu.hide();
        // PanelHolder.openPanel is a static slot shared by the panels; it is hidden only if it is
        // still on screen.
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }
        if (galleryPanel != null && galleryPanel.isPanelVisible()) {
            galleryPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
            CurrentSelection.selected.deactivate();
        }
    }

    /**
     * Replaces the canvas with a fresh one sized to mainDemo's current size, built from
     * parentLayer or blank when it is null. It wires the touch and action listeners, puts the
     * canvas below every other child, and hands it the text panel.
     */
    private void setupCanvas(LayerItem parentLayer) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
        if (canvas != null) {
            // Removing the old view first keeps only one canvas in the container.
            parent.removeView(canvas);
        }
        if (parentLayer != null) {
            canvas = new DrawingCanvas(parentLayer, getApplicationContext(), 0, 0, parent.getWidth(), parent.getHeight());
        } else {
            canvas = new DrawingCanvas(getApplicationContext(), 0, 0, parent.getWidth(), parent.getHeight());
        }
        // A canvas touch closes the gallery and any open panel except the background panel, so
        // background picks can continue while the user touches the canvas.
        canvas.setCanvasListener(new CanvasListener() {
            @Override
            public void onCanvasTouched() {
                if (galleryPanel != null) galleryPanel.hidePanel();
                if (PanelHolder.openPanel != null && PanelHolder.openPanel != backgroundPanel)
                    PanelHolder.openPanel.hide();
            }
        });
        // The canvas reports user requests as string tags. Each tag matches at most one of the
        // separate if blocks below.
        canvas.setActionListener(new ActionListener() {
            @Override
            public void onAction(String actionTag) {
                if (actionTag.equals("SHOWFILTER")) {
                    if (galleryPanel != null && galleryPanel.isPanelVisible())
                        galleryPanel.hidePanel();
                    if (PanelHolder.openPanel != null && PanelHolder.openPanel != filterPanel)
                        PanelHolder.openPanel.hide();
                    // showFilterTools only builds the panel and does not show it, so the show call
                    // on the next line is needed in both cases.
                    if (filterPanel == null) showFilterTools();
                    filterPanel.show();
                }
                if (actionTag.equals("EDITTEXT")) {
                    // Builds the text panel if needed; it is left hidden, so it is shown
                    // explicitly below.
                    showTextTools();
                    if (PanelHolder.openPanel != null && PanelHolder.openPanel != textPanel)
                        PanelHolder.openPanel.hide();
                    textPanel.show();
                }
                if (actionTag.equals("EDITFONT")) {
                    showFontTools();
                }
                if (actionTag.equals("EDITCOLOR")) {
                    showColorTools();
                }
                if (actionTag.equals("EDITBWCOLOR")) {
                    showBwColorTools();
                }
                // If showGalleryPanel runs here it already shows the panel; toggleFrame then
                // switches the content and showPanel makes sure it is visible.
                if (actionTag.equals("SHOWFRAMES")) {
                    if (PanelHolder.openPanel != null) PanelHolder.openPanel.hide();
                    if (galleryPanel == null) showGalleryPanel();
                    galleryPanel.toggleFrame();
                    galleryPanel.showPanel();
                }
                if (actionTag.equals("SHOWGALLERY")) {
                    if (PanelHolder.openPanel != null) PanelHolder.openPanel.hide();
                    if (galleryPanel == null) showGalleryPanel();
                    galleryPanel.showGallery();
                    galleryPanel.showPanel();
                }
            }
        });
        // Index 0 places the canvas beneath the panel overlay roots that were already added to
        // mainDemo.
        parent.addView(canvas, 0);
        // textPanel is null until showTextTools first runs; showTextTools passes it to the canvas
        // itself when it builds it.
        canvas.setTextPanel(textPanel);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
                        PanelHolder.openPanel.hide();
                    } else if (galleryPanel != null && galleryPanel.isPanelVisible()) {
                        galleryPanel.hidePanel();
                    } else if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
                        CurrentSelection.selected.deactivate();
                    } else {
                        // Compares this press's down time with the last toast press. For example,
                        // a toast at 10,000 ms followed by a press at 11,500 ms gives 1,500, which
                        // is under 2000, so the activity finishes; a press at 12,500 ms gives
                        // 2,500, which shows the toast again and stores 12,500.
                        if (event.getDownTime() - lastBackTime < 2000) {
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                            lastBackTime = event.getEventTime();
                        }
                        handled = true;
                    }
                    break;
            }
        }
        return handled;
    }

    /**
     * Hides any open panel, then builds the bottom ToolPanel once and registers four pairs of
     * listeners on it: sticker, gallery image, mask and frame. Each pair has a tap listener for
     * assets and a drag listener. The panel is shown on every call.
     */
    private void showGalleryPanel() {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }
        if (galleryPanel == null) {
            int panelHeight = 160;
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            // The panel is 160 dp tall and fills the width at the bottom of mainDemo. For example,
            // at density 3 in a 1600 px tall container it is 480 px tall with its top at 1120.
            galleryPanel = new ToolPanel(parent, 0, parent.getHeight() - panelHeight * density, parent.getWidth(), panelHeight * density);
            galleryPanel.showStickerAsset(new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    // A tapped sticker is placed at the horizontal center, 65 dp above the
                    // vertical center of the canvas. Items without a bitmap are ignored.
                    CanvasItem item = (CanvasItem) itemTag;
                    if (item.bitmap != null) {
                        canvas.dropItem(item, canvas.getWidth() / 2, canvas.getHeight() / 2 - 65 * density);
                    }
                }

                @Override
                public void onItemChanged(Object itemTag, Object itemImage) {

                }
            });
            galleryPanel.showStickerImage(new GalleryListener() {
                @Override
                public void onDrop(Object itemTag, MotionEvent motionEvent) {
                    if (itemTag instanceof CanvasItem) {
                        CanvasItem item = (CanvasItem) itemTag;
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        // The preview is hidden whether or not the drop lands on the canvas.
                        dragImage.setVisibility(View.GONE);
                        if (y - topOffset < galleryPanel.getTop()) {
                            canvas.dropItem(item, x, y - topOffset);
                        }
                    }
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    // The preview ImageView is looked up on the first drag and then kept in the
                    // shared field.
                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);
                }

                @Override
                public void onGalleryReset(String file) {
                    galleryPanel.resetGalleryIcon();
                }

                @Override
                public void onImageSelected(String file) {

                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    // Places a 128 dp square preview with its corner 65 dp up and left of the
                    // finger. For example, at density 2 with topOffset 90, raw (400, 600) gives
                    // left 270, top 380 and size 256. Unlike the other three drag listeners, it
                    // does not call canvas.moveDrag.
                    if (motionEvent != null) {
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setLayoutBounds(dragImage, x - 65 * density, y - topOffset - 65 * density, 128 * density, 128 * density);
                    }
                }
            });
            // Gallery drags carry a Bitmap tag rather than a CanvasItem, so they drop through
            // canvas.dropBitmap.
            galleryPanel.showGalleryImage(new GalleryListener() {
                @Override
                public void onDrop(Object itemTag, MotionEvent motionEvent) {
                    if (itemTag instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) itemTag;
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if (y - topOffset < galleryPanel.getTop()) {
                            canvas.dropBitmap(bitmap, x, y - topOffset);
                        }
                    }
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);
                }

                @Override
                public void onGalleryReset(String file) {
                    galleryPanel.resetGalleryIcon();
                }

                @Override
                public void onImageSelected(String file) {
                    // With a BackgroundItem selected, the picked file replaces that item's bitmap;
                    // otherwise the file is added as a new bitmap layer above the canvas center.
                    if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                        Bitmap newBitmap = AppUtils.loadBitmap(file);
                        ((BackgroundItem) CurrentSelection.selected).setBitmap(newBitmap);
                    } else {
                        Bitmap newBitmap = AppUtils.loadBitmap(file);
                        canvas.addBitmap(newBitmap, canvas.getWidth() / 2, canvas.getHeight() / 2 - 65 * density);
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setLayoutBounds(dragImage, x - 65 * density, y - topOffset - 65 * density, 128 * density, 128 * density);
                        canvas.moveDrag(x, y - topOffset);
                    }
                }
            });
            // A mask tapped while a BackgroundItem is selected becomes that item's layer with no
            // frame bitmap; otherwise it is added to the canvas as a mask item.
            galleryPanel.showMaskAsset(new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    CanvasItem item = (CanvasItem) itemTag;
                    if (item.bitmap != null) {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            ((BackgroundItem) CurrentSelection.selected).setLayers(item.id, null, item.bitmap);
                        } else {
                            canvas.addMask(item, canvas.getWidth() / 2, canvas.getHeight() / 2 - 65 * density);
                        }
                    }
                }

                @Override
                public void onItemChanged(Object itemTag, Object itemImage) {

                }
            });
            galleryPanel.showMaskImage(new GalleryListener() {
                @Override
                public void onDrop(Object itemTag, MotionEvent motionEvent) {
                    if (itemTag instanceof CanvasItem) {
                        CanvasItem item = (CanvasItem) itemTag;
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if (y - topOffset < galleryPanel.getTop()) {
                            canvas.dropMaskItem(item, x, y - topOffset);
                        }
                    }
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);
                }

                @Override
                public void onGalleryReset(String file) {
                    galleryPanel.resetGalleryIcon();
                }

                @Override
                public void onImageSelected(String file) {

                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setLayoutBounds(dragImage, x - 65 * density, y - topOffset - 65 * density, 128 * density, 128 * density);
                        canvas.moveDrag(x, y - topOffset);
                    }
                }
            });
            // A frame tapped while a BackgroundItem is selected passes both its bitmap and its
            // overlay to setLayers; otherwise it is dropped on the canvas as a frame.
            galleryPanel.showFrameAsset(new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    CanvasItem item = (CanvasItem) itemTag;
                    if (item.bitmap != null) {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            ((BackgroundItem) CurrentSelection.selected).setLayers(item.id, item.bitmap, item.overlay);
                        } else {
                            canvas.dropFrameItem(item, canvas.getWidth() / 2, canvas.getHeight() / 2 - 65 * density);
                        }
                    }
                }

                @Override
                public void onItemChanged(Object itemTag, Object itemImage) {

                }
            });
            galleryPanel.showFrameImage(new GalleryListener() {
                @Override
                public void onDrop(Object itemTag, MotionEvent motionEvent) {
                    if (itemTag instanceof CanvasItem) {
                        CanvasItem item = (CanvasItem) itemTag;
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if (y - topOffset < galleryPanel.getTop()) {
                            canvas.dropFrameItem(item, x, y - topOffset);
                        }
                    }
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);
                }

                @Override
                public void onGalleryReset(String file) {
                    galleryPanel.resetGalleryIcon();
                }

                @Override
                public void onImageSelected(String file) {

                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setLayoutBounds(dragImage, x - 65 * density, y - topOffset - 65 * density, 128 * density, 128 * density);
                        canvas.moveDrag(x, y - topOffset);
                    }
                }
            });
        }
        // Reached on every call, so a second call only shows the panel that already exists.
        galleryPanel.showPanel();
    }

    /**
     * Adds a text layer inset 50 dp on each side, 100 dp tall, with its top 260 dp above the
     * canvas bottom. For example, at density 2 on a 1000x1400 canvas that gives x 100, y 880,
     * width 800 and height 200. It then styles the layer, refreshes it and binds it to the text
     * panel.
     */
    private void addTextLayer(String text, String textFont, int textColor, int shadowColor, int textSize) {
        TextItem layer = new TextItem(this, text, 50 * density, canvas.getHeight() - 260 * density, canvas.getWidth() - 100 * density, 100 * density);
        canvas.addItem(layer);
        // The listeners here pass the literal "" when no font was chosen, and that case keeps the
        // layer's own font.
        if (textFont != "") {
            layer.setFont(Typeface.createFromAsset(getAssets(), textFont), textFont);
        }
        if (textFont != "") {
            layer.setFont(Typeface.createFromAsset(this.getAssets(), textFont), textFont);
        }
        // Shadow, size and color are set before refresh so that one refresh picks them all up.
        layer.setShadowColor(shadowColor);
        layer.setTextSize(textSize);
        layer.setTextColor(textColor);
        layer.refresh();
        if (textPanel != null) {
            textPanel.bindTextItem(layer);
        }
    }

    /**
     * Builds the text panel once inside mViewTools50. Each edit goes to the selected TextItem, or
     * creates a new text layer with defaults for the values that were not edited.
     */
    private void showTextTools() {
        if (textPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mViewTools50);
            textPanel = new TextPanel(this, parent, new ToolListener() {
                @Override
                public void onTextChanged(String newText) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setText(newText);
                    } else {
                        // With no text layer selected, any edit makes a new layer with defaults:
                        // white text, black shadow, size 1.
                        addTextLayer(newText, "", Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onFontChanged(String newFont) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setFont(Typeface.createFromAsset(getAssets(), newFont), newFont);
                    } else {
                        // With no text layer selected, a font choice creates a layer with the
                        // placeholder text "FreArt" in that font.
                        addTextLayer("FreArt", newFont, Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onColorChanged(int newColor) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(newColor);
                    } else {
                        addTextLayer("FreArt", "", newColor, Color.BLACK, 1);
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
                public void onShadowColorChanged(int newShadowColor) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setShadowColor(newShadowColor);
                    } else {
                        addTextLayer("FreArt", "", Color.WHITE, newShadowColor, 1);
                    }
                }
            });
            // Showing, attaching to the canvas, resetting and then hiding leaves the new panel
            // ready but off screen; callers show it themselves.
            textPanel.show();
            canvas.setTextPanel(textPanel);
            textPanel.reset();
            textPanel.hide();
        }
    }

    /**
     * Builds a 50 dp strip at the bottom of mainDemo once and shows it on every call. Only the
     * font callback acts.
     */
    private void showFontTools() {
        if (fontPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            // For example, at density 2 in a 1400 px tall container the strip starts at y 1300 and
            // is 100 px tall.
            setLayoutBounds(layoutRoot, 0, parent.getHeight() - 50 * density, parent.getWidth(), 50 * density);
            fontPanel = new FontPanel(this, layoutRoot, new ToolListener() {
                @Override
                public void onTextChanged(String newText) {

                }

                @Override
                public void onFontChanged(String newFont) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setFont(Typeface.createFromAsset(getAssets(), newFont), newFont);
                    } else {
                        addTextLayer("FreArt", newFont, Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onColorChanged(int newColor) {

                }

                @Override
                public void onSizeChanged(int newSize) {

                }

                @Override
                public void onShadowColorChanged(int newShadowColor) {

                }
            });
        }
        fontPanel.show();
    }

    /**
     * Builds a 50 dp bottom color strip. Unlike the text panel, a color choice with no TextItem
     * selected creates nothing.
     */
    private void showColorTools() {
        if (colorPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            setLayoutBounds(layoutRoot, 0, parent.getHeight() - 50 * density, parent.getWidth(), 50 * density);
            colorPanel = new ColorPanel(this, layoutRoot, new ToolListener() {
                @Override
                public void onTextChanged(String newText) {

                }

                @Override
                public void onFontChanged(String newFont) {

                }

                @Override
                public void onColorChanged(int newColor) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(newColor);
                    }
                }

                @Override
                public void onSizeChanged(int newSize) {

                }

                @Override
                public void onShadowColorChanged(int newShadowColor) {

                }
            });
        }
        colorPanel.show();
    }

    /**
     * The same strip layout as the color panel; color, size and shadow changes apply only to a
     * selected TextItem.
     */
    private void showBwColorTools() {
        if (bwColorPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            setLayoutBounds(layoutRoot, 0, parent.getHeight() - 50 * density, parent.getWidth(), 50 * density);
            bwColorPanel = new BwColorPanel(this, layoutRoot, new ToolListener() {
                @Override
                public void onTextChanged(String newText) {

                }

                @Override
                public void onFontChanged(String newFont) {

                }

                @Override
                public void onColorChanged(int newColor) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(newColor);
                    }
                }

                @Override
                public void onSizeChanged(int newSize) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextSize(newSize);
                    }
                }

                @Override
                public void onShadowColorChanged(int newShadowColor) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setShadowColor(newShadowColor);
                    }
                }
            });
        }
        bwColorPanel.show();
    }

    /**
     * Builds a 120 dp strip at the bottom of mainDemo but does not show it; the SHOWFILTER action
     * shows it.
     */
    private void showFilterTools() {
        if (filterPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            setLayoutBounds(layoutRoot, 0, parent.getHeight() - 120 * density, parent.getWidth(), 120 * density);
            filterPanel = new FilterPanel(this, layoutRoot, new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    // A Bitmap tag is blended over the selected background's bitmap. Any other tag
                    // is cast to Integer and used as a filter choice. Both cases apply only when a
                    // BackgroundItem is selected.
                    if (itemTag instanceof Bitmap) {
                        Bitmap filterBitmap = (Bitmap) itemTag;
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;
                            Bitmap oldBitmap = layer.getBitmap();
                            Bitmap newBitmap = filterPanel.blend(oldBitmap, filterBitmap);
                            layer.setFilteredBitmap(newBitmap);
                        }
                    } else {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;
                            Bitmap oldBitmap = layer.getBitmap();
                            Bitmap newBitmap = filterPanel.applyFilter((Integer) itemTag, oldBitmap);
                            layer.setFilteredBitmap(newBitmap);
                        }
                    }
                }

                @Override
                public void onItemChanged(Object tagBefore, Object tagAfter) {

                }
            });
        }
    }

    /**
     * Sizes and positions a view through RelativeLayout margins. Floats are truncated toward zero,
     * so 67.5 becomes 67.
     */
    public void setLayoutBounds(View view, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        view.setLayoutParams(params);
    }

    /**
     * Written by shareToApp on the ShareTask background thread and read in onPostExecute. It
     * starts false.
     */
    Boolean shareSucceeded = false;

    /**
     * Clears panels and selection, then replaces the canvas with a blank one.
     */
    public void onTapAddNewLayout(View v) {
        onTapScreen(v);
        setupCanvas(null);
    }

    /**
     * Does not call onTapScreen, so other panels and the selection stay as they are. A selection
     * applies the item's overlay and closes the panel; a change applies the new bitmap under the
     * old item's id.
     */
    public void onTapBackgroundTools(View v) {
        if (backgroundPanel == null) {
            ViewGroup parent = (ViewGroup) findViewById(R.id.mainDemo);
            RelativeLayout layoutRoot = new RelativeLayout(this);
            parent.addView(layoutRoot);
            setLayoutBounds(layoutRoot, 25 * density, 5 * density, parent.getWidth() - 50 * density, parent.getHeight() - 10 * density);
            backgroundPanel = new BackgroundPanel(this, layoutRoot, new ItemListener() {
                @Override
                public void onItemSelected(Object itemTag) {
                    CanvasItem item = (CanvasItem) itemTag;
                    if (item != null) {
                        Bitmap bitmap = item.overlay;
                        if (bitmap != null && canvas != null) {
                            canvas.applyBackground(bitmap, -1);
                        }
                    }
                    backgroundPanel.hide();
                }

                @Override
                public void onItemChanged(Object oldItemTag, Object newItemTag) {
                    CanvasItem item = (CanvasItem) oldItemTag;
                    if (item != null && newItemTag instanceof Bitmap && canvas != null) {
                        canvas.applyBackground((Bitmap) newItemTag, item.id);
                    }
                }
            });
        }
        backgroundPanel.show();
    }

    /**
     * Clears panels and selection, shows a dialog, and after 3000 ms exports the canvas to a fixed
     * file and shares it through ShareTask with the "gmail" filter.
     */
    public void onTapSendEmail(View v) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
            PanelHolder.openPanel.hide();
        if (galleryPanel != null && galleryPanel.isPanelVisible()) galleryPanel.hidePanel();
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) CurrentSelection.selected.deactivate();
        try {
            // Captured in a final local so the delayed runnable uses the canvas present at tap
            // time, even if setupCanvas replaces the field within the 3 seconds.
            final DrawingCanvas canvas = this.canvas;
            final LoadingDialog dialog = new LoadingDialog(this, "Proccessing ...");
            dialog.show();
            Handler handler = new Handler();
            // Exporting waits 3 seconds after the dialog appears; an exception in between closes
            // the dialog with a toast.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null) tracker.startTracking();
                        // Renders the current canvas into its drawing cache. The cache is
                        // destroyed after the export and also in the catch block.
                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();
                        Bitmap bm = canvas.getDrawingCache();
                        String path = Environment.getExternalStorageDirectory().toString();
                        File file = new File(path + "/" + getString(R.string.saveSdcard) + "/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // A fixed name means each share overwrites the previous file. savedPath
                        // records the location that ShareTask reads.
                        String filename = "layout.jpg";
                        AppUtils.savedPath = path + "/" + getString(R.string.saveSdcard) + "/" + filename;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The JPEG is encoded at quality 100 into memory first, then written to
                        // the file in one call.
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(file, filename);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] paths = {path + "/" + getString(R.string.saveSdcard) + "/" + filename};
                        String[] mineTypes = {"image/*"};
                        // Asks the media scanner to index the new file as an image; no completion
                        // callback is given.
                        MediaScannerConnection.scanFile(MainFreArtActivity.this, paths, mineTypes, null);
                        canvas.destroyDrawingCache();
                        dialog.dismiss();

                        // The export dialog closes before this, and ShareTask shows its own wait
                        // dialog.
                        new ShareTask().execute("gmail");
                        if (tracker != null) tracker.stopTracking();

                        // The interstitial is shown right after the share starts, and only if it
                        // has loaded.
                        if (adLoaded) interstitialAd.show();

                    } catch (Exception e) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainFreArtActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);
        } catch (Exception e) {

        }
        leftMenu.hide();
    }

    /**
     * Same export as onTapSendEmail, but the share targets are filtered by "facebook".
     */
    public void onTapShareFB(View v) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
            PanelHolder.openPanel.hide();
        if (galleryPanel != null && galleryPanel.isPanelVisible()) galleryPanel.hidePanel();
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) CurrentSelection.selected.deactivate();
        try {
            final DrawingCanvas canvas = this.canvas;
            final LoadingDialog dialog = new LoadingDialog(this, "Proccessing ...");
            dialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null) tracker.startTracking();
                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();
                        Bitmap bm = canvas.getDrawingCache();
                        String path = Environment.getExternalStorageDirectory().toString();
                        File file = new File(path + "/" + getString(R.string.saveSdcard) + "/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        String filename = "layout.jpg";
                        AppUtils.savedPath = path + "/" + getString(R.string.saveSdcard) + "/" + filename;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(file, filename);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] paths = {path + "/" + getString(R.string.saveSdcard) + "/" + filename};
                        String[] mineTypes = {"image/*"};
                        MediaScannerConnection.scanFile(MainFreArtActivity.this, paths, mineTypes, null);
                        canvas.destroyDrawingCache();
                        dialog.dismiss();

                        new ShareTask().execute("facebook");
                        if (tracker != null) tracker.stopTracking();

                        if (adLoaded) interstitialAd.show();

                    } catch (Exception e) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainFreArtActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);
        } catch (Exception e) {

        }
        leftMenu.hide();
    }

    /**
     * Same export to the fixed file, but instead of filtering share targets it opens ShareActivity
     * once the file is written.
     */
    public void shareImage(View v) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
            PanelHolder.openPanel.hide();
        if (galleryPanel != null && galleryPanel.isPanelVisible()) galleryPanel.hidePanel();
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) CurrentSelection.selected.deactivate();
        try {
            final DrawingCanvas canvas = this.canvas;
            final LoadingDialog dialog = new LoadingDialog(this, "Proccessing ...");
            dialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null) tracker.startTracking();
                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();
                        Bitmap bm = canvas.getDrawingCache();
                        String path = Environment.getExternalStorageDirectory().toString();
                        File file = new File(path + "/" + getString(R.string.saveSdcard) + "/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        String filename = "layout.jpg";
                        AppUtils.savedPath = path + "/" + getString(R.string.saveSdcard) + "/" + filename;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(file, filename);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] paths = {path + "/" + getString(R.string.saveSdcard) + "/" + filename};
                        String[] mineTypes = {"image/*"};
                        MediaScannerConnection.scanFile(MainFreArtActivity.this, paths, mineTypes, null);
                        canvas.destroyDrawingCache();
                        dialog.dismiss();

                        Intent shareIntent = new Intent(MainFreArtActivity.this, ShareActivity.class);
                        startActivity(shareIntent);

                        if (tracker != null) tracker.stopTracking();

                        if (adLoaded) interstitialAd.show();

                    } catch (Exception e) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainFreArtActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);
        } catch (Exception e) {

        }
        leftMenu.hide();
    }

    public void onTapLikeApp(View v) {
        // Opens the store listing for this package. If no activity can handle the link it is
        // ignored, and the menu closes either way.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        leftMenu.hide();
    }

    /**
     * Saves a timestamped copy to AppUtils.getSaveDirectory() instead of the fixed share file and
     * does not update savedPath. The ad timer fires at 2000 ms while the export runs at 4000 ms,
     * so a loaded interstitial appears before the export.
     */
    public void onTapSaveSDCard(View v) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
            PanelHolder.openPanel.hide();
        if (galleryPanel != null && galleryPanel.isPanelVisible()) galleryPanel.hidePanel();
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) CurrentSelection.selected.deactivate();
        leftMenu.hide();
        try {
            final DrawingCanvas canvas = this.canvas;
            final LoadingDialog dialog = new LoadingDialog(this, "Exporting to Gallery ...");
            dialog.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adLoaded) interstitialAd.show();
                }
            }, 2000);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null) tracker.startTracking();
                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();
                        Bitmap bm = canvas.getDrawingCache();
                        // Builds the base name from "layout" and a timestamp, passes it through
                        // AppUtils.replaceChar once for each of '-', '_' and ':', then trims it.
                        String saveFile = AppUtils.replaceChar(AppUtils.replaceChar(AppUtils.replaceChar("layout" + AppUtils.timestamp(), '-'), '_'), ':').trim();
                        String filename = saveFile + ".jpg";
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(AppUtils.getSaveDirectory(), filename);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] paths = {AppUtils.getSaveDirectory() + f.getName()};
                        String[] mineTypes = {"image/*"};
                        MediaScannerConnection.scanFile(MainFreArtActivity.this, paths, mineTypes, null);
                        canvas.destroyDrawingCache();
                        dialog.dismiss();
                        if (tracker != null) tracker.stopTracking();

                        // The toast names the standard pictures directory constant.
                        AppUtils.showToast(MainFreArtActivity.this, "Photo saved to phone storage or SD card (" + Environment.DIRECTORY_PICTURES + ")");
                    } catch (Exception e) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainFreArtActivity.this, "Image can't save, Please try later");
                    }
                }
            }, 4000);
        } catch (Exception e) {
            AppUtils.showToast(this, "Image can't save, Please try later");
        }
    }

    /**
     * Finds every activity that accepts an image/jpeg send and builds one targeted intent for each
     * whose package or class name contains appName, carrying the caption and a file Uri. The first
     * match becomes the chooser's main intent and the rest become initial intents. If no activity
     * accepts the send at all, it returns without changing shareSucceeded.
     */
    private void shareToApp(String appName, String imagePath, String caption) {
        try {
            final List<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targeted = new Intent(android.content.Intent.ACTION_SEND);
                    targeted.setType("image/jpeg");
                    // Only the installed names are lowercased, so appName must already be
                    // lowercase; all four ShareTask names are.
                    if (info.activityInfo.packageName.toLowerCase().contains(appName) || info.activityInfo.name.toLowerCase().contains(appName)) {
                        targeted.putExtra(android.content.Intent.EXTRA_TEXT, caption);
                        targeted.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                        targeted.setPackage(info.activityInfo.packageName);
                        targetShareIntents.add(targeted);
                    }
                }
                // Only reached when some activity handles image/jpeg sends; if none matched
                // appName the list is empty, remove(0) throws, the catch sets shareSucceeded
                // false and the caller shows the install toast.
                Intent chooser = Intent.createChooser(targetShareIntents.remove(0), "Select app to share");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooser);
                // Set only after startActivity returns without throwing.
                shareSucceeded = true;
                return;
            }
        } catch (Exception e) {
            shareSucceeded = false;
        }
    }
}
