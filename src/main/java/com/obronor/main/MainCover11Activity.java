/*
 * Runs a single-screen layout editor. onCreate reads a layout handed over through the static
 * MagCoverActivity.selectedFrame and, after a 500 ms delay, fits it into the editor frame through
 * placeItem. placeItem builds a fresh LayoutCanvas for each layout, connects its touch and action
 * callbacks, moves existing photos into the new slots and swaps the canvases after 200 ms. Tool
 * panels are created the first time they are asked for and apply their edits to whatever
 * CurrentSelection.selected holds. The export paths render the canvas drawing cache to a JPEG,
 * register it with the media scanner, and then share it, open ShareActivity, or just report the
 * save, showing the interstitial ad once it has loaded. Shared static state
 * (CurrentSelection.selected, PanelHolder.openPanel, MainEditorActivity.sharedBitmap,
 * AppUtils.savedPath) ties this activity to the other screens and panels.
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

import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.MagCoverActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.model.ImageLayer;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.listener.ToolListener;
import com.obronor.lib.panel.BackgroundPanel;
import com.obronor.lib.panel.BorderColorPanel;
import com.obronor.lib.panel.BorderToolsPanel;
import com.obronor.lib.panel.BackgroundTools;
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

public class MainCover11Activity extends Activity {
    /**
     * Pixels per dp, set in onCreate from the display metrics. Every "n * x" below turns a dp size
     * into pixels, so on a display of density 2 the 160 * x bottom panel is 320 px tall; until
     * onCreate runs it stays 1.
     */
    public static float x = 1f;


    final int directionNone = 0;
    final int directionNext = 1;
    final int editorRequestCode = 3;

    /**
     * Slide direction of the next layout change: 0 none, 1 next, and the literal 2 used by
     * onTapPrevLayout for previous. placeItem reads it both for the outgoing and the incoming
     * canvas, and it keeps its value after the tap, so later placements animate the same way until
     * another arrow is tapped.
     */
    int slideDirection = directionNone;

    /**
     * Becomes true in the ad listener's onAdLoaded; every export path checks it before calling
     * interstitialAd.show().
     */
    private boolean adLoaded = false;

    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * closes the activity.
     */
    private long lastBackPress;
    /**
     * Time of the last layout accepted by placeItem; starts at 0, so the first placement always
     * passes the 500 ms check.
     */
    private long lastLayoutTime;

    /**
     * Finger offsets in dp, turned into pixels once in onCreate. The Y offset is subtracted from
     * the raw pointer Y in every drag and drop so the dragged image and the drop point sit above
     * the finger; with x = 3, 45 becomes 135 px.
     */
    float touchOffsetY = 45;
    float touchOffsetX = 55;
    /**
     * The tool panels below start as null and are each built once, on first use, by their create
     * method or tap handler; later requests only show or hide the existing instance.
     */
    TextPanel textPanel = null;
    FontPanel fontPanel = null;
    ColorPanel colorPanel = null;
    /**
     * Despite the field name, this panel handles shadow color, text size and text color for the
     * selected text item.
     */
    BwColorPanel sizePanel = null;
    /**
     * The canvas currently in the editor. placeItem replaces it wholesale on each layout change,
     * and the export runnables capture whichever instance exists when they are scheduled.
     */
    LayoutCanvas canvasView;
    LayoutPanel layoutPanel = null;
    EffectPanel effectPanel = null;
    FilterPanel filterPanel;
    BorderToolsPanel borderPanel = null;
    BackgroundPanel overlayPanel;
    BorderColorPanel shadowPanel = null;
    BackgroundTools toolsPanel = null;
    MenuAnimator sideMenu = null;
    ToolPanel bottomPanel;
    /**
     * Floating image that follows the finger during a drag; looked up lazily in onDragStart, so
     * the move and drop callbacks rely on a drag having started first.
     */
    ImageView dragImage = null;


    /**
     * Text attached to every share intent, built in onCreate from the package name.
     */
    String shareUrl;
    /**
     * Progress dialog owned by ShareTask: created in onPreExecute and dismissed in onShareDone.
     */
    LoadingDialog loadingDialog;
    /**
     * Output file given to the camera intent; onActivityResult reads it back for request code 0.
     */
    File cameraFile = null;
    /**
     * Written by shareToApp on the ShareTask worker thread and read in onShareDone on the UI
     * thread to decide whether to show the install hint.
     */
    Boolean shareSuccess = false;

    private InterstitialAd interstitialAd;

    /**
     * Sets up the window, the dp scale and the side menu right away, but defers cover placement
     * and panel creation by 500 ms; the delay gives the editor FrameLayout time to be laid out,
     * since before layout its width and height read 0 and the fit ratios would be 0. Banner and
     * interstitial loading start right after the runnable is posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);



shareUrl="https://play.google.com/store/apps/details?id="+getPackageName();
            setContentView(R.layout.activity_main_cover11);

            // applyDimension for 1 dip returns the pixel size of one dp, for example 3.0 on a
            // density-3 screen.
            x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getApplicationContext().getResources().getDisplayMetrics());

            // The offsets are instance fields reset for each new activity instance, so this
            // scaling is applied exactly once per instance.
            touchOffsetY *= x;
            touchOffsetX *= x;


            // The side menu is built over its container and hidden at once; onTapMenuLeft is what
            // opens it.
            sideMenu = new MenuAnimator(this, (ViewGroup) MainCover11Activity.this.findViewById(R.id.viewMenuLeft));
            sideMenu.hide();


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (MagCoverActivity.selectedFrame != null) {
                        ImageLayer o = MagCoverActivity.selectedFrame;
                        // The static hand-off is cleared as soon as it is read, so the frame is
                        // placed once; onSaveInstanceState hands it on to a recreated editor.
                        MagCoverActivity.selectedFrame = null;
                        FrameLayout editor = (FrameLayout) findViewById(R.id.mLayoutEditor);
                        float editorWidth = (float) editor.getWidth();
                        float editorHeight = (float) editor.getHeight();
                        float itemWidth = o.getWidth();
                        float itemHeight = o.getHeight();
                        float ratioW = editorWidth / itemWidth;
                        float ratioH = editorHeight / itemHeight;

                        // The smaller ratio is the uniform scale that still fits the whole layout
                        // inside the editor.
                        float scalefit = Math.min(ratioW, ratioH);

                        float fitW = editorWidth;
                        float fitH = editorHeight;

                        // The limiting side keeps the editor length and the other side is scaled.
                        // Example: editor 1080x1500, layout 800x1000 gives ratioW 1.35 and ratioH
                        // 1.5, so fitW stays 1080 and fitH = (int)(1000 * 1.35) = 1350.
                        if (ratioW > ratioH) {
                            fitW = (int) (itemWidth * ratioH);
                        } else {
                            fitH = (int) (itemHeight * ratioW);
                        }

                        // The fitted box is centered; in the example above the offsets are (1080 -
                        // 1080) / 2 = 0 and (1500 - 1350) / 2 = 75.
                        placeItem(o, (int) ((editorWidth - fitW) / 2), (int) ((editorHeight - fitH) / 2), fitW, fitH, scalefit);
                    }

                    // The text panel is created before the canvas check; createTextPanel attaches
                    // it to canvasView only if a canvas already exists.
                    createTextPanel();

                    // placeItem assigns canvasView synchronously, so it is still null here only
                    // when no layout was handed over, and the editor has nothing to work on.
                    if (canvasView == null) { finish(); return; }
                    if (layoutPanel == null) {

                        ViewGroup holderView = (ViewGroup) findViewById(R.id.mViewToolsPopup);
                        // The layout panel draws into the canvas container and the popup holder;
                        // choosing a layout repeats the same fit-and-center computation as above
                        // and hands the result to placeItem.
                        layoutPanel = new LayoutPanel(MainCover11Activity.this, canvasView.getContainer(), holderView, new ItemListener() {
                            @Override
                            public void onItemSelected(Object item) {
                                try {
                                    // A non-ImageLayer item fails this cast, and that failure,
                                    // like any other in the block, is swallowed by the empty
                                    // catch.
                                    ImageLayer o = (ImageLayer) item;
                                    FrameLayout editor = (FrameLayout) findViewById(R.id.mLayoutEditor);
                                    float editorWidth = (float) editor.getWidth();
                                    float editorHeight = (float) editor.getHeight();
                                    float itemWidth = o.getWidth();
                                    float itemHeight = o.getHeight();
                                    float ratioW = editorWidth / itemWidth;
                                    float ratioH = editorHeight / itemHeight;

                                    float scalefit = Math.min(ratioW, ratioH);

                                    float fitW = editorWidth;
                                    float fitH = editorHeight;

                                    if (ratioW > ratioH) {
                                        fitW = (int) (itemWidth * ratioH);
                                    } else {
                                        fitH = (int) (itemHeight * ratioW);
                                    }

                                    placeItem(o, (int) ((editorWidth - fitW) / 2), (int) ((editorHeight - fitH) / 2), fitW, fitH, scalefit);
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onItemChanged(Object item, Object subItem) {

                            }
                        });
                        // Starts hidden; onTapLayoutTools toggles it.
                        layoutPanel.hide();
                    }

                }
            }, 500);


        // The banner is loaded into its own container; the interstitial below is requested once
        // here and shown later by the export paths.
        AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // 广告加载到设备时调用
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
     * Handles two request codes: editorRequestCode, where the edited bitmap comes back through the
     * static MainEditorActivity.sharedBitmap, and 0, where the camera has written its photo to
     * cameraFile. Any exception is swallowed, so a failed result leaves the selection unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == editorRequestCode && resultCode == RESULT_OK) {


                Bitmap bmp = MainEditorActivity.sharedBitmap;

                // The result goes to the current selection only if it is still a PhotoItem; if the
                // user selected something else meanwhile, the bitmap is dropped.
                if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                    PhotoItem photo = (PhotoItem) CurrentSelection.selected;
                    // The identity check skips resetting the photo when the editor handed back the
                    // very bitmap it was given.
                    if (bmp != null && bmp != photo.getBitmap())
                        photo.setBitmap(bmp);
                }
            }

            if (requestCode == 0 && resultCode == RESULT_OK) {
                // The photo is decoded scaled to the canvas size, so a full-resolution camera
                // image is bounded by the canvas dimensions.
                if (cameraFile.exists()) {
                    Bitmap bmp = AppUtils.loadScaledBitmap(cameraFile.getPath(), canvasView.getWidth(), canvasView.getHeight());
                    if (bmp != null) {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                            ((PhotoItem) CurrentSelection.selected).setBitmap(bmp);
                        }
                    } else {
                        AppUtils.showToast(this, "Can't open pictures from Camera!");
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * onTapScreen hides the side menu among everything else, so show() must come after it or the
     * menu would close right after opening.
     */
    public void onTapMenuLeft(View view) {

        onTapScreen(view);
        sideMenu.show();
    }

    public void onTapShareLayout(View view){
        onTapScreen(view);
        shareLayout(view);
    }

    public void onTapMenuTools(View view) {
        onTapScreen(view);
        createBottomPanel();
    }

    /**
     * layoutPanel stays null until the delayed onCreate runnable has run, so early taps do
     * nothing.
     */
    public void onTapLayoutTools(View view) {
        onTapScreen(view);
        if (layoutPanel != null) {
            if (layoutPanel.isShowing()) {
                layoutPanel.hide();
            } else {
                layoutPanel.show();
            }
        }
    }

    public void onTapTextTools(View view) {

        onTapScreen(view);
        // the text panel comes with the cover, from the delayed onCreate runnable
        if (textPanel == null) return;
        if (textPanel.isShowing()) {
            textPanel.hide();
        } else {

            textPanel.show();

            // Binding the selected text item makes panel edits change that item; after reset() the
            // next edit creates a new text item through addTextItem.
            if (CurrentSelection.selected instanceof TextItem) {
                textPanel.bindTextItem((TextItem) CurrentSelection.selected);
            } else {
                textPanel.reset();
            }
        }
    }

    /**
     * The first tap creates and shows the effect panel; later taps toggle it.
     */
    public void onTapEffectTools(View view) {
        onTapScreen(view);


        if (effectPanel == null) {
            ViewGroup group = (ViewGroup) findViewById(R.id.mViewTools50);
            effectPanel = new EffectPanel(this, group, new ItemListener() {
                @Override
                public void onItemSelected(Object item) {

                }

                @Override
                public void onItemChanged(Object item, Object subItem) {
                    // A Bitmap sub-item is applied as the canvas effect; anything else clears the
                    // effect by passing null.
                    if (item != null && subItem instanceof Bitmap) {
                        if (canvasView != null)
                            canvasView.applyEffect((Bitmap) subItem);


                    } else {
                        if (canvasView != null)
                            canvasView.applyEffect(null);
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

    public void onTapAboutApp(View view) {
        onTapScreen(view);
        startActivity(new Intent(MainCover11Activity.this, AboutActivity.class));
    }


    /**
     * slideDirection is set before the panel is asked to move, so any placeItem run triggered by
     * the move sees the direction.
     */
    public void onTapNextLayout(View view) {
        onTapScreen(view);
        slideDirection = directionNext;
        if (layoutPanel == null) return;
        layoutPanel.nextLayout();
    }

    /**
     * The literal 2 is the "previous" direction that placeItem tests for the right-slide out and
     * left-slide in animations.
     */
    public void onTapPrevLayout(View view) {
        onTapScreen(view);
        slideDirection = 2;
        if (layoutPanel == null) return;
        layoutPanel.prevLayout();
    }

    /**
     * Common dismissal run first by most tap handlers: closes the shared open panel, the side menu
     * and the bottom panel, and deactivates the current canvas selection.
     */
    public void onTapScreen(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }

        if (sideMenu != null) {
            sideMenu.hide();
        }

        if (bottomPanel != null) {
            if (bottomPanel.isPanelVisible()) {
                bottomPanel.hidePanel();
            }
        }

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
            CurrentSelection.selected.deactivate();
        }

    }

    /**
     * Replaces the current canvas with a new LayoutCanvas for the given layer at position (x, y),
     * size (w, h) and scale s. The parameter x shadows the static dp factor inside this method.
     * The old canvas stays attached with its slide-out animation for 200 ms while its photos are
     * copied into the new one.
     */
    private void placeItem(final ImageLayer layer, final float x, final float y, final float w, final float h, final float s) {
        // Ignore a new layout that arrives within 500 ms of the previous one
        long now = Calendar.getInstance().getTimeInMillis();
        if (now - lastLayoutTime < 500) return;
        // A rejected call returns before this line, so a burst of taps is measured from the last
        // accepted layout, not from the last tap.
        lastLayoutTime = Calendar.getInstance().getTimeInMillis();

        final FrameLayout editor = (FrameLayout) findViewById(R.id.mLayoutEditor);

        // The old canvas is held in a final local because the delayed runnable below must remove
        // exactly this instance even though canvasView is reassigned right after.
        final LayoutCanvas oldCanvas = canvasView;
        if (oldCanvas != null) {
            if (slideDirection == directionNext) {
                oldCanvas.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            }
            if (slideDirection == 2) {
                oldCanvas.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            }
        }
        // The canvas is built with the application context.
        canvasView = new LayoutCanvas(getApplicationContext(), layer, x, y, w, h, s);
        // Touches on the canvas close the bottom panel and any shared open panel except
        // overlayPanel.
        canvasView.setCanvasListener(new CanvasListener() {

            @Override
            public void onCanvasTouched() {
                if (bottomPanel != null)
                    bottomPanel.hidePanel();
                if (PanelHolder.openPanel != null && PanelHolder.openPanel != overlayPanel)
                    PanelHolder.openPanel.hide();
            }
        });
        // The canvas reports user actions as command strings; each command is tested with its own
        // if, so exactly the matching branch runs.
        canvasView.setActionListener(new ActionListener() {
            @Override
            public void onAction(String item) {
                // Other panels are closed before the filter panel is created lazily and shown;
                // createFilterPanel itself does not show it.
                if (item.equals("SHOWFILTER")) {
                    if (bottomPanel != null && bottomPanel.isPanelVisible()) {
                        bottomPanel.hidePanel();
                    }
                    if (PanelHolder.openPanel != null && PanelHolder.openPanel != filterPanel)
                        PanelHolder.openPanel.hide();

                    if (filterPanel == null) {
                        createFilterPanel();
                    }
                    filterPanel.show();
                }

                // createTextPanel does nothing if the panel exists; any other open panel is closed
                // before the text panel is shown.
                if (item.equals("EDITTEXT")) {
                    createTextPanel();

                    if (PanelHolder.openPanel != null && PanelHolder.openPanel != textPanel)
                        PanelHolder.openPanel.hide();

                    textPanel.show();

                }

                // The font, color and size commands each build their panel on first use and show
                // it; these panels sit in their own holder strips and are not closed here.
                if (item.equals("EDITFONT")) {
                    createFontPanel();
                }

                if (item.equals("EDITCOLOR")) {
                    createColorPanel();
                }

                if (item.equals("EDITBWCOLOR")) {
                    createSizePanel();
                }

                // The bottom panel is built if needed, switched to frames, then shown; SHOWGALLERY
                // below does the same with the gallery view.
                if (item.equals("SHOWFRAMES")) {
                    if (PanelHolder.openPanel != null)
                        PanelHolder.openPanel.hide();

                    if (bottomPanel == null) {
                        createBottomPanel();
                    }
                    bottomPanel.toggleFrame();
                    bottomPanel.showPanel();
                }

                if (item.equals("SHOWGALLERY")) {
                    if (PanelHolder.openPanel != null)
                        PanelHolder.openPanel.hide();
                    if (bottomPanel == null) {
                        createBottomPanel();
                    }
                    bottomPanel.showGallery();
                    bottomPanel.showPanel();
                }

                // The selected photo's bitmap is handed to the editor screen through a static
                // field; the edited result comes back in onActivityResult under editorRequestCode.
                if (item.equals("EDITCROP")) {
                    if (CurrentSelection.selected instanceof PhotoItem) {
                        PhotoItem photo = (PhotoItem) CurrentSelection.selected;
                        if (photo.getBitmap() != null) {
                            MainEditorActivity.sharedBitmap = photo.getBitmap();
                            Intent editIntent = new Intent(MainCover11Activity.this, MainEditorActivity.class);
                            startActivityForResult(editIntent, editorRequestCode);
                        }
                    }
                }

                // The photo is written to a Camera folder on external storage, named from the
                // timestamp after replaceChar has run on it for '-', '_' and ':'. Request code 0
                // is the one onActivityResult matches to load cameraFile, and any failure while
                // preparing or launching shows a toast.
                if (item.equals("CAMERA")) {
                    try {
                        File folder = new File((Environment.getExternalStorageDirectory()
                                .toString()) + "/Camera/");
                        folder.mkdirs();

                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);

                        String timeStamp = AppUtils.timestamp();
                        timeStamp = AppUtils.replaceChar(AppUtils.replaceChar(AppUtils.replaceChar(timeStamp, '-'), '_'), ':').trim();
                        cameraFile = new File(folder.toString() + "/" + timeStamp + ".jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        AppUtils.showToast(MainCover11Activity.this, "Can't open Camera!");

                    }
                }
            }
        });


        // textPanel may still be null on the first placement; createTextPanel attaches it to the
        // canvas later when it runs.
        canvasView.setTextPanel(textPanel);


        // Carry the photos of the old layout over to the empty slots of the new one
        if (oldCanvas != null) {
            // Each old photo that has a bitmap fills the first empty slot of the new canvas, and
            // the break moves on to the next old photo. Example: old photos A, B, C all filled and
            // two new slots: A and B move over and C is dropped. A filtered bitmap is copied only
            // when one exists.
            for (int i = 0; i < oldCanvas.getChildCount(); i++) {
                View view1 = oldCanvas.getChildAt(i);
                if (view1 instanceof PhotoItem) {
                    PhotoItem oldPhoto = (PhotoItem) view1;
                    if (oldPhoto.getBitmap() != null) {
                        for (int j = 0; j < canvasView.getChildCount(); j++) {
                            View view2 = canvasView.getChildAt(j);
                            if (view2 instanceof PhotoItem) {
                                PhotoItem newPhoto = (PhotoItem) view2;
                                if (newPhoto.getBitmap() == null) {
                                    newPhoto.setBitmap(oldPhoto.getBitmap());
                                    if (oldPhoto.getFilteredBitmap() != null)
                                        newPhoto.setFilteredBitmap(oldPhoto.getFilteredBitmap());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The swap waits 200 ms, during which the old canvas stays in the editor with its
        // slide-out animation set.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (oldCanvas != null)
                    editor.removeView(oldCanvas);

                // The layer bitmap is set just before the canvas is attached.
                if (layer != null)
                    canvasView.setLayerBitmap(layer.getBitmap());

                // Index 0 puts the canvas at the bottom of the editor's children, so views added
                // to the editor later stay above it.
                editor.addView(canvasView, 0);


                if (slideDirection == directionNext) {
                    canvasView.setAnimation(AnimationUtils.loadAnimation(MainCover11Activity.this, R.anim.slide_in_right));

                }
                if (slideDirection == 2) {
                    canvasView.setAnimation(AnimationUtils.loadAnimation(MainCover11Activity.this, R.anim.slide_in_left));
                }
            }
        }, 200);


        // After a layout change no bottom panel stays open and no item stays active.
        if (bottomPanel != null)
            if (bottomPanel.isPanelVisible()) {
                bottomPanel.hidePanel();
            }

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
            CurrentSelection.selected.deactivate();
        }
    }

    /**
     * Only the back key on ACTION_DOWN is handled, in order of priority: close the shared open
     * panel, close the bottom panel, deactivate the selection; the two-press exit applies only
     * when none of these was open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;


        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:

                    if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
                        PanelHolder.openPanel.hide();
                        break;
                    }

                    if (bottomPanel != null && bottomPanel.isPanelVisible()) {
                        bottomPanel.hidePanel();
                        break;
                    }

                    if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
                        CurrentSelection.selected.deactivate();
                        break;
                    }

                    // Example: a press at 10,000 ms shows the toast and stores that time; a press
                    // at 11,500 ms is within 2000 ms and releases the canvas and finishes, while
                    // one at 12,500 ms would show the toast again and restart the window.
                    if (Calendar.getInstance().getTimeInMillis() - lastBackPress < 2000) {
                        canvasView.release();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                        lastBackPress = Calendar.getInstance().getTimeInMillis();
                    }
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Only the current layer is put back into the static hand-off, so a recreated activity's
     * delayed runnable rebuilds the same layout; the photos placed in it are not stored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (canvasView != null) MagCoverActivity.selectedFrame = canvasView.getLayer();
    }


    /**
     * Closes the shared open panel, builds the ToolPanel once with all its asset and gallery
     * sources, and shows it on every call. The sources differ in what they add: stickers, plain
     * bitmaps, masks or frames, each either tapped into a default spot or dragged onto the canvas.
     */
    private void createBottomPanel() {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }

        if (bottomPanel == null) {
            FrameLayout column = (FrameLayout) this.findViewById(R.id.mainDemo);

            // The panel is a strip 160 dp tall along the bottom of the column; for a 1920 px
            // column with x = 3 it is 480 px tall and starts at y = 1440.
            bottomPanel = new ToolPanel(column, 0, column.getHeight() - 160 * x, column.getWidth(), 160 * x);


            bottomPanel.showStickerAsset(new ItemListener() {
                @Override
                public void onItemChanged(Object item, Object subItem) {

                }

                @Override
                public void onItemSelected(Object item) {
                    // A tapped sticker is dropped at the horizontal center of the canvas, 65 dp
                    // above its vertical center.
                    CanvasItem cItem = (CanvasItem) item;
                    if (cItem.bitmap != null) {
                        canvasView.dropItem(cItem, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * x);
                    }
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
                public void onDrop(Object item, MotionEvent event) {
                    if (item instanceof CanvasItem) {
                        CanvasItem cItem = (CanvasItem) item;
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.GONE);

                        // A drop counts only when the offset finger position is above the panel's
                        // top; otherwise the drag ends without adding anything. Example with x =
                        // 3: panel top 1440 and raw Y 1500 give 1500 - 135 = 1365, which is
                        // accepted.
                        if (pointerY - touchOffsetY < bottomPanel.getY()) {
                            // Raw screen Y is converted to canvas coordinates by subtracting the
                            // finger offset and the canvas top; X by subtracting the canvas left.
                            canvasView.dropItem(cItem, pointerX - canvasView.getLeft(), pointerY - touchOffsetY - canvasView.getTop());
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        // The ghost image is 128 dp square, placed 65 dp left of the finger and 65
                        // dp above the offset finger position.
                        setViewBounds(dragImage, pointerX - 65 * x, pointerY - touchOffsetY - 65 * x, 128 * x, 128 * x);
                    }
                }

                @Override
                public void onDragStart(Bitmap bitmap) {

                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }

                    // bringToFront keeps the ghost image above the canvas and the panels while
                    // dragging.
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);

                }
            });
            bottomPanel.showGalleryImage(new GalleryListener() {
                @Override
                public void onImageSelected(String path) {

                    // A gallery image goes into the selected photo slot, else into the selected
                    // background, and otherwise onto the canvas as a new free bitmap 65 dp above
                    // the center.
                    if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                        Bitmap bitmap = AppUtils.loadBitmap(path);
                        PhotoItem photo = (PhotoItem) CurrentSelection.selected;
                        photo.setBitmap(bitmap);
                    } else {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            Bitmap bitmap = AppUtils.loadBitmap(path);
                            BackgroundItem background = (BackgroundItem) CurrentSelection.selected;
                            background.setBitmap(bitmap);
                        } else {
                            Bitmap bitmap = AppUtils.loadBitmap(path);
                            canvasView.addBitmap(bitmap, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * x);
                        }

                    }
                }

                @Override
                public void onGalleryReset(String path) {
                    bottomPanel.resetGalleryIcon();

                }

                @Override
                public void onDrop(Object item, MotionEvent event) {
                    if (item instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) item;
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if (pointerY - touchOffsetY < bottomPanel.getY()) {
                            canvasView.dropBitmap(bitmap, pointerX - canvasView.getLeft(), pointerY - touchOffsetY - canvasView.getTop());
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setViewBounds(dragImage, pointerX - 65 * x, pointerY - touchOffsetY - 65 * x, 128 * x, 128 * x);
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


            });
            bottomPanel.showMaskAsset(new ItemListener() {
                @Override
                public void onItemChanged(Object item, Object subItem) {

                }

                @Override
                public void onItemSelected(Object item) {
                    CanvasItem cItem = (CanvasItem) item;
                    if (cItem.bitmap != null) {
                        // With a background selected, the mask becomes its layer with no frame
                        // bitmap; otherwise it is added to the canvas as a mask item.
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem background = (BackgroundItem) CurrentSelection.selected;
                            background.setLayers(cItem.id, null, cItem.bitmap);
                        } else {
                            canvasView.addMask(cItem, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * x);
                        }
                    }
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
                public void onDragStart(Bitmap bitmap) {

                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);
                }

                @Override
                public void onDrop(Object item, MotionEvent event) {
                    if (item instanceof CanvasItem) {
                        CanvasItem cItem = (CanvasItem) item;
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if (pointerY - touchOffsetY < bottomPanel.getY()) {
                            canvasView.dropMaskItem(cItem, pointerX - canvasView.getLeft(), pointerY - touchOffsetY - canvasView.getTop());
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setViewBounds(dragImage, pointerX - 65 * x, pointerY - touchOffsetY - 65 * x, 128 * x, 128 * x);
                    }
                }
            });
            bottomPanel.showFrameAsset(new ItemListener() {
                @Override
                public void onItemChanged(Object item, Object subItem) {

                }

                @Override
                public void onItemSelected(Object item) {
                    CanvasItem cItem = (CanvasItem) item;
                    if (cItem.bitmap != null) {
                        // With a background selected, the frame bitmap and its overlay become its
                        // layers; otherwise the frame is dropped onto the canvas.
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem background = (BackgroundItem) CurrentSelection.selected;
                            background.setLayers(cItem.id, cItem.bitmap, cItem.overlay);
                        } else {
                            canvasView.dropFrameItem(cItem, canvasView.getWidth() / 2, canvasView.getHeight() / 2 - 65 * x);
                        }
                    }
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
                public void onDragStart(Bitmap bitmap) {

                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);
                }

                @Override
                public void onDrop(Object item, MotionEvent event) {
                    if (item instanceof CanvasItem) {
                        CanvasItem cItem = (CanvasItem) item;
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if (pointerY - touchOffsetY < bottomPanel.getY()) {
                            canvasView.dropFrameItem(cItem, pointerX - canvasView.getLeft(), pointerY - touchOffsetY - canvasView.getTop());
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float pointerX = event.getRawX();
                        float pointerY = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setViewBounds(dragImage, pointerX - 65 * x, pointerY - touchOffsetY - 65 * x, 128 * x, 128 * x);
                        // Only the frame gallery reports moveDrag to the canvas, so only frames
                        // get a hover response while they are being dragged.
                        canvasView.moveDrag(pointerX - canvasView.getLeft(), pointerY - touchOffsetY);
                    }
                }
            });
        }

        // Runs both after the first build and on later calls, so this method always ends with the
        // panel visible.
        bottomPanel.showPanel();
    }


    /**
     * Creates a text item 50 dp from the left and 260 dp above the canvas bottom, 100 dp narrower
     * than the canvas and 100 dp tall; for a 1080x1500 canvas with x = 3 that is left 150, top
     * 720, width 780 and height 300. It is added to the canvas, styled, refreshed, and bound to
     * the text panel.
     */
    private void addTextItem(String text, String fontPath, int textColor, int shadowColor, int thickness) {
        TextItem textItem = new TextItem(this, text, 50 * x, canvasView.getHeight() - 260 * x, canvasView.getWidth() - 100 * x, 100 * x);


        canvasView.addItem(textItem);
        if (fontPath != "") {
            textItem.setFont(Typeface.createFromAsset(getAssets(), fontPath), fontPath);
        }


        if (fontPath != "") {
            textItem.setFont(Typeface.createFromAsset(getAssets(), fontPath), fontPath);
        }

        textItem.setTextColor(textColor);
        textItem.setTextSize(thickness);
        textItem.setShadowColor(shadowColor);
        // refresh runs once after all style setters so the item is redrawn with every attribute
        // applied.
        textItem.refresh();

        if (textPanel != null)
            textPanel.bindTextItem(textItem);
    }

    /**
     * Builds the text panel once. Each callback edits the selected TextItem when there is one;
     * otherwise it creates a new text item with white text, black shadow and size 1 and the
     * changed attribute applied.
     */
    private void createTextPanel() {
        if (textPanel == null) {
            ViewGroup group = (ViewGroup) findViewById(R.id.mViewTools50);

            textPanel = new TextPanel(this, group, new ToolListener() {
                @Override
                public void onTextChanged(String text) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setText(text);
                    } else {
                        addTextItem(text, "", Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onFontChanged(String fontPath) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setFont(Typeface.createFromAsset(getAssets(), fontPath), fontPath);
                    } else {
                        // A font, shadow, size or color change with no text selected starts a new
                        // item with the placeholder text "FreArt".
                        addTextItem("FreArt", fontPath, Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onShadowColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setShadowColor(color);
                    } else {
                        addTextItem("FreArt", "", Color.WHITE, color, 1);
                    }
                }

                @Override
                public void onSizeChanged(int thickness) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextSize(thickness);
                    } else {
                        addTextItem("FreArt", "", Color.WHITE, Color.BLACK, (thickness));
                    }
                }

                @Override
                public void onColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(color);
                    } else {
                        addTextItem("FreArt", "", color, Color.BLACK, 1);
                    }
                }
            });
            // The panel is shown and then, when a canvas exists, attached to it, reset and hidden
            // again; without a canvas it stays shown, and in the onCreate path the activity then
            // finishes.
            textPanel.show();
            if (canvasView != null) {
                canvasView.setTextPanel(textPanel);
                textPanel.reset();
                textPanel.hide();
            }
        }
    }

    /**
     * Each of these small panels gets its own RelativeLayout strip 50 dp tall at the bottom of the
     * column. The holder is added first and then given FrameLayout parameters by setViewBounds,
     * matching the FrameLayout column it sits in.
     */
    private void createFontPanel() {
        if (fontPanel == null) {
            FrameLayout column = (FrameLayout) MainCover11Activity.this.findViewById(R.id.mainDemo);
            RelativeLayout holderView = new RelativeLayout(this);
            column.addView(holderView);
            setViewBounds(holderView, 0, column.getHeight() - 50 * x, column.getWidth(), 50 * x);
            fontPanel = new FontPanel(this, holderView, new ToolListener() {
                @Override
                public void onTextChanged(String text) {

                }

                @Override
                public void onFontChanged(String fontPath) {
                    // Only the font callback acts; with no text selected it starts a new text item
                    // in the chosen font.
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setFont(Typeface.createFromAsset(getAssets(), fontPath), fontPath);
                    } else {
                        addTextItem("FreArt", fontPath, Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onShadowColorChanged(int color) {

                }

                @Override
                public void onSizeChanged(int thickness) {

                }

                @Override
                public void onColorChanged(int color) {

                }
            });
        }

        fontPanel.show();
    }

    /**
     * Only the text color callback acts, and only on a selected TextItem; with nothing suitable
     * selected the change is ignored.
     */
    private void createColorPanel() {
        if (colorPanel == null) {
            FrameLayout column = (FrameLayout) MainCover11Activity.this.findViewById(R.id.mainDemo);
            RelativeLayout holderView = new RelativeLayout(this);
            column.addView(holderView);
            setViewBounds(holderView, 0, column.getHeight() - 50 * x, column.getWidth(), 50 * x);
            colorPanel = new ColorPanel(this, holderView, new ToolListener() {
                @Override
                public void onTextChanged(String text) {

                }

                @Override
                public void onFontChanged(String fontPath) {

                }

                @Override
                public void onColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(color);
                    }
                }

                @Override
                public void onSizeChanged(int thickness) {

                }

                @Override
                public void onShadowColorChanged(int color) {

                }
            });
        }
        colorPanel.show();
    }


    /**
     * Shadow color, size and text color apply only to a selected TextItem; none of them create a
     * new item.
     */
    private void createSizePanel() {
        if (sizePanel == null) {
            FrameLayout column = (FrameLayout) MainCover11Activity.this.findViewById(R.id.mainDemo);
            RelativeLayout holderView = new RelativeLayout(this);
            column.addView(holderView);
            setViewBounds(holderView, 0, column.getHeight() - 50 * x, column.getWidth(), 50 * x);
            sizePanel = new BwColorPanel(this, holderView, new ToolListener() {
                @Override
                public void onTextChanged(String text) {

                }

                @Override
                public void onFontChanged(String fontPath) {

                }

                @Override
                public void onShadowColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setShadowColor(color);
                    }
                }

                @Override
                public void onSizeChanged(int thickness) {

                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextSize(thickness);
                    }
                }

                @Override
                public void onColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(color);
                    }
                }
            });
        }

        sizePanel.show();
    }

    /**
     * Builds the filter panel in a 120 dp strip but does not show it; the SHOWFILTER action does
     * that.
     */
    private void createFilterPanel() {
        if (filterPanel == null) {
            FrameLayout column = (FrameLayout) this.findViewById(R.id.mainDemo);
            RelativeLayout holderView = new RelativeLayout(this);
            column.addView(holderView);
            setViewBounds(holderView, 0, column.getHeight() - 120 * x, column.getWidth(), 120 * x);

            filterPanel = new FilterPanel(this, holderView, new ItemListener() {
                @Override
                public void onItemChanged(Object item, Object subItem) {

                }

                @Override
                public void onItemSelected(Object item) {
                    // A Bitmap item is blended over the original bitmap; any other item must be an
                    // Integer filter index for applyFilter. Both paths start from getBitmap(), not
                    // the filtered bitmap, so picking a new filter replaces the previous one
                    // instead of stacking on it.
                    if (item instanceof Bitmap) {
                        Bitmap bmp = (Bitmap) item;

                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem background = (BackgroundItem) CurrentSelection.selected;
                            Bitmap bmpOrg = background.getBitmap();
                            background.setFilteredBitmap(filterPanel.blend(bmpOrg, bmp));
                        }

                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                            PhotoItem photo = (PhotoItem) CurrentSelection.selected;
                            Bitmap bmpOrg = photo.getBitmap();
                            photo.setFilteredBitmap(filterPanel.blend(bmpOrg, bmp));
                        }

                    } else {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem background = (BackgroundItem) CurrentSelection.selected;
                            Bitmap bmpOrg = background.getBitmap();
                            background.setFilteredBitmap(filterPanel.applyFilter(((Integer) item).intValue(), bmpOrg));
                        }
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                            PhotoItem photo = (PhotoItem) CurrentSelection.selected;
                            Bitmap bmpOrg = photo.getBitmap();
                            photo.setFilteredBitmap(filterPanel.applyFilter(((Integer) item).intValue(), bmpOrg));
                        }
                    }
                }
            });
        }
    }

    /**
     * Converts a float box into FrameLayout parameters, truncating each value to int, so 1919.7
     * becomes 1919; the parameter x shadows the static dp factor here.
     */
    public void setViewBounds(View v, float x, float y, float w, float h) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        v.setLayoutParams(params);
    }

    /**
     * Closes panels and deactivates the selection, then after 3000 ms renders the canvas captured
     * now, writes it to a fixed file, registers it with the media scanner and starts ShareTask
     * with its mail target. The side menu is hidden right away, before the delayed export runs.
     */
    public void onTapSendEmail(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }


        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
            CurrentSelection.selected.deactivate();
        }

        try {
            // Captured at tap time, so the export uses this canvas even if a layout change
            // replaces canvasView during the delay.
            final LayoutCanvas canvas = canvasView;
            final LoadingDialog dialog = new LoadingDialog(MainCover11Activity.this, "Proccessing ...");
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null)
                            tracker.startTracking();

                        // The drawing cache gives a Bitmap of the canvas as drawn; it is destroyed
                        // again on both the success and the failure path.
                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();
                        Bitmap bmExported = canvas.getDrawingCache();
                        String file_path = Environment.getExternalStorageDirectory().toString();

                        File dir = new File(file_path + "/" + getString(R.string.saveSdcard) + "/");
                        if (dir.exists() == false) {
                            dir.mkdirs();
                        }

                        // The name is always layout.jpg, so each share overwrites the previous
                        // export in the same folder.
                        String fileName = "layout";
                        fileName = fileName + ".jpg";
                        String outFile = file_path + "/" + getString(R.string.saveSdcard) + "/" + fileName;
                        // ShareTask reads this path to attach the file to the share intent.
                        AppUtils.savedPath = outFile;
                        // The JPEG is encoded at quality 100 into memory first and then written to
                        // the file in one call.
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        bmExported.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.close();

                        File file = new File(dir, fileName);
                        // createNewFile returns false when the file already exists, and
                        // FileOutputStream then truncates it, so an old export is replaced.
                        file.createNewFile();
                        FileOutputStream fo = new FileOutputStream(file);
                        try {
                            fo.write(outStream.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] filePath = {outFile};
                        String[] fileType = {"image/*"};
                        // The media scan makes the new file visible to gallery apps.
                        MediaScannerConnection.scanFile(MainCover11Activity.this, filePath, fileType, null);


                        canvas.destroyDrawingCache();

                        dialog.dismiss();

                        new ShareTask().execute("gmail");

                        if (tracker != null)
                            tracker.stopTracking();
                        // The interstitial is shown only after the share task has started, and
                        // only if loading succeeded.
                        if (adLoaded)
                            interstitialAd.show();
                    } catch (Exception e) {
                        // Any failure in the export leaves the user with a toast after the cache
                        // and dialog are cleaned up.
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCover11Activity.this, "Image can't share, Please try later");
                    }

                }
            }, 3000);
        } catch (Exception e) {

        }


        sideMenu.hide();
    }

    /**
     * Same export as onTapSendEmail; only the target string passed to ShareTask differs.
     */
    public void onTapShareFB(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
            CurrentSelection.selected.deactivate();
        }
        try {
            final LayoutCanvas canvas = canvasView;
            final LoadingDialog dialog = new LoadingDialog(MainCover11Activity.this, "Proccessing ...");
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null)
                            tracker.startTracking();

                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();
                        Bitmap bmExported = canvas.getDrawingCache();
                        String file_path = Environment.getExternalStorageDirectory().toString();

                        File dir = new File(file_path + "/" + getString(R.string.saveSdcard) + "/");
                        if (dir.exists() == false) {
                            dir.mkdirs();
                        }

                        String fileName = "layout";
                        fileName = fileName + ".jpg";
                        String outFile = file_path + "/" + getString(R.string.saveSdcard) + "/" + fileName;
                        AppUtils.savedPath = outFile;
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        bmExported.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.close();

                        File file = new File(dir, fileName);
                        file.createNewFile();
                        FileOutputStream fo = new FileOutputStream(file);
                        try {
                            fo.write(outStream.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] filePath = {outFile};
                        String[] fileType = {"image/*"};
                        MediaScannerConnection.scanFile(MainCover11Activity.this, filePath, fileType, null);


                        canvas.destroyDrawingCache();

                        dialog.dismiss();

                        new ShareTask().execute("facebook");


                        if (tracker != null)
                            tracker.stopTracking();
                        if (adLoaded)
                            interstitialAd.show();
                    } catch (Exception e) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCover11Activity.this, "Image can't share, Please try later");
                    }

                }
            }, 3000);
        } catch (Exception e) {

        }
        sideMenu.hide();
    }


    /**
     * Same export as onTapSendEmail, but it opens ShareActivity instead of running ShareTask;
     * ShareActivity can find the file through AppUtils.savedPath.
     */
    public void shareLayout(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
            CurrentSelection.selected.deactivate();
        }
        try {
            final LayoutCanvas canvas = canvasView;
            final LoadingDialog dialog = new LoadingDialog(MainCover11Activity.this, "Proccessing ...");
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null)
                            tracker.startTracking();

                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();
                        Bitmap bmExported = canvas.getDrawingCache();
                        String file_path = Environment.getExternalStorageDirectory().toString();

                        File dir = new File(file_path + "/" + getString(R.string.saveSdcard) + "/");
                        if (dir.exists() == false) {
                            dir.mkdirs();
                        }

                        String fileName = "layout";
                        fileName = fileName + ".jpg";
                        String outFile = file_path + "/" + getString(R.string.saveSdcard) + "/" + fileName;
                        AppUtils.savedPath = outFile;
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        bmExported.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.close();

                        File file = new File(dir, fileName);
                        file.createNewFile();
                        FileOutputStream fo = new FileOutputStream(file);
                        try {
                            fo.write(outStream.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] filePath = {outFile};
                        String[] fileType = {"image/*"};
                        MediaScannerConnection.scanFile(MainCover11Activity.this, filePath, fileType, null);


                        canvas.destroyDrawingCache();

                        dialog.dismiss();

                        Intent shareApp = new Intent(MainCover11Activity.this, ShareActivity.class);
                        startActivity(shareApp);

                        if (tracker != null)
                            tracker.stopTracking();
                        if (adLoaded)
                            interstitialAd.show();
                    } catch (Exception e) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCover11Activity.this, "Image can't share, Please try later");
                    }

                }
            }, 3000);
        } catch (Exception e) {

        }
        sideMenu.hide();
    }

    /**
     * Opens the store page for this package with ACTION_VIEW; when no activity can handle it, the
     * exception is ignored and only the menu closes.
     */
    public void onTapLikeApp(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {

        }
        sideMenu.hide();
    }

    /**
     * Saves instead of sharing: the file gets a timestamped name, so earlier saves are kept, and
     * goes to AppUtils.getSaveDirectory(); AppUtils.savedPath is not updated. The ad runnable
     * fires at 2000 ms, before the export at 4000 ms.
     */
    public void onTapSaveSDCard(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
            CurrentSelection.selected.deactivate();
        }

        sideMenu.hide();
        try {
            final LoadingDialog dialog;
            final LayoutCanvas canvas = canvasView;
            dialog = new LoadingDialog(MainCover11Activity.this, "Exporting to Gallery ...");
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (adLoaded)
                        interstitialAd.show();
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
                        Bitmap bmExported = canvas.getDrawingCache();


                        String fileName = "layout";
                        // The timestamp goes through replaceChar for '-', '_' and ':' and is
                        // trimmed, then the .jpg suffix is added.
                        fileName = fileName + AppUtils.timestamp();
                        fileName = AppUtils.replaceChar(AppUtils.replaceChar(AppUtils.replaceChar(fileName, '-'), '_'), ':').trim();


                        fileName = fileName + ".jpg";

                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        bmExported.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.close();

                        File file = new File(AppUtils.getSaveDirectory(), fileName);
                        file.createNewFile();
                        FileOutputStream fo = new FileOutputStream(file);
                        try {
                            fo.write(outStream.toByteArray());
                        } finally {
                            fo.close();
                        }
                        // getSaveDirectory() is joined straight to the file name with no separator, so
                        // the scan path is correct only if that directory string already ends in a
                        // slash.
                        String[] filePath = {AppUtils.getSaveDirectory() + file.getName()};
                        String[] fileType = {"image/*"};
                        MediaScannerConnection.scanFile(MainCover11Activity.this, filePath, fileType, null);

                        canvas.destroyDrawingCache();

                        dialog.dismiss();

                        if (tracker != null)
                            tracker.stopTracking();

                        // The toast names the standard pictures directory constant.
                        AppUtils.showToast(MainCover11Activity.this, "Photo saved to phone storage or SD card (" + Environment.DIRECTORY_PICTURES + ")");

                    } catch (Exception e) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCover11Activity.this, "Image can't save, Please try later");
                    }

                }
            }, 4000);
        } catch (Exception e) {
            AppUtils.showToast(this, "Image can't save, Please try later");
        }

    }

    /**
     * Finds every activity that accepts an ACTION_SEND of image/jpeg and keeps those whose
     * lowercased package or activity name contains type, each with its own intent carrying the
     * text, the file stream and the package. The first match becomes the chooser's main intent and
     * the rest become initial intents; with no match, remove(0) throws and the catch sets
     * shareSuccess to false. If no activity accepts image/jpeg at all, nothing is launched and
     * shareSuccess keeps its current value.
     */
    private void shareToApp(String type, String pathForExport, String text) {

        try {

            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    // Matching is a substring test, so for type "chat" an activity in package
                    // "x.y.chat" matches, as would any package or activity name that merely
                    // contains the word.
                    if (resInfo.activityInfo.packageName.toLowerCase().contains(type) ||
                            resInfo.activityInfo.name.toLowerCase().contains(type)) {
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathForExport)));
                        intent.setPackage(resInfo.activityInfo.packageName);
                        targetedShareIntents.add(intent);
                    }
                }
                Intent chooser = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooser);
                shareSuccess = true;
            }
        } catch (Exception e) {
            shareSuccess = false;
        }
    }


    /**
     * Runs a share in three steps: onPreExecute shows a non-cancelable dialog on the UI thread,
     * doInBackground waits one second and calls shareToApp for one of four known target names, and
     * onPostExecute dismisses the dialog and shows an install hint if no sharing app was found.
     */
    private class ShareTask extends AsyncTask<String, Void, Void> {
        Context context = MainCover11Activity.this;
        /**
         * Set on the worker thread for a known target and read in onShareDone after the task
         * finishes; it stays null for an unknown target.
         */
        String target;
        final MainCover11Activity activity = MainCover11Activity.this;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                activity.loadingDialog = new LoadingDialog(context, "Please wait...");
                activity.loadingDialog.setCancelable(false);
                activity.loadingDialog.show();
            } catch (Exception e) {

            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only params[0] is used; further parameters are ignored.
            return shareTo(params);
        }

        protected Void shareTo(String... targets) {
            try {
                // The one-second pause happens on the worker thread while the dialog is showing;
                // an interrupt lands in the catch below, and the share is skipped.
                Thread.sleep(1000);
                if (targets[0].toString().equals("twitter")) {
                    target = "twitter";
                    activity.shareToApp("twitter", AppUtils.savedPath.toString(), activity.shareUrl);
                    return null;
                }
                if (targets[0].toString().equals("gmail")) {
                    target = "gmail";
                    activity.shareToApp("gmail", AppUtils.savedPath.toString(), activity.shareUrl);
                    return null;
                }
                if (targets[0].toString().equals("instagram")) {
                    target = "instagram";
                    activity.shareToApp("instagram", AppUtils.savedPath.toString(), activity.shareUrl);
                    return null;
                }
                if (targets[0].toString().equals("facebook")) {
                    target = "facebook";
                    activity.shareToApp("facebook", AppUtils.savedPath.toString(), activity.shareUrl);
                    return null;
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onShareDone(result);
        }

        /**
         * Runs on the UI thread. The dialog field was set by onPreExecute, and if its creation
         * failed the dismiss throws and the catch also skips the toast.
         */
        protected void onShareDone(Void result) {
            super.onPostExecute(result);
            try {
                activity.loadingDialog.dismiss();
                // shareSuccess is the value shareToApp left behind, so the hint appears when no
                // matching app could be offered.
                if (activity.shareSuccess == false) {
                    AppUtils.showToast(activity, "Install " + target + " to share your image");
                }
            } catch (Exception e) {
            }

        }
    }
}
