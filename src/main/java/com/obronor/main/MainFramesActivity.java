/*
 * Runs the collage editor screen: a LayoutCanvas built from a chosen ImageLayer sits in the editor
 * container, and tool panels, a bottom ToolPanel and a left menu edit whatever
 * CurrentSelection.selected points to. The first layer arrives through the static
 * FramesActivity.selectedFrame, which is read half a second after onCreate once the container has
 * a size. Later layers come from the LayoutPanel and go through placeLayer, which swaps canvases
 * and carries pictures across. Panels and the canvas report back through listener callbacks, and
 * PanelHolder.openPanel, CurrentSelection.selected and a few static bitmaps and paths are shared
 * with other classes. Save and share handlers capture the canvas's drawing cache to a JPEG after a
 * delay, then pass the file to the media scanner, a share screen or a background share task.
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
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.TextItem;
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

public class MainFramesActivity extends Activity {

    /**
     * Request codes for startActivityForResult, matched against requestCode in onActivityResult.
     */
    final int requestCamera = 0;
    final int requestGallery = 1;
    final int requestEditor = 3;

    /**
     * Direction of the last next or prev tap: 0 before any tap, 1 for next, 2 for prev. placeLayer
     * reads it to choose the slide-out and slide-in animations. It is never reset, so a layout
     * picked from the panel later reuses the last direction.
     */
    int slideDirection = 0;
    /**
     * Set only by the interstitial's onAdLoaded callback. Each save or share path checks it before
     * calling show, so no interstitial is shown until one has loaded.
     */
    private boolean adLoaded = false;
    private InterstitialAd interstitialAd;

    /**
     * The canvas currently on screen. placeLayer replaces it with a new instance each time a
     * layout is placed, so the share handlers copy it to a local at tap time and use that copy in
     * their delayed runnables.
     */
    LayoutCanvas canvasView;
    /**
     * Bottom sticker, mask, frame and gallery panel, created on first need by showMainDemo. It is
     * null until then, which is why its users either check it or call showMainDemo first.
     */
    ToolPanel bottomPanel;

    /**
     * Store page link built from the package name in onCreate; shareToInstalledApps attaches it as
     * the EXTRA_TEXT of every share intent.
     */
    String shareUrl;
    /**
     * Dialog owned by SaveShareTask: shown in onPreExecute and dismissed in onShareFinished. The
     * share and save handlers create their own local dialogs with the same name, which shadow this
     * field.
     */
    LoadingDialog progressDialog;

    /**
     * Pixels per density-independent pixel, set in onCreate from the display metrics and
     * multiplied into every dp size in this class. For example, a factor of 3.0 turns 160 dp into
     * 480 pixels.
     */
    public static float scale = 1f;

    /**
     * Finger offsets for drags, in dp until onCreate multiplies them by scale. At scale 3 the
     * vertical one becomes 135 pixels, which lifts both the drag preview and the drop point above
     * the finger.
     */
    float dragOffsetY = 45;
    float dragOffsetX = 55;

    /**
     * The text, font, color, black and white color, layout, effect and filter panels are created
     * on first use by the methods below and reused after that; each stays null until then.
     */
    TextPanel textTools = null;
    FontPanel fontTools = null;
    ColorPanel colorTools = null;
    BwColorPanel bwColorTools = null;
    LayoutPanel layoutTools = null;
    EffectPanel effectTools = null;
    FilterPanel filterTools;
    BorderToolsPanel stickerTools = null;
    BorderColorPanel toolBase = null;
    BackgroundPanel previewPanel;
    BackgroundTools backgroundTools = null;
    /**
     * Left slide-in menu, built and hidden in onCreate. The tap handlers and the save and share
     * methods hide it again.
     */
    MenuAnimator leftMenu = null;
    /**
     * Image view that follows the finger during drags. It is looked up on the first onDragStart of
     * any drag listener, and onDragMove and onDrop use it without a null check, so a drag must
     * start before it moves or drops.
     */
    ImageView dragPreview = null;

    /**
     * Target file of the last camera capture. It is set just before the capture intent starts and
     * is read in onActivityResult to load the photo.
     */
    File cameraFile = null;
    /**
     * Set by shareToInstalledApps: true once a chooser has been started, false when building the
     * share throws. onShareFinished shows the install hint while it is false.
     */
    Boolean shareStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main_frames);

        shareUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

        // Converting one dp to pixels gives the density factor used for all sizes below.
        scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getApplicationContext().getResources().getDisplayMetrics());

        dragOffsetY *= scale;
        dragOffsetX *= scale;

        // The menu starts hidden; onTapMenuLeft shows it.
        leftMenu = new MenuAnimator(this, (ViewGroup) findViewById(R.id.viewMenuLeft));
        leftMenu.hide();

        // Posted with a 500 ms delay so the editor container has been laid out. By then getWidth
        // and getHeight return real sizes for the fit calculation; read directly in onCreate, the
        // views would not yet be measured.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FramesActivity.selectedFrame != null) {
                    ImageLayer layer = FramesActivity.selectedFrame;
                    // Cleared after reading so a later run does not place the same frame again.
                    // onSaveInstanceState puts the current layer back for a recreated activity.
                    FramesActivity.selectedFrame = null;

                    RelativeLayout container = (RelativeLayout) findViewById(R.id.mLayoutEditor);

                    float containerWidth = container.getWidth();
                    float containerHeight = container.getHeight();

                    float layerWidth = layer.getWidth();
                    float layerHeight = layer.getHeight();

                    // Fits the layer inside the container while keeping its aspect ratio. Example:
                    // a 1080 by 1500 container and a 600 by 800 layer give scaleX 1.8 and scaleY
                    // 1.875. The else branch then keeps the full width 1080 and sets the height to
                    // (int)(800 * 1.8) = 1440.
                    float scaleX = containerWidth / layerWidth;
                    float scaleY = containerHeight / layerHeight;
                    float scale = Math.min(scaleX, scaleY);

                    float newWidth, newHeight;

                    // The smaller factor wins. When height is the tighter side, the height fills
                    // the container and the width shrinks; otherwise the width fills the
                    // container.
                    if (scaleX > scaleY) {
                        newWidth = (int) (layerWidth * scaleY);
                        newHeight = containerHeight;
                    }
                    else {
                        newWidth = containerWidth;
                        newHeight = (int) (layerHeight * scaleX);
                    }

                    // Centers the fitted size. In the example posX is 0 and posY is (int)((1500 -
                    // 1440) / 2) = 30; the int casts drop fractions of a pixel.
                    float posX = (int)((containerWidth - newWidth) / 2);
                    float posY = (int)((containerHeight - newHeight) / 2);

                    placeLayer(layer,  posX, posY, newWidth, newHeight, scale);
                }

                // On the first pass placeLayer above ran while textTools was still null.
                // showTextTools builds the panel now and hands it to the canvas that already
                // exists.
                showTextTools();

                // No frame was passed in and no canvas exists, so there is nothing to edit and the
                // screen closes.
                if (canvasView == null) {
                    finish();
                    return;
                }

                // The layout panel is built once, with the current canvas's container and the
                // popup tool area. Picking a layout fits and places it the same way as the first
                // frame.
                if (layoutTools == null) {
                    ViewGroup mViewToolsPopup = (ViewGroup) findViewById(R.id.mViewToolsPopup);

                    layoutTools = new LayoutPanel(MainFramesActivity.this, canvasView.getContainer(), mViewToolsPopup, new ItemListener() {
                        @Override
                        public void onItemSelected(Object item) {
                            // Same aspect fit and centering as the first frame above. Any
                            // exception here, such as an item that is not an ImageLayer, is
                            // swallowed without a message.
                            try {
                                ImageLayer layer = (ImageLayer) item;

                                RelativeLayout container = (RelativeLayout) findViewById(R.id.mLayoutEditor);

                                float containerWidth = container.getWidth();
                                float containerHeight = container.getHeight();

                                float layerWidth = layer.getWidth();
                                float layerHeight = layer.getHeight();

                                float scaleX = containerWidth / layerWidth;
                                float scaleY = containerHeight / layerHeight;
                                float scale = Math.min(scaleX, scaleY);

                                float newWidth, newHeight;

                                if (scaleX > scaleY) {
                                    newWidth = (int) (layerWidth * scaleY);
                                    newHeight = containerHeight;
                                }
                                else {
                                    newWidth = containerWidth;
                                    newHeight = (int) (layerHeight * scaleX);
                                }

                                float posX = (int)((containerWidth - newWidth) / 2);
                                float posY = (int)((containerHeight - newHeight) / 2);

                                placeLayer(layer,  posX, posY, newWidth, newHeight, scale);
                            }
                            catch (Exception e) {

                            }
                        }

                        @Override
                        public void onItemChanged(Object oldItem, Object newItem) {

                        }
                    });

                    layoutTools.show();
                }
            }
        }, 500);

        // The banner loads into its own area. The interstitial below is requested once here and
        // shown later only after adLoaded is set.
        AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));

        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from a string resource.
        interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in either branch is caught below and ignored, so a failed result leaves
        // the canvas as it was.
        try {
            // Editor result: the edited image comes back through the static
            // MainEditorActivity.sharedBitmap, which EDITCROP filled before starting the editor,
            // not through the Intent.
            if (requestCode == requestEditor) {
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = MainEditorActivity.sharedBitmap;

                    // Only a PhotoItem selection receives the edited bitmap; if the selection is
                    // something else by now, the result is dropped.
                    if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                        PhotoItem item = (PhotoItem) CurrentSelection.selected;

                        // The bitmap is replaced only when the editor produced a different object,
                        // so an unchanged return does not reset the item.
                        if (bitmap != null && bitmap != item.getBitmap())
                            item.setBitmap(bitmap);
                    }
                }
            }

            // Camera result: the camera app wrote the photo to cameraFile. It is loaded scaled to
            // the canvas size and put into the selected photo slot, if a photo slot is selected; a
            // null load shows a toast instead.
            if (requestCode == requestCamera) {
                if (resultCode == Activity.RESULT_OK) {
                    if (cameraFile.exists()) {
                        Bitmap bitmap = AppUtils.loadScaledBitmap(cameraFile.getPath(), canvasView.getWidth(), canvasView.getHeight());

                        if (bitmap != null) {
                            if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                                PhotoItem item = (PhotoItem) CurrentSelection.selected;

                                item.setBitmap(bitmap);
                            }
                        } else
                            AppUtils.showToast(this, "Can't open pictures from Camera!");
                    }
                }
            }
        }
        catch (Exception error) {

        }
    }

    public void onTapMenuLeft(View view) {
        // Clears panels and the selection first. onTapScreen also hides the left menu, so show
        // must come after it.
        onTapScreen(view);

        leftMenu.show();
    }

    public void onTapShareLayout(View view) {
        onTapScreen(view);

        openShareScreen(view);
    }

    public void onTapMenuTools(View view) {
        onTapScreen(view);

        // onTapScreen has just hidden the bottom panel; showMainDemo creates it if needed and
        // shows it again.
        showMainDemo();
    }

    public void onTapLayoutTools(View view) {
        onTapScreen(view);

        // Toggles the layout panel. The panel stays null until the delayed onCreate runnable has
        // run, so early taps do nothing.
        if (layoutTools != null) {
            if (layoutTools.isShowing())
                layoutTools.hide();
            else
                layoutTools.show();
        }
    }

    public void onTapTextTools(View view) {
        onTapScreen(view);

        // the text panel comes with the frame, from the delayed onCreate runnable
        if (textTools == null) return;
        // When opening, the panel is bound to the selected text item for editing, or reset so that
        // the next change creates a new text item through the listener.
        if (textTools.isShowing())
            textTools.hide();
        else {
            textTools.show();

            if (CurrentSelection.selected instanceof  TextItem) {
                textTools.bindTextItem((TextItem) CurrentSelection.selected);
            }
            else {
                textTools.reset();
            }
        }
    }

    public void onTapEffectTools(View view) {
        onTapScreen(view);

        // The effect panel is built on the first tap and shown at once; later taps toggle it.
        if (effectTools == null) {
            ViewGroup mViewTools50 = (ViewGroup) findViewById(R.id.mViewTools50);

            effectTools = new EffectPanel(MainFramesActivity.this, mViewTools50, new ItemListener() {
                @Override
                public void onItemSelected(Object item) {

                }

                @Override
                public void onItemChanged(Object oldItem, Object newItem) {
                    // A Bitmap with a non-null old item is applied as the canvas effect. Any other
                    // change, such as a first pick with no old item or a non-bitmap value, clears
                    // the effect by passing null.
                    if (oldItem != null && newItem instanceof Bitmap) {
                        if (canvasView != null)
                            canvasView.applyEffect((Bitmap) newItem);
                    }
                    else {
                        if (canvasView != null)
                            canvasView.applyEffect(null);
                    }
                }
            });

            effectTools.show();
        }
        else {
            if (effectTools.isShowing())
                effectTools.hide();
            else
                effectTools.show();
        }
    }

    public void onTapAboutApp(View view) {
        onTapScreen(view);

        startActivity(new Intent(MainFramesActivity.this, AboutActivity.class));
    }

    public void onTapNextLayout(View view) {
        onTapScreen(view);

        // Set before the null check so that the next placeLayer uses the slide-out-left and
        // slide-in-right animations.
        slideDirection = 1;

        if (layoutTools == null) return;
        layoutTools.nextLayout();
    }

    public void onTapPrevLayout(View view) {
        onTapScreen(view);

        // 2 selects slide-out-right and slide-in-left in placeLayer.
        slideDirection = 2;

        if (layoutTools == null) return;
        layoutTools.prevLayout();
    }

    public void onTapScreen(View view) {
        // Resets transient UI before any tap action, in this order: the single open tool panel
        // shared through PanelHolder, the left menu, the bottom panel and the active selection.
        // Each step is guarded, so nothing happens for parts that do not exist yet.
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
            PanelHolder.openPanel.hide();

        if (leftMenu != null)
            leftMenu.hide();

        if (bottomPanel != null && bottomPanel.isPanelVisible())
            bottomPanel.hidePanel();

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
            CurrentSelection.selected.deactivate();
    }

    /**
     * Replaces the current canvas with a new LayoutCanvas for layer, placed at posX, posY with the
     * given size and scale. Calls within 500 ms of the last accepted one are dropped, which also
     * stops rapid next and prev taps.
     */
    private void placeLayer(final ImageLayer layer, float posX, float posY, float width, float height, float scale) {
        // Ignore a new layout requested within 500 ms of the previous one
        if (Calendar.getInstance().getTimeInMillis() - lastLayoutTime < 500)
            return;

        // lastLayoutTime is kept apart from lastTapTime, the back key's double press check in
        // onKeyDown, so a layout change does not count as a back press.
        lastLayoutTime = Calendar.getInstance().getTimeInMillis();

        // Looked up now but used in the delayed runnable, hence final.
        final RelativeLayout editor = (RelativeLayout)findViewById(R.id.mLayoutEditor);

        // Kept so its pictures can be copied and the view removed after the delay, because
        // canvasView is overwritten below.
        final LayoutCanvas oldCanvas = canvasView;

        // The slide-out animation on the old canvas depends on slideDirection; with 0, as for the
        // first frame, no animation is set.
        if (canvasView != null) {
            if (slideDirection == 1)
                canvasView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));

            if (slideDirection == 2)
                canvasView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
        }

        // From here canvasView points to the new canvas, while oldCanvas stays on screen until the
        // delayed swap.
        canvasView = new LayoutCanvas(getApplicationContext(), layer, posX, posY, width, height, scale);

        // Touching the canvas closes the bottom panel and any open tool panel, except when the
        // open panel is previewPanel.
        canvasView.setCanvasListener(new CanvasListener() {
            @Override
            public void onCanvasTouched() {
                if (bottomPanel != null)
                    bottomPanel.hidePanel();

                if (PanelHolder.openPanel != null && PanelHolder.openPanel != previewPanel)
                    PanelHolder.openPanel.hide();
            }
        });

        canvasView.setActionListener(new ActionListener() {
            @Override
            public void onAction(String name) {
                // The action names are exact strings sent by LayoutCanvas; each branch runs
                // independently rather than as an else chain.
                if (name.equals("SHOWFILTER")) {
                    // Filter: closes the bottom panel and any other open tool panel, then creates
                    // the filter panel if needed. showFilterTools only builds the panel, so show
                    // is called here.
                    if (bottomPanel != null && bottomPanel.isPanelVisible())
                        bottomPanel.hidePanel();

                    if (PanelHolder.openPanel != null && PanelHolder.openPanel != filterTools)
                        PanelHolder.openPanel.hide();

                    if (filterTools == null)
                        showFilterTools();

                    filterTools.show();
                }
                // showTextTools builds the panel only once and leaves it hidden, so it is shown
                // explicitly after whichever other panel was open is closed.
                if (name.equals("EDITTEXT")) {
                    showTextTools();

                    if (PanelHolder.openPanel != null && PanelHolder.openPanel != textTools)
                        PanelHolder.openPanel.hide();

                    textTools.show();
                }
                // The font, color and black and white color panels are built on first use and
                // shown by their own show methods; no other panel is closed for them.
                if (name.equals("EDITFONT")) {
                    showFontTools();
                }
                if (name.equals("EDITCOLOR")) {
                    showColorTools();
                }
                if (name.equals("EDITBWCOLOR")) {
                    showBwColorTools();
                }
                // Frames: showMainDemo is called only when the bottom panel does not exist yet,
                // and it both creates and shows the panel. The frame view is then toggled and the
                // panel shown again.
                if (name.equals("SHOWFRAMES")) {
                    if (PanelHolder.openPanel != null)
                        PanelHolder.openPanel.hide();

                    if (bottomPanel == null)
                        showMainDemo();

                    bottomPanel.toggleFrame();
                    bottomPanel.showPanel();
                }
                // Gallery: same as frames, but switches the bottom panel to its gallery view.
                if (name.equals("SHOWGALLERY")) {
                    if (PanelHolder.openPanel != null)
                        PanelHolder.openPanel.hide();

                    if (bottomPanel == null)
                        showMainDemo();

                    bottomPanel.showGallery();
                    bottomPanel.showPanel();
                }
                // Crop: passes the selected photo's bitmap to MainEditorActivity through the
                // static sharedBitmap and waits for requestEditor in onActivityResult. Empty photo
                // slots and non-photo selections are ignored.
                if (name.equals("EDITCROP")) {
                    if (CurrentSelection.selected instanceof PhotoItem) {
                        PhotoItem item = (PhotoItem)CurrentSelection.selected;

                        if (item.getBitmap() != null) {
                            MainEditorActivity.sharedBitmap = item.getBitmap();
                            Intent intent = new Intent(MainFramesActivity.this, MainEditorActivity.class);

                            startActivityForResult(intent, requestEditor);
                        }
                    }
                }
                if (name.equals("CAMERA")) {
                    try {
                        // Camera: saves into a Camera folder at the external storage root; mkdirs
                        // does nothing when the folder already exists. The camera app writes the
                        // photo to cameraFile through EXTRA_OUTPUT.
                        File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + "Camera" + "/");

                        file.mkdirs();

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The file name is AppUtils.timestamp passed through AppUtils.replaceChar
                        // for '-', '_' and ':', trimmed, with .jpg added.
                        String fileName = AppUtils.timestamp();

                        fileName = AppUtils.replaceChar(fileName, '-');
                        fileName = AppUtils.replaceChar(fileName, '_');
                        fileName = AppUtils.replaceChar(fileName, ':');

                        fileName = fileName.trim();

                        cameraFile = new File(file.toString() + "/" + fileName + ".jpg");

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));

                        startActivityForResult(intent, requestCamera);
                    }
                    catch (Exception error) {
                        // Any failure, including no app handling the capture intent, ends in this
                        // toast.
                        AppUtils.showToast(MainFramesActivity.this, "Can't open Camera!");
                    }
                }
            }
        });

        // Gives the new canvas the same text panel. On the first placement textTools is still
        // null, and showTextTools sets it on the canvas afterwards.
        canvasView.setTextPanel(textTools);

        // Carry the pictures of the old layout over to the empty slots of the new one
        if (oldCanvas != null) {
            // Each old picture fills the first empty PhotoItem of the new layout, in child order;
            // when the old layout has more pictures than the new one has slots, the extra pictures
            // are dropped.
            for (int n=0; n < oldCanvas.getChildCount(); n++) {
                View view = oldCanvas.getChildAt(n);

                if (view instanceof PhotoItem) {
                    PhotoItem oldItem = (PhotoItem)view;

                    if (oldItem.getBitmap() != null) {
                        for (int i = 0; i < canvasView.getChildCount(); i++) {
                            View child = canvasView.getChildAt(i);

                            if (child instanceof PhotoItem) {
                                PhotoItem item = (PhotoItem) child;

                                // Only empty slots take an old picture, and the break moves on to
                                // the next old picture after one copy, so each old picture is
                                // placed at most once.
                                if (item.getBitmap() == null) {
                                    item.setBitmap(oldItem.getBitmap());

                                    // The filtered version is copied too, so an applied filter
                                    // survives the layout change.
                                    if (oldItem.getFilteredBitmap() != null)
                                        item.setFilteredBitmap(oldItem.getFilteredBitmap());

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Removing and adding happen 200 ms later; until then the old canvas stays on screen with
        // its slide-out animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (oldCanvas != null)
                    editor.removeView(oldCanvas);

                canvasView.setLayerBitmap(layer.getBitmap());

                // Index 0 places the canvas behind the editor's other children.
                editor.addView(canvasView, 0);

                // The new canvas slides in from the side opposite to where the old one left: from
                // the right for next, from the left for prev.
                if (slideDirection == 1)
                    canvasView.setAnimation(AnimationUtils.loadAnimation(MainFramesActivity.this, R.anim.slide_in_right));

                if (slideDirection == 2)
                    canvasView.setAnimation(AnimationUtils.loadAnimation(MainFramesActivity.this, R.anim.slide_in_left));
            }
        }, 200);

        // These run immediately, not after the swap, so the bottom panel and the selection from
        // the old layout are cleared at once.
        if (bottomPanel != null && bottomPanel.isPanelVisible())
            bottomPanel.hidePanel();

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
            CurrentSelection.selected.deactivate();
    }

    /**
     * Time of the last back press that showed the exit toast. It is 0 at start, so the first press
     * never exits.
     */
    private long lastTapTime = 0;
    /**
     * Time of the last accepted placeLayer call, used by its 500 ms guard. It is 0 at start, so
     * the first placement always passes.
     */
    private long lastLayoutTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press closes one layer of UI, in this order: the open tool panel, the bottom
        // panel, the active selection. Only when none of those is open does a press count toward
        // exiting.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
                        PanelHolder.openPanel.hide();
                    }
                    else if (bottomPanel != null && bottomPanel.isPanelVisible()) {
                        bottomPanel.hidePanel();
                    }
                    else if (CurrentSelection.selected != null && CurrentSelection.selected.isActive()) {
                        CurrentSelection.selected.deactivate();
                    }
                    else {
                        // A second press within 2 seconds exits
                        if ((Calendar.getInstance().getTimeInMillis() - lastTapTime) < 2000) {
                            // The canvas is released before finishing. Example: presses at t and t
                            // + 1500 ms exit; a second press at t + 2500 ms shows the toast again
                            // and restarts the two-second window.
                            canvasView.release();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                            lastTapTime = Calendar.getInstance().getTimeInMillis();
                        }

                        // Returning true consumes the press in the exit branch; the branches that
                        // close something break out to return false.
                        return(true);
                    }

                    break;

                default:
                    break;
            }
        }

        return(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the current layer back into FramesActivity.selectedFrame, so a recreated activity's
        // delayed onCreate runnable rebuilds the same layout.
        if (canvasView != null) FramesActivity.selectedFrame = canvasView.getLayer();
    }

    private void showMainDemo() {
        // Closes any open tool panel, builds the bottom panel on first use, then shows it.
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
            PanelHolder.openPanel.hide();

        if (bottomPanel == null) {
            RelativeLayout mainDemo = (RelativeLayout)findViewById(R.id.mainDemo);

            // The bottom panel fills the last 160 dp of mainDemo's height across its full width.
            // At scale 3 with a mainDemo 1920 pixels tall, it spans y 1440 to 1920.
            bottomPanel = new ToolPanel(mainDemo, 0, mainDemo.getHeight() - (160 * scale), mainDemo.getWidth(), 160 * scale);

            // Sticker tap: drops the sticker at the canvas center, raised 65 dp. Items without a
            // bitmap are ignored.
            bottomPanel.showStickerAsset(new ItemListener() {
                @Override
                public void onItemSelected(Object item) {
                    CanvasItem layer = (CanvasItem)item;

                    if (layer.bitmap != null)
                        canvasView.dropItem(layer, canvasView.getWidth() / 2, (canvasView.getHeight() / 2) - (65 * scale));
                }

                @Override
                public void onItemChanged(Object oldItem, Object newItem) {

                }
            });

            // For sticker images only drags and drops act; selecting an image by path does nothing
            // here.
            bottomPanel.showStickerImage(new GalleryListener() {
                @Override
                public void onImageSelected(String filePath) {

                }

                @Override
                public void onGalleryReset(String filePath) {
                    bottomPanel.resetGalleryIcon();
                }

                @Override
                public void onDrop(Object item, MotionEvent motionEvent) {
                    if (item instanceof CanvasItem) {
                        CanvasItem stickerItem = (CanvasItem)item;

                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        // The preview hides on every drop, but the item is placed only when the
                        // lifted point, rawY minus dragOffsetY, is above the bottom panel's y; a
                        // drop over the panel cancels. Example at scale 3 with the panel at y
                        // 1440: rawY 1500 gives 1365 and the item is placed, while rawY 1600 gives
                        // 1465 and it is not.
                        dragPreview.setVisibility(View.GONE);

                        // Raw coordinates are turned into canvas coordinates by subtracting the
                        // canvas's left and top, with the same lift as the check above.
                        if (posY - dragOffsetY < bottomPanel.getY())
                            canvasView.dropItem(stickerItem, posX - canvasView.getLeft(), posY - dragOffsetY - canvasView.getTop());
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        dragPreview.setVisibility(View.VISIBLE);

                        // The preview is a 128 dp square whose left edge is 65 dp left of the
                        // finger and whose top is 65 dp above the lifted point. At scale 3, a
                        // finger at 500, 1000 gives left 305, top 670 and a size of 384, so the
                        // finger sits near the square's horizontal middle, close to its bottom
                        // edge.
                        setViewBounds(dragPreview, posX - (65 * scale), posY - dragOffsetY - (65 * scale), 128 * scale, 128 * scale);
                    }
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    // The preview view is looked up once, on the first drag start of any listener,
                    // and then kept.
                    if (dragPreview == null)
                        dragPreview = (ImageView)findViewById(R.id.imgDrag);

                    // bringToFront keeps the preview above its sibling views while dragging.
                    dragPreview.bringToFront();
                    dragPreview.setImageBitmap(bitmap);
                }
            });

            // A gallery pick loads the image into the selected photo slot or background. When
            // neither is selected, it adds the image as a new bitmap at the canvas center, raised
            // 65 dp.
            bottomPanel.showGalleryImage(new GalleryListener() {
                @Override
                public void onImageSelected(String filePath) {
                    if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                        Bitmap bitmap = AppUtils.loadBitmap(filePath);

                        ((PhotoItem) CurrentSelection.selected).setBitmap(bitmap);
                    }
                    else if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                        Bitmap bitmap = AppUtils.loadBitmap(filePath);

                        ((BackgroundItem) CurrentSelection.selected).setBitmap(bitmap);
                    }
                    else {
                        Bitmap bitmap = AppUtils.loadBitmap(filePath);

                        canvasView.addBitmap(bitmap, canvasView.getWidth() / 2, (canvasView.getHeight() / 2) - (65 * scale));
                    }
                }

                @Override
                public void onGalleryReset(String filePath) {
                    bottomPanel.resetGalleryIcon();
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    if (dragPreview == null)
                        dragPreview = (ImageView)findViewById(R.id.imgDrag);

                    dragPreview.bringToFront();
                    dragPreview.setImageBitmap(bitmap);
                }

                @Override
                public void onDrop(Object item, MotionEvent motionEvent) {
                    // Gallery drags drop a Bitmap rather than a CanvasItem; other item types are
                    // ignored.
                    if (item instanceof Bitmap) {
                        Bitmap newBitmap = (Bitmap)item;

                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        dragPreview.setVisibility(View.GONE);

                        if (posY - dragOffsetY < bottomPanel.getY())
                            canvasView.dropBitmap(newBitmap, posX - canvasView.getLeft(), posY - dragOffsetY - canvasView.getTop());
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        dragPreview.setVisibility(View.VISIBLE);

                        setViewBounds(dragPreview, posX - (65 * scale), posY - dragOffsetY - (65 * scale), 128 * scale, 128 * scale);
                    }
                }
            });

            // Mask tap: with a background selected, its layers are set to the mask's id and bitmap
            // with a null second argument. Otherwise the mask is added at the canvas center.
            bottomPanel.showMaskAsset(new ItemListener() {
                @Override
                public void onItemSelected(Object item) {
                    CanvasItem maskItem = (CanvasItem)item;

                    if (maskItem.bitmap != null) {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem)
                            ((BackgroundItem) CurrentSelection.selected).setLayers(maskItem.id, null, maskItem.bitmap);
                        else
                            canvasView.addMask(maskItem, canvasView.getWidth() / 2, (canvasView.getHeight() / 2) - (65 * scale));
                    }
                }

                @Override
                public void onItemChanged(Object oldItem, Object newItem) {

                }
            });

            bottomPanel.showMaskImage(new GalleryListener() {
                @Override
                public void onImageSelected(String filePath) {

                }

                @Override
                public void onGalleryReset(String filePath) {
                    bottomPanel.resetGalleryIcon();
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    if (dragPreview == null)
                        dragPreview = (ImageView)findViewById(R.id.imgDrag);

                    dragPreview.bringToFront();
                    dragPreview.setImageBitmap(bitmap);
                }

                @Override
                public void onDrop(Object item, MotionEvent motionEvent) {
                    if (item instanceof CanvasItem) {
                        CanvasItem maskItem = (CanvasItem)item;

                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        dragPreview.setVisibility(View.GONE);

                        if (posY - dragOffsetY < bottomPanel.getY())
                            canvasView.dropMaskItem(maskItem, posX - canvasView.getLeft(), posY - dragOffsetY - canvasView.getTop());
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        dragPreview.setVisibility(View.VISIBLE);

                        setViewBounds(dragPreview, posX - (65 * scale), posY - dragOffsetY - (65 * scale), 128 * scale, 128 * scale);
                    }
                }
            });

            // Frame tap: a selected background gets the frame's id, bitmap and overlay. Otherwise
            // the frame is dropped at the canvas center.
            bottomPanel.showFrameAsset(new ItemListener() {
                @Override
                public void onItemSelected(Object item) {
                    CanvasItem frameItem = (CanvasItem)item;

                    if (frameItem.bitmap != null) {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem)
                            ((BackgroundItem) CurrentSelection.selected).setLayers(frameItem.id, frameItem.bitmap, frameItem.overlay);
                        else
                            canvasView.dropFrameItem(frameItem, canvasView.getWidth() / 2, (canvasView.getHeight() / 2) - (65 * scale));
                    }
                }

                @Override
                public void onItemChanged(Object oldItem, Object newItem) {

                }
            });

            bottomPanel.showFrameImage(new GalleryListener() {
                @Override
                public void onImageSelected(String filePath) {

                }

                @Override
                public void onGalleryReset(String filePath) {
                    bottomPanel.resetGalleryIcon();
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    if (dragPreview == null)
                        dragPreview = (ImageView)findViewById(R.id.imgDrag);

                    dragPreview.bringToFront();
                    dragPreview.setImageBitmap(bitmap);
                }

                @Override
                public void onDrop(Object item, MotionEvent motionEvent) {
                    if (item instanceof CanvasItem) {
                        CanvasItem frameItem = (CanvasItem)item;

                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        dragPreview.setVisibility(View.GONE);

                        if (posY - dragOffsetY < bottomPanel.getY())
                            canvasView.dropFrameItem(frameItem, posX - canvasView.getLeft(), posY - dragOffsetY - canvasView.getTop());
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        float posX = motionEvent.getRawX();
                        float posY = motionEvent.getRawY();

                        dragPreview.setVisibility(View.VISIBLE);

                        setViewBounds(dragPreview, posX - (65 * scale), posY - dragOffsetY - (65 * scale), 128 * scale, 128 * scale);

                        // Only frame drags also report the move to the canvas. x is taken relative
                        // to the canvas left, while y is lifted by dragOffsetY without subtracting
                        // the canvas top.
                        canvasView.moveDrag(posX - canvasView.getLeft(), posY - dragOffsetY);
                    }
                }
            });
        }

        // Runs on every call, so showMainDemo also reopens an existing panel.
        bottomPanel.showPanel();
    }

    private void addTextItem(String text, String fontName, int color, int border, int borderSize) {
        // The new text box is inset 50 dp from the left, 100 dp narrower than the canvas, 100 dp
        // tall, with its top 260 dp above the canvas bottom. At scale 3 on a 1080 by 1440 canvas
        // it sits at 150, 660 with a size of 780 by 300.
        TextItem textLayer = new TextItem(this, text, 50 * scale, canvasView.getHeight() - (260 * scale), canvasView.getWidth() - (100 * scale), 100 * scale);

        canvasView.addItem(textLayer);

        // Callers pass the literal "" when no font is chosen. String literals are interned, so
        // this reference comparison skips the font in that case.
        if (fontName != "")
            textLayer.setFont(Typeface.createFromAsset(getAssets(), fontName), fontName);

        if (fontName != "")
            textLayer.setFont(Typeface.createFromAsset(getAssets(), fontName), fontName);

        // border is applied as the shadow color and borderSize as the text size.
        textLayer.setShadowColor(border);
        textLayer.setTextSize(borderSize);
        textLayer.setTextColor(color);

        textLayer.refresh();

        // The text panel is bound to the new item so further edits go to it.
        if (textTools != null)
            textTools.bindTextItem(textLayer);
    }

    private void showTextTools() {
        if (textTools == null) {
            ViewGroup mViewTools50 = (ViewGroup) findViewById(R.id.mViewTools50);

            // Each change edits the selected text item. With no text item selected, it creates a
            // new one that carries only that change on the defaults: white text, black shadow and
            // size 1. Every change except a text change uses the placeholder text FreArt.
            textTools = new TextPanel(MainFramesActivity.this, mViewTools50, new ToolListener() {
                @Override
                public void onTextChanged(String text) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setText(text);
                    } else {
                        addTextItem(text, "", Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onFontChanged(String value) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setFont(Typeface.createFromAsset(getAssets(), value), value);
                    } else {
                        addTextItem("FreArt", value, Color.WHITE, Color.BLACK, 1);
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

                @Override
                public void onSizeChanged(int width) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextSize(width);
                    } else {
                        addTextItem("FreArt", "", Color.WHITE, Color.BLACK, width);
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

            });

            textTools.show();

            // When a canvas is present, the panel is handed to it, cleared and hidden again, so
            // creating it does not leave it open. With no canvas it stays visible.
            if (canvasView != null) {
                canvasView.setTextPanel(textTools);

                textTools.reset();

                textTools.hide();
            }
        }
    }

    private void showFontTools() {
        if (fontTools == null) {
            // On first use a new RelativeLayout strip is added along the bottom 50 dp of mainDemo,
            // 150 pixels at scale 3, and the font panel lives in it. Later calls only show the
            // panel.
            RelativeLayout mainDemo = (RelativeLayout) findViewById(R.id.mainDemo);

            RelativeLayout tab = new RelativeLayout(this);

            mainDemo.addView(tab);

            setViewBounds(tab, 0, mainDemo.getHeight() - (50 * scale), mainDemo.getWidth(), 50 * scale);

            // Only font changes act: a selected text item takes the font asset by name, otherwise
            // a new FreArt text item is created with that font.
            fontTools = new FontPanel(this, tab, new ToolListener() {
                @Override
                public void onTextChanged(String value) {

                }

                @Override
                public void onFontChanged(String value) {
                    if (CurrentSelection.selected instanceof  TextItem) {
                        ((TextItem) CurrentSelection.selected).setFont(Typeface.createFromAsset(getAssets(), value), value);
                    }
                    else {
                        addTextItem("FreArt", value, Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onColorChanged(int value) {

                }

                @Override
                public void onSizeChanged(int value) {

                }

                @Override
                public void onShadowColorChanged(int value) {

                }
            });
        }

        fontTools.show();
    }

    private void showColorTools() {
        if (colorTools == null) {
            // Same 50 dp bottom strip as the font tools; each panel gets its own strip at the same
            // place.
            RelativeLayout mainDemo = (RelativeLayout) findViewById(R.id.mainDemo);

            RelativeLayout tab = new RelativeLayout(this);

            mainDemo.addView(tab);

            setViewBounds(tab, 0, mainDemo.getHeight() - (50 * scale), mainDemo.getWidth(), 50 * scale);

            // Only color changes act, and only on a selected text item. With no text item selected
            // the change is ignored, unlike the text panel.
            colorTools = new ColorPanel(this, tab, new ToolListener() {
                @Override
                public void onTextChanged(String value) {

                }

                @Override
                public void onFontChanged(String value) {

                }

                @Override
                public void onColorChanged(int value) {
                    if (CurrentSelection.selected instanceof  TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(value);
                    }
                }

                @Override
                public void onSizeChanged(int value) {

                }

                @Override
                public void onShadowColorChanged(int value) {

                }
            });
        }

        colorTools.show();
    }

    private void showBwColorTools() {
        if (bwColorTools == null) {
            RelativeLayout mainDemo = (RelativeLayout) findViewById(R.id.mainDemo);

            RelativeLayout tab = new RelativeLayout(this);

            mainDemo.addView(tab);

            setViewBounds(tab, 0, mainDemo.getHeight() - (50 * scale), mainDemo.getWidth(), 50 * scale);

            // Applies color, size and shadow color to a selected text item; nothing happens
            // without one.
            bwColorTools = new BwColorPanel(this, tab, new ToolListener() {
                @Override
                public void onTextChanged(String value) {

                }

                @Override
                public void onFontChanged(String value) {

                }

                @Override
                public void onColorChanged(int value) {
                    if (CurrentSelection.selected instanceof  TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextColor(value);
                    }
                }

                @Override
                public void onSizeChanged(int value) {
                    if (CurrentSelection.selected instanceof  TextItem) {
                        ((TextItem) CurrentSelection.selected).setTextSize(value);
                    }
                }

                @Override
                public void onShadowColorChanged(int value) {
                    if (CurrentSelection.selected instanceof  TextItem) {
                        ((TextItem) CurrentSelection.selected).setShadowColor(value);
                    }
                }
            });
        }

        bwColorTools.show();
    }

    private void showFilterTools() {
        // Builds the filter panel in a 120 dp strip at the bottom of mainDemo. Unlike the other
        // show methods it does not show the panel; the SHOWFILTER action does that.
        if (filterTools == null) {
            RelativeLayout mainDemo = (RelativeLayout) findViewById(R.id.mainDemo);

            RelativeLayout tab = new RelativeLayout(this);

            mainDemo.addView(tab);

            setViewBounds(tab, 0, mainDemo.getHeight() - (120 * scale), mainDemo.getWidth(), 120 * scale);

            filterTools = new FilterPanel(this, tab, new ItemListener() {
                    @Override
                    public void onItemSelected(Object item) {
                        // A Bitmap item is blended onto the selected item's bitmap; any other item
                        // is cast to Integer and passed to applyFilter. Both results are stored as
                        // the filtered bitmap and are computed from getBitmap, not from
                        // getFilteredBitmap.
                        if (item instanceof Bitmap) {
                            Bitmap blendBitmap = (Bitmap)item;

                            // Background and photo are checked separately; a selection of any
                            // other type gets no filter.
                            if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                                BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;

                                Bitmap baseBitmap = layer.getBitmap();

                                layer.setFilteredBitmap(filterTools.blend(baseBitmap, blendBitmap));
                            }

                            if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                                PhotoItem photoItem = (PhotoItem) CurrentSelection.selected;

                                Bitmap baseBitmap = photoItem.getBitmap();

                                photoItem.setFilteredBitmap(filterTools.blend(baseBitmap, blendBitmap));
                            }
                        }
                        else {
                                if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                                    BackgroundItem layer = (BackgroundItem) CurrentSelection.selected;

                                    Bitmap baseBitmap = layer.getBitmap();

                                    layer.setFilteredBitmap(filterTools.applyFilter((Integer) item, baseBitmap));
                                }

                                if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                                    PhotoItem photoItem = (PhotoItem) CurrentSelection.selected;

                                    Bitmap baseBitmap = photoItem.getBitmap();

                                    photoItem.setFilteredBitmap(filterTools.applyFilter((Integer) item, baseBitmap));
                                }
                        }
                    }

                    @Override
                    public void onItemChanged(Object oldItem, Object newItem) {

                    }
                });
            }
    }

    public void setViewBounds(View view, float x, float y, float width, float height ) {
        // Float bounds are truncated to ints. The params are RelativeLayout ones that use left and
        // top margins as the position, so they take effect as intended only inside a
        // RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)width, (int)height);

        layoutParams.leftMargin = (int)x;
        layoutParams.topMargin = (int)y;

        view.setLayoutParams(layoutParams);
    }

    public void onTapSendEmail(View view) {
        // Closes panels and the bottom panel and deactivates the selection first, so the canvas is
        // captured without an active selection.
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }

        if (bottomPanel != null && bottomPanel.isPanelVisible())
            bottomPanel.hidePanel();

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
            CurrentSelection.selected.deactivate();

        // The outer try covers only the dialog and the posting; failures during the delayed
        // capture are handled inside the runnable.
        try {
            final LayoutCanvas canvas = canvasView;
            // Local dialog, separate from the progressDialog field that SaveShareTask uses.
            final LoadingDialog progressDialog = new LoadingDialog(MainFramesActivity.this, "Proccessing ...");

            progressDialog.show();

            // The capture waits 3000 ms behind the dialog and uses the canvas that was current at
            // the tap, held in canvas.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        AnalyticsTracker tracker = AnalyticsTracker.instance;

                        if (tracker != null)
                            tracker.startTracking();

                        // The drawing cache gives a bitmap of the canvas as drawn. It is destroyed
                        // after the write and also in the catch path.
                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();

                        Bitmap captureView = canvas.getDrawingCache();

                        String root = Environment.getExternalStorageDirectory().toString();

                        File imageDir = new File(root + "/" + getString(R.string.saveSdcard) + "/");

                        if (!imageDir.exists())
                            imageDir.mkdirs();

                        String fileName = ("layout" + ".jpg");

                        AppUtils.savedPath = root + "/" + getString(R.string.saveSdcard) + "/" + fileName;

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // JPEG at quality 100 is encoded into memory first and written to the file
                        // only after encoding succeeds.
                        captureView.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                        bos.close();

                        File file = new File(imageDir, fileName);

                        // createNewFile does nothing when the file already exists; the stream
                        // below truncates it in either case.
                        file.createNewFile();

                        FileOutputStream fos = new FileOutputStream(file);

                        try {
                            fos.write(bos.toByteArray());
                        }
                        finally {
                            fos.close();
                        }

                        String[] paths = new String[]{root + "/" + getString(R.string.saveSdcard) + "/" + fileName};
                        String[] mimeTypes = new String[]{"image/*"};

                        // The media scanner is told about the file so it shows up in gallery apps.
                        MediaScannerConnection.scanFile(MainFramesActivity.this, paths, mimeTypes, null);

                        canvas.destroyDrawingCache();

                        progressDialog.dismiss();

                        // Sharing starts only after the file is closed and savedPath is set,
                        // since SaveShareTask reads that path.
                        new SaveShareTask().execute(new String[]{"gmail"});

                        if (tracker != null)
                            tracker.stopTracking();

                        // An interstitial, if loaded, is shown after the share task has been
                        // started.
                        if (adLoaded)
                            interstitialAd.show();
                    }
                    catch (Exception error) {
                        // Failure path: the cache is released and the dialog dismissed so the
                        // screen is not left blocked, then a toast is shown.
                        if (canvas != null) canvas.destroyDrawingCache();
                        progressDialog.dismiss();
                        AppUtils.showToast(MainFramesActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);
        }
        catch (Exception error) {

        }

        // Runs right after posting, before the delayed capture.
        leftMenu.hide();
    }

    public void onTapShareFB(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }

        if (bottomPanel != null && bottomPanel.isPanelVisible())
            bottomPanel.hidePanel();

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
            CurrentSelection.selected.deactivate();

        try {
            final LayoutCanvas canvas = canvasView;
            final LoadingDialog progressDialog = new LoadingDialog(MainFramesActivity.this, "Proccessing ...");

            progressDialog.show();

            // Same capture and write as onTapSendEmail after the same 3000 ms delay; only the
            // target name passed to SaveShareTask differs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;

                        if (tracker != null)
                            tracker.startTracking();

                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();

                        Bitmap captureView = canvas.getDrawingCache();

                        String root = Environment.getExternalStorageDirectory().toString();

                        File imageDir = new File(root + "/" + getString(R.string.saveSdcard) + "/");

                        if (!imageDir.exists())
                            imageDir.mkdirs();

                        String fileName = ("layout" + ".jpg");

                        AppUtils.savedPath = root + "/" + getString(R.string.saveSdcard) + "/" + fileName;

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        captureView.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                        bos.close();

                        File file = new File(imageDir, fileName);

                        file.createNewFile();

                        FileOutputStream fos = new FileOutputStream(file);

                        try {
                            fos.write(bos.toByteArray());
                        }
                        finally {
                            fos.close();
                        }

                        String[] paths = new String[]{root + "/" + getString(R.string.saveSdcard) + "/" + fileName};
                        String[] mimeTypes = new String[]{"image/*"};

                        MediaScannerConnection.scanFile(MainFramesActivity.this, paths, mimeTypes, null);

                        canvas.destroyDrawingCache();

                        progressDialog.dismiss();

                        // The file is written and savedPath set before the task starts, so the
                        // task shares this capture.
                        new SaveShareTask().execute(new String[]{"facebook"});

                        if (tracker != null)
                            tracker.stopTracking();

                        if (adLoaded)
                            interstitialAd.show();
                    }
                    catch (Exception error) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        progressDialog.dismiss();
                        AppUtils.showToast(MainFramesActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);
        }
        catch (Exception error) {

        }

        leftMenu.hide();
    }

    /**
     * Same capture and write as the email and Facebook paths, but it opens ShareActivity, which
     * reads the image through AppUtils.savedPath.
     */
    public void openShareScreen(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing()) {
            PanelHolder.openPanel.hide();
        }

        if (bottomPanel != null && bottomPanel.isPanelVisible())
            bottomPanel.hidePanel();

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
            CurrentSelection.selected.deactivate();

        try {
            final LayoutCanvas canvas = canvasView;

            final LoadingDialog progressDialog = new LoadingDialog(MainFramesActivity.this, "Proccessing ...");

            progressDialog.show();

            // Waits 3000 ms behind the dialog, like the other share paths.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;

                        if (tracker != null)
                            tracker.startTracking();

                        canvas.setDrawingCacheEnabled(true);
                        canvas.buildDrawingCache();

                        Bitmap captureView = canvas.getDrawingCache();

                        String root = Environment.getExternalStorageDirectory().toString();

                        File imageDir = new File(root + "/" + getString(R.string.saveSdcard) + "/");

                        if (!imageDir.exists())
                            imageDir.mkdirs();

                        // A fixed name means every share overwrites the same file; savedPath
                        // below must point to it for the share screens to pick it up.
                        String fileName = ("layout" + ".jpg");

                        AppUtils.savedPath = root + "/" + getString(R.string.saveSdcard) + "/" + fileName;

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        captureView.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                        bos.close();

                        File file = new File(imageDir, fileName);

                        file.createNewFile();

                        FileOutputStream fos = new FileOutputStream(file);

                        try {
                            fos.write(bos.toByteArray());
                        }
                        finally {
                            fos.close();
                        }

                        String[] paths = new String[]{root + "/" + getString(R.string.saveSdcard) + "/" + fileName};

                        String[] mimeTypes = new String[]{"image/*"};

                        MediaScannerConnection.scanFile(MainFramesActivity.this, paths, mimeTypes, null);

                        canvas.destroyDrawingCache();

                        progressDialog.dismiss();

                        // ShareActivity is started only after the file is written and savedPath is
                        // set.
                        Intent intent = new Intent(MainFramesActivity.this, ShareActivity.class);

                        startActivity(intent);

                        if (tracker != null)
                            tracker.stopTracking();

                        if (adLoaded)
                            interstitialAd.show();
                    }
                    catch (Exception error) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        progressDialog.dismiss();
                        AppUtils.showToast(MainFramesActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);
        }
        catch (Exception error) {
        }

        leftMenu.hide();
    }

    public void onTapLikeApp(View view) {
        try {
            // Opens the store page. When no app handles the link, ActivityNotFoundException is
            // ignored and only the menu closes.
            Intent redirectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));

            startActivity(redirectIntent);
        }
        catch (ActivityNotFoundException e) {
        }

        leftMenu.hide();
    }

    public void onTapSaveSDCard(View view) {
        if (PanelHolder.openPanel != null && PanelHolder.openPanel.isShowing())
            PanelHolder.openPanel.hide();

        if (bottomPanel != null && bottomPanel.isPanelVisible())
            bottomPanel.hidePanel();

        if (CurrentSelection.selected != null && CurrentSelection.selected.isActive())
            CurrentSelection.selected.deactivate();

        // The menu hides immediately, before the delayed export.
        leftMenu.hide();

        try {
            final LayoutCanvas canvas = canvasView;

            final LoadingDialog progressDialog = new LoadingDialog(MainFramesActivity.this, "Exporting to Gallery ...");

            progressDialog.show();

            // Two delays run side by side: the interstitial, if loaded, shows at 2000 ms while the
            // export runs at 4000 ms behind the dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adLoaded)
                        interstitialAd.show();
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

                        Bitmap captureView = canvas.getDrawingCache();

                        // Unlike the share paths, the name includes AppUtils.timestamp passed
                        // through replaceChar, so each export gets its own file instead of
                        // overwriting the last.
                        String fileName = ("layout" + AppUtils.timestamp());

                        fileName = AppUtils.replaceChar(fileName, '-');
                        fileName = AppUtils.replaceChar(fileName, '_');
                        fileName = AppUtils.replaceChar(fileName, ':');

                        fileName = fileName.trim();
                        fileName = (fileName + ".jpg");

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        captureView.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                        bos.close();

                        // Written into AppUtils.getSaveDirectory().
                        File file = new File(AppUtils.getSaveDirectory(), fileName);

                        file.createNewFile();

                        FileOutputStream fos = new FileOutputStream(file);

                        try {
                            fos.write(bos.toByteArray());
                        }
                        finally {
                            fos.close();
                        }

                        String[] paths = new String[]{AppUtils.getSaveDirectory() + file.getName()};

                        String[] mimeTypes = new String[]{"image/*"};

                        MediaScannerConnection.scanFile(MainFramesActivity.this, paths, mimeTypes, null);

                        canvas.destroyDrawingCache();

                        progressDialog.dismiss();

                        if (tracker != null)
                            tracker.stopTracking();

                        // The toast names the folder through Environment.DIRECTORY_PICTURES.
                        AppUtils.showToast(MainFramesActivity.this, "Photo saved to phone storage or SD card (" + Environment.DIRECTORY_PICTURES + ")");
                    }
                    catch (Exception error) {
                        if (canvas != null) canvas.destroyDrawingCache();
                        progressDialog.dismiss();
                        AppUtils.showToast(MainFramesActivity.this, "Image can't save, Please try later");
                    }
                }
            }, 4000);
        }
        catch (Exception error) {
            // Only synchronous failures reach this catch; export errors are reported from inside
            // the runnable.
            AppUtils.showToast(this, "Image can't save, Please try later");
        }
    }

    private void shareToInstalledApps(String name, String image, String url) {
        // Builds one targeted ACTION_SEND intent for each installed activity whose lowercased
        // package or class name contains name. Each intent carries url as text and image as a file
        // Uri, and a chooser is opened over them.
        try {
            List<Intent> intents = new ArrayList<>();

            Intent promptIntent = new Intent(android.content.Intent.ACTION_SEND);
            promptIntent.setType("image/jpeg");

            // Lists every activity that accepts image/jpeg sends. An empty list skips everything
            // and leaves shareStarted unchanged.
            List<ResolveInfo> resolved = this.getPackageManager().queryIntentActivities(promptIntent, 0);

            if (!resolved.isEmpty()) {
                for (ResolveInfo info : resolved) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                    intent.setType("image/jpeg");
                    
                    // name is matched as a substring of lowercased names, so it must itself be
                    // lowercase to match.
                    if (info.activityInfo.packageName.toLowerCase().contains(name) || info.activityInfo.name.toLowerCase().contains(name)) {
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
                        intent.setPackage(info.activityInfo.packageName);
                        intents.add(intent);
                    }
                }

                // The first match becomes the chooser's main intent and the rest go into
                // EXTRA_INITIAL_INTENTS; three matches give one plus two. With no match the list
                // is empty, remove(0) throws, and the catch sets shareStarted to false.
                Intent chooser = Intent.createChooser(intents.remove(0), "Select app to share");
                
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
                
                startActivity(chooser);

                // Set once the chooser has been started, whichever app is then picked.
                shareStarted = true;
            }
        }
        catch (Exception error) {
            shareStarted = false;
        }
    }

    /**
     * Raw AsyncTask that pauses one second off the UI thread and calls shareToInstalledApps for
     * the named target. Back on the UI thread, it dismisses its dialog and shows an install hint
     * when no share started.
     */
    private class SaveShareTask extends AsyncTask {
        /**
         * Both fields refer to the enclosing activity.
         */
        final MainFramesActivity activity = MainFramesActivity.this;
        /**
         * Target name recorded by shareInBackground and used in the install hint.
         */
        String shareTarget;
        Context context = MainFramesActivity.this;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Runs on the UI thread before the background step. The dialog is not cancelable,
                // so back cannot dismiss the wait.
                activity.progressDialog = new LoadingDialog(context, "Please wait...");
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
            }
            catch (Exception error) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with a String[]; through the raw varargs it arrives here as that
            // same array, so the cast to String[] holds.
            return shareInBackground((String[])params);
        }

        /**
         * params[0] selects the target by exact lowercase name; only "twitter", "gmail",
         * "instagram" and "facebook" are matched, and any other value leaves shareTarget null and
         * shares nothing. The path shared is whatever AppUtils.savedPath held when this runs,
         * so the save must finish before execute is called.
         */
        protected Void shareInBackground(String... params) {
            try {
                Thread.sleep(1000);

                if (params[0].toString().equals("twitter")) {
                    shareTarget = "twitter";
                    activity.shareToInstalledApps("twitter", AppUtils.savedPath.toString(), activity.shareUrl);
                }
                else if (params[0].toString().equals("gmail")) {
                    shareTarget = "gmail";
                    activity.shareToInstalledApps("gmail", AppUtils.savedPath.toString(), activity.shareUrl);
                }
                else if (params[0].toString().equals("instagram")) {
                    shareTarget = "instagram";
                    activity.shareToInstalledApps("instagram", AppUtils.savedPath.toString(), activity.shareUrl);
                }
                else if (params[0].toString().equals("facebook")) {
                    shareTarget = "facebook";
                    activity.shareToInstalledApps("facebook", AppUtils.savedPath.toString(), activity.shareUrl);
                }
            }
            catch (Exception error) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            // Runs on the UI thread with the null returned by shareInBackground.
            onShareFinished((Void)object);
        }

        protected void onShareFinished(Void result) {
            super.onPostExecute(result);

            try {
                // Dismisses the dialog shown in onPreExecute; failures here are swallowed.
                activity.progressDialog.dismiss();

                // shareStarted is false when building the share threw or when no chooser has been
                // started yet, and in either case the install hint names shareTarget.
                if (activity.shareStarted == false)
                    AppUtils.showToast(activity, "Install " + shareTarget + " to share your image");
            }
            catch (Exception error) {

            }
        }
    }
}
