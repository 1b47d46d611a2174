/*
 * Runs the collage editor screen: it builds a CollageLayoutView from a layout index, fills its
 * photo slots, and wires tool panels that are created lazily and act on the item held in the
 * static CurrentSelection.selected. PanelHolder.openPanel and the bottom ToolPanel are closed by
 * onTapScreen and by the back key before most actions. Switching layouts replaces collageView,
 * carries loaded photos over, and applies border settings from the "configs" preferences 500 ms
 * later. Saving and sharing render the collage's drawing cache to a JPEG after a delay, then save
 * it, open ShareActivity, or run ShareTask, which picks share targets by package or class name.
 */
package com.obronor.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CollageLayoutView;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.listener.BorderCallback;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.listener.ToolListener;
import com.obronor.lib.panel.BackgroundPanel;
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

public class MainCollageActivity extends Activity {

    final int layoutModeNone = 0;
    final int layoutModeOne = 1;
    final int layoutModeThree = 3;
    /**
     * The collage on screen. It is null until the first loadCollage call, 500 ms after onCreate,
     * and each layout switch replaces it with a new instance.
     */
    CollageLayoutView collageView = null;
    /**
     * A value of 1 makes loadCollage slide the old collage out to the left and the new one in from
     * the right; 2 does the reverse. It starts at 1 and changes only in onTapNextLayout and
     * onTapPrevLayout, so a layout picked from the panel reuses the last direction.
     */
    int slideDirection = 1;
    /**
     * Created and loaded once in onCreate. The save and share paths show it after their capture,
     * but only when adLoaded is set.
     */
    private InterstitialAd interstitialAd;
    ToolPanel bottomPanel;
    BackgroundPanel lastTool;
    String shareUrl;
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * finishes the activity.
     */
    private long lastBackPressTime;
    /**
     * Starts at 0, so the first loadCollage call always passes the 500 ms check.
     */
    private long lastLayoutTime;
    /**
     * Set to true by the ad listener once the interstitial has loaded, and never set back to false
     * in this class.
     */
    private boolean adLoaded = false;

    /**
     * Built by showFilterTools and shown by the SHOWFILTER action. The filter callbacks call its
     * blend and applyFilter to produce filtered bitmaps.
     */
    FilterPanel filterPanel;
    /**
     * Belongs to ShareTask: onPreExecute creates and shows it, and onPostExecute dismisses it.
     */
    LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Store page address built from this package name. shareToApp attaches it as the share
        // text next to the image.
        shareUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        setContentView(R.layout.activity_main_shape);
        // Pixels per density-independent pixel for this screen, for example 2.0 on a 320 dpi
        // display. Every dp size in this class is multiplied by it.
        x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getApplicationContext().getResources().getDisplayMetrics());
        // The field initializers hold 45 and 55 in dp, and these two lines turn them into pixels
        // once, e.g. 45 × 2.0 = 90 px. touchOffsetY lifts drag previews and drop points above the
        // finger.
        touchOffsetY *= x;
        secondaryOffset *= x;
        // The left menu is built from its view group and hidden at once; onTapMenuLeft shows it.
        menuLeft = new MenuAnimator(this, (ViewGroup) findViewById(R.id.viewMenuLeft));
        menuLeft.hide();
        // The first collage is built 500 ms later because loadCollage reads mLayoutEditor's width
        // and height, which stay zero until the view has been laid out.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Image paths passed by the launching Intent. Without them, a default collage with
                // layout index 5 and empty slots is shown.
                String[] paths = getIntent().getStringArrayExtra("all_path");
                if (paths != null) {

                    int layout = 0;

                    // The number of photos picks the layout index. Counts outside 1 to 8 fall
                    // through with index 0, the same result as a single photo.
                    switch (paths.length) {
                        case 1:
                            layout = 0;
                            break;
                        case 2:
                            layout = 2;
                            break;
                        case 3:
                            layout = 6;
                            break;
                        case 4:
                            layout = 54;
                            break;
                        case 5:
                            layout = 66;
                            break;
                        case 6:
                            layout = 70;
                            break;
                        case 7:
                            layout = 74;
                            break;
                        case 8:
                            layout = 75;
                            break;
                        default:
                            break;
                    }

                    // Must come before the loop so that collageView exists and already holds its
                    // empty PhotoItems.
                    loadCollage(layout);

                    // Each decoded photo goes into the first PhotoItem that still has no bitmap.
                    // Photos beyond the number of slots are decoded but never placed.
                    for (int i = 0; i < paths.length; i++) {

                        String path = paths[i];

                        // Each photo is decoded with the collage's layout-param width passed as
                        // both size bounds.
                        Bitmap bitmap = AppUtils.loadScaledBitmap(path, collageView.getLayoutParams().width, collageView.getLayoutParams().width);

                        for (int idx = 0; idx < collageView.getChildCount(); idx++) {
                            View child = collageView.getChildAt(idx);
                            if (child instanceof PhotoItem) {
                                PhotoItem imageItem = (PhotoItem) child;
                                if (imageItem.getBitmap() == null) {
                                    imageItem.setBitmap(bitmap);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    loadCollage(5);
                }
                // Builds the text panel now and hands it to the collage. onTapTextTools returns
                // early until this has run.
                showTextTools();
                // The layout picker is created hidden here so that Next and Previous taps work
                // before the picker is ever opened. Selecting an index in it rebuilds the collage
                // through loadCollage.
                if (layoutTools == null) {
                    ViewGroup toolHolder = (ViewGroup) findViewById(R.id.mViewTools50);
                    layoutTools = new LayoutToolsPanel(MainCollageActivity.this, collageView.getContainer(), toolHolder, new ItemListener() {
                        @Override
                        public void onItemSelected(Object o) {
                            int index = (Integer) o;
                            loadCollage(index);
                        }

                        @Override
                        public void onItemChanged(Object o, Object child) {
                        }
                    });
                    layoutTools.hide();
                }
            }
        }, 500);

        // A banner goes into adViewArea. The full-screen interstitial starts loading now so it can
        // be shown after a later save or share.
        LinearLayout panelLayout = (LinearLayout) findViewById(R.id.adViewArea);
        AppUtils.loadBanner(panelLayout);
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
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every failure while handling a result is swallowed, so a bad result leaves the collage
        // as it was.
        try {
            // Request 3 is the crop editor started by the EDITCROP action. Its output comes back
            // through the static MainEditorActivity.sharedBitmap, not through the Intent.
            if (requestCode == 3 && resultCode == RESULT_OK) {

                Bitmap bitmap = MainEditorActivity.sharedBitmap;
                if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                    PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;
                    // A bitmap is set only when it differs from the one already in the slot, so
                    // getting back the untouched shared bitmap changes nothing.
                    if (bitmap != null && bitmap != imageItem.getBitmap()) {
                        imageItem.setBitmap(bitmap);
                    }
                }
            }
            // Request 0 is the camera capture started by the CAMERA action, which wrote to
            // cameraFile. The photo is decoded within the collage's current size and placed in the
            // selected PhotoItem.
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                if (cameraFile.exists()) {
                    Bitmap bitmap = AppUtils.loadScaledBitmap(cameraFile.getPath(), collageView.getWidth(), collageView.getHeight());
                    if (bitmap != null) {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                            PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;
                            imageItem.setBitmap(bitmap);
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
     * Static, so every instance shares it and each onCreate recomputes it. It holds 1 until the
     * first onCreate runs.
     */
    public static float x = 1;
    float touchOffsetY = 45, secondaryOffset = 55;
    /**
     * Tool panels, each built on first use and afterwards only shown or hidden.
     */
    TextPanel textTools = null;
    FontPanel fontTools = null;
    ColorPanel colorTools = null;
    BwColorPanel borderColorTools = null;
    LayoutToolsPanel layoutTools = null;
    EffectPanel effectTools = null;
    BorderToolsPanel borderTools = null;
    BorderColorPanel borderTintTools = null;
    BackgroundTools borderPopupTools = null;
    MenuAnimator menuLeft = null;
    /**
     * The floating imgDrag view that follows the finger during gallery drags. It is looked up on
     * the first drag start and reused after that.
     */
    ImageView dragImage = null;
    /**
     * onTapScreen hides menuLeft along with everything else, so show must come after it.
     */
    public void onTapMenuLeft(View v) {
        onTapScreen(v);
        menuLeft.show();
    }

    /**
     * Clears panels and the selection first, then shareImage captures the collage and opens
     * ShareActivity.
     */
    public void onTapShareLayout(View v) {
        onTapScreen(v);
        shareImage(v);
    }

    /**
     * Opens the bottom gallery panel, building it on the first tap.
     */
    public void onTapMenuTools(View v) {
        onTapScreen(v);
        showGalleryTools();
    }

    public void onTapLayoutTools(View v) {
        onTapScreen(v);
        // the layouts come with the first collage, 500 ms after onCreate
        if (collageView == null) return;
        // The same builder as the one in onCreate. It runs only if that has not happened yet, and
        // it shows the new picker at once.
        if (layoutTools == null) {
            ViewGroup toolHolder = (ViewGroup) findViewById(R.id.mViewTools50);
            layoutTools = new LayoutToolsPanel(this, collageView.getContainer(), toolHolder, new ItemListener() {
                @Override
                public void onItemSelected(Object o) {
                    int index = (Integer) o;
                    loadCollage(index);
                }

                @Override
                public void onItemChanged(Object o, Object child) {
                }
            });
            layoutTools.show();
        } else {
            if (layoutTools.isShowing()) {
                layoutTools.hide();
            } else {
                layoutTools.show();
            }
        }
    }

    public void onTapTextTools(View v) {
        onTapScreen(v);
        // The text panel is built with the first collage, 500 ms after onCreate; there is
        // nothing to write on before it.
        if (textTools == null) return;
        if (textTools.isShowing()) {
            textTools.hide();
        } else {
            // Opening the panel loads the selected TextItem into it. When the selection is
            // something else or null, the panel's fields are cleared instead.
            textTools.show();
            if (CurrentSelection.selected instanceof TextItem) {
                textTools.bindTextItem((TextItem) CurrentSelection.selected);
            } else {
                textTools.reset();
            }
        }
    }

    public void onTapEffectTools(View v) {
        onTapScreen(v);
        // Built on the first tap in the mViewTools50 holder and shown. Later taps toggle it.
        if (effectTools == null) {
            ViewGroup toolHolder = (ViewGroup) findViewById(R.id.mViewTools50);
            effectTools = new EffectPanel(this, toolHolder, new ItemListener() {
                @Override
                public void onItemSelected(Object o) {
                }

                @Override
                public void onItemChanged(Object o, Object child) {
                    // The panel reports a Bitmap child to apply as an effect over the whole
                    // collage. Any other report, including a null item, clears the effect.
                    if (o != null && child instanceof Bitmap) {
                        if (collageView != null) {
                            collageView.applyEffect((Bitmap) child);
                        }
                    } else {
                        if (collageView != null) {
                            collageView.applyEffect(null);
                        }
                    }
                }
            });
            effectTools.show();
        } else {
            if (effectTools.isShowing()) {
                effectTools.hide();
            } else {
                effectTools.show();
            }
        }
    }

    public void onTapBorderTools(View v) {
        onTapScreen(v);
        // The border panel lives in the popup holder. Its pattern and colour sub-panels are built
        // later, on demand, in mViewTools50 with the border panel as their parent.
        if (borderTools == null) {
            ViewGroup toolHolder = (ViewGroup) findViewById(R.id.mViewToolsPopup);
            borderTools = new BorderToolsPanel(MainCollageActivity.this, toolHolder, new BorderCallback() {
                @Override
                public void onPatternClick(PanelHolder panel) {
                    // The pattern sub-panel is built and shown on its first click, and toggled on
                    // later clicks.
                    if (borderPopupTools == null) {
                        ViewGroup toolHolder = (ViewGroup) findViewById(R.id.mViewTools50);
                        borderPopupTools = new BackgroundTools(borderTools, toolHolder, new ItemListener() {
                            @Override
                            public void onItemSelected(Object o) {
                                CanvasItem item = (CanvasItem) o;
                                // A picked item with a bitmap becomes the border pattern. A null
                                // item, or one without a bitmap, removes the pattern.
                                if (item != null && item.bitmap != null) {
                                    if (collageView != null) {
                                        collageView.setBorderPattern(item.bitmap);
                                    }
                                } else {
                                    if (collageView != null) {
                                        collageView.setBorderPattern(null);
                                    }
                                }
                            }

                            @Override
                            public void onItemChanged(Object o, Object child) {
                            }
                        });
                        borderPopupTools.show();
                    } else {
                        if (borderPopupTools.isShowing()) {
                            borderPopupTools.hide();
                        } else {
                            borderPopupTools.show();
                        }
                    }
                }

                @Override
                public void onColorClick(PanelHolder panel) {
                    if (borderTintTools == null) {
                        ViewGroup toolHolder = (ViewGroup) findViewById(R.id.mViewTools50);
                        borderTintTools = new BorderColorPanel(borderTools, toolHolder, new ItemListener() {
                            @Override
                            public void onItemSelected(Object o) {
                                CanvasItem item = (CanvasItem) o;
                                // Here the colour comes as the item's overlay bitmap. An item
                                // without one resets the border colour to null.
                                if (item != null && item.overlay != null) {
                                    if (collageView != null) {
                                        collageView.setBorderColor(item.overlay);
                                    }
                                } else {
                                    if (collageView != null) {
                                        collageView.setBorderColor(null);
                                    }
                                }
                            }

                            @Override
                            public void onItemChanged(Object o, Object child) {
                                // Changes reported while adjusting a colour arrive as a Bitmap
                                // child and are applied live. Anything else resets the border
                                // colour.
                                if (o != null && child instanceof Bitmap) {
                                    if (collageView != null) {
                                        collageView.setBorderColor((Bitmap) child);
                                    }
                                } else {
                                    if (collageView != null) {
                                        collageView.setBorderColor(null);
                                    }
                                }
                            }
                        });
                        borderTintTools.show();
                    } else {
                        if (borderTintTools.isShowing()) {
                            borderTintTools.hide();
                        } else {
                            borderTintTools.show();
                        }
                    }
                }

                @Override
                public void onCornerChanged(int corner) {
                    if (collageView != null) {
                        collageView.setCorner(corner);
                    }
                }

                @Override
                public void onBorderWidth(int width) {
                    if (collageView != null) {
                        collageView.setBorderWidth(width);
                    }
                }

                @Override
                public void onLayoutColorChanged(int color) {
                    if (collageView != null) {
                        collageView.setLayoutColor(color);
                    }
                }

                @Override
                public void onRatioChanged(int ratioVal) {
                    // collageView is declared as CollageLayoutView, so this test only checks that
                    // it is not null.
                    if (collageView instanceof CollageLayoutView) {
                        // Each case keeps the parent's full width and centres the collage
                        // vertically at top (parentHeight − height) / 2. The height is the width
                        // times a factor, capped at the parent's height, and the view is resized
                        // only when its size would change.
                        switch (ratioVal) {
                            case 1: {
                                // Square: this runs only when the collage is not square already. A
                                // 1080×1600 parent makes it 1080×1080 at top (1600 − 1080) / 2 =
                                // 260.
                                if (collageView.getWidth() != collageView.getHeight()) {
                                    int mWidth = ((ViewGroup) collageView.getParent()).getWidth();
                                    int mHeight = ((ViewGroup) collageView.getParent()).getHeight();
                                    collageView.setViewBounds(collageView, 0, (mHeight - mWidth) / 2, mWidth, mWidth);

                                    collageView.setSize(mWidth, mWidth);
                                }
                            }
                            break;
                            case 2: {
                                int mWidth = ((ViewGroup) collageView.getParent()).getWidth();
                                int mHeight = ((ViewGroup) collageView.getParent()).getHeight();

                                // Factor 0.9: a 1080×1600 parent gives ww = 972 and a top of (1600
                                // − 972) / 2 = 314.
                                int ww = (int) (mWidth * 0.9);
                                if (ww > mHeight) {
                                    ww = mHeight;
                                }
                                if (collageView.getWidth() != mWidth || collageView.getHeight() != ww) {
                                    collageView.setViewBounds(collageView, 0, (mHeight - ww) / 2, mWidth, ww);

                                    collageView.setSize(mWidth, ww);
                                }
                            }
                            break;
                            case 3: {
                                int mWidth = ((ViewGroup) collageView.getParent()).getWidth();
                                int mHeight = ((ViewGroup) collageView.getParent()).getHeight();

                                // Factor 1.2, capped: with a 1080×1200 parent, 1296 exceeds 1200,
                                // so ww becomes 1200 and the top is 0.
                                int ww = (int) (mWidth * 1.2);
                                if (ww > mHeight) {
                                    ww = mHeight;
                                }
                                if (collageView.getWidth() != mWidth || collageView.getHeight() != ww) {
                                    collageView.setViewBounds(collageView, 0, (mHeight - ww) / 2, mWidth, ww);

                                    collageView.setSize(mWidth, ww);
                                }
                            }
                            break;
                            case 4: {
                                int mWidth = ((ViewGroup) collageView.getParent()).getWidth();
                                int mHeight = ((ViewGroup) collageView.getParent()).getHeight();

                                // Factor 0.7: a 1080×1600 parent gives ww = 756 and a top of 422.
                                int ww = (int) (mWidth * 0.7);
                                if (ww > mHeight) {
                                    ww = mHeight;
                                }
                                if (collageView.getWidth() != mWidth || collageView.getHeight() != ww) {
                                    collageView.setViewBounds(collageView, 0, (mHeight - ww) / 2, mWidth, ww);

                                    collageView.setSize(mWidth, ww);
                                }
                            }
                            break;
                            case 5: {
                                int mWidth = ((ViewGroup) collageView.getParent()).getWidth();
                                int mHeight = ((ViewGroup) collageView.getParent()).getHeight();

                                // Factor 1.4: a 1080×1600 parent gives ww = 1512 and a top of 44.
                                int ww = (int) (mWidth * 1.4);
                                if (ww > mHeight) {
                                    ww = mHeight;
                                }
                                if (collageView.getWidth() != mWidth || collageView.getHeight() != ww) {
                                    collageView.setViewBounds(collageView, 0, (mHeight - ww) / 2, mWidth, ww);

                                    collageView.setSize(mWidth, ww);
                                }
                            }
                            break;
                            case 6: {
                                int mWidth = ((ViewGroup) collageView.getParent()).getWidth();
                                int mHeight = ((ViewGroup) collageView.getParent()).getHeight();

                                // Fills the whole parent, so the top offset always works out to 0.
                                if (collageView.getWidth() != mWidth || collageView.getHeight() != mHeight) {
                                    collageView.setViewBounds(collageView, 0, (mHeight - mHeight) / 2, mWidth, mHeight);

                                    collageView.setSize(mWidth, mHeight);
                                }
                            }
                            break;
                        }
                    }
                }
            });
            borderTools.show();
        } else {
            if (borderTools.isShowing()) {
                borderTools.hide();
            } else {
                borderTools.show();
            }
        }
    }

    public void onTapAboutApp(View v) {
        onTapScreen(v);
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onTapNextLayout(View v) {
        onTapScreen(v);
        // The direction is recorded before the null check, and loadCollage reads it when it sets
        // the slide animations.
        slideDirection = 1;
        if (layoutTools == null) return;
        layoutTools.nextLayout();
    }

    public void onTapPrevLayout(View v) {
        onTapScreen(v);
        // Direction 2 makes the old collage slide out to the right and the new one slide in from
        // the left.
        slideDirection = 2;
        if (layoutTools == null) return;
        layoutTools.prevLayout();
    }

    /**
     * The common dismiss step that most tap handlers run first. PanelHolder.openPanel is one
     * static slot shared by all panels, so only the panel recorded there is closed. The left menu
     * and the bottom panel are closed too, and the active selection is deactivated.
     */
    public void onTapScreen(View v) {
        if (PanelHolder.openPanel != null) {
            if (PanelHolder.openPanel.isShowing()) {
                PanelHolder.openPanel.hide();
            }
        }
        if (menuLeft != null) {
            menuLeft.hide();
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && (CurrentSelection.selected).isActive()) {
            (CurrentSelection.selected).deactivate();
        }
    }

    //Tạo collage từ layer img
    private void loadCollage(final int layout) {
        Calendar calendar = Calendar.getInstance();
        long mTimeInMillis = calendar.getTimeInMillis();
        // Calls less than 500 ms after the previous one are dropped, with the layout number shown
        // as a toast. The timestamp has its own field, apart from the back-key handler's.
        if (mTimeInMillis - lastLayoutTime < 500) {
            AppUtils.showToast(this, "" + layout);
            return;
        } else {
            lastLayoutTime = calendar.getTimeInMillis();
        }
        // The editor's current size sets the first collage's square bounds. It also gives the
        // default border width and height applied 500 ms later.
        final RelativeLayout layoutEditor = (RelativeLayout) findViewById(R.id.mLayoutEditor);

        final float mWidth = layoutEditor.getWidth();
        final float mHeight = layoutEditor.getHeight();

        // The previous collage stays attached for 200 ms after its slide-out animation is set,
        // then is removed. It is also the source for the photo carry-over below.
        final CollageLayoutView oldCollage = collageView;
        if (oldCollage != null) {
            if (slideDirection == 1) {
                oldCollage.setAnimation(AnimationUtils.loadAnimation(MainCollageActivity.this, R.anim.slide_out_left));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutEditor.removeView(oldCollage);
                    }
                }, 200);
            }
            if (slideDirection == 2) {
                oldCollage.setAnimation(AnimationUtils.loadAnimation(MainCollageActivity.this, R.anim.slide_out_right));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutEditor.removeView(oldCollage);
                    }
                }, 200);
            }
        }

        // Later collages are built from the previous one plus the new index. Only the first gets
        // explicit bounds: a square of the editor's width, centred vertically. For example, a
        // 1080×1500 editor gives a 1080×1080 collage at top 210.
        if (collageView != null) {
            collageView = new CollageLayoutView(collageView, layout);
        } else {
            collageView = new CollageLayoutView(getApplicationContext(), layout, 0, (mHeight - mWidth) / 2, mWidth, mWidth);
        }

        // Touching the empty canvas hides the bottom panel and any open panel other than lastTool.
        collageView.setCanvasListener(new CanvasListener() {
            @Override
            public void onCanvasTouched() {
                if (bottomPanel != null) {
                    bottomPanel.hidePanel();
                }
                if (PanelHolder.openPanel != null) {
                    if (PanelHolder.openPanel != lastTool) {
                        PanelHolder.openPanel.hide();
                    }
                }
            }
        });

        // The collage reports user actions as string ids. Each id below is tested on its own, and
        // an id that matches none of them does nothing.
        collageView.setActionListener(new ActionListener() {
            @Override
            public void onAction(String actionId) {

                if (actionId.equals("SHOWFILTER")) {
                    if (bottomPanel != null) {
                        if (bottomPanel.isPanelVisible()) {
                            bottomPanel.hidePanel();
                        }
                    }
                    if (PanelHolder.openPanel != null) {
                        if (PanelHolder.openPanel != filterPanel) {
                            PanelHolder.openPanel.hide();
                        }
                    }
                    // showFilterTools only builds the panel, so show is called after it, for a new
                    // panel and an existing one alike.
                    if (filterPanel == null) {
                        showFilterTools();
                    }
                    filterPanel.show();
                }
                if (actionId.equals("EDITTEXT")) {
                    // showTextTools builds the panel hidden on first use and does nothing after
                    // that. The panel is then shown in place of whichever other panel was open.
                    showTextTools();
                    if (PanelHolder.openPanel != null) {
                        if (PanelHolder.openPanel != textTools) {
                            PanelHolder.openPanel.hide();
                        }
                    }
                    textTools.show();
                }

                // The font, colour and outline-colour strips are each built on first use and shown
                // on every request.
                if (actionId.equals("EDITFONT")) {
                    showFontTools();
                }
                if (actionId.equals("EDITCOLOR")) {
                    showColorTools();
                }
                if (actionId.equals("EDITBWCOLOR")) {
                    showBorderColorTools();
                }

                if (actionId.equals("SHOWFRAMES")) {
                    if (PanelHolder.openPanel != null) {
                        PanelHolder.openPanel.hide();
                    }
                    // showGalleryTools both builds and shows the bottom panel, so bottomPanel is
                    // not null by the next line.
                    if (bottomPanel == null) {
                        showGalleryTools();
                    }
                    bottomPanel.toggleFrame();
                    bottomPanel.showPanel();
                }
                if (actionId.equals("SHOWGALLERY")) {
                    if (PanelHolder.openPanel != null) {
                        PanelHolder.openPanel.hide();
                    }
                    if (bottomPanel == null) {
                        showGalleryTools();
                    }
                    bottomPanel.showGallery();
                    bottomPanel.showPanel();
                }
                // The selected photo's bitmap is handed to the editor through a static field.
                // onActivityResult reads the edited bitmap from the same field under request code
                // 3.
                if (actionId.equals("EDITCROP")) {
                    if (CurrentSelection.selected instanceof PhotoItem) {
                        PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;
                        if (imageItem.getBitmap() != null) {
                            MainEditorActivity.sharedBitmap = imageItem.getBitmap();
                            Intent intent = new Intent(MainCollageActivity.this, MainEditorActivity.class);
                            startActivityForResult(intent, 3);
                        }
                    }
                }
                if (actionId.equals("CAMERA")) {
                    try {
                        // Captures go to a Camera folder under external storage; mkdirs leaves an
                        // existing folder as it is.
                        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString() + "/Camera/");
                        mediaStorageDir.mkdirs();

                        // Launch camera to take a photo
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The file name is AppUtils.timestamp passed through replaceChar for '-',
                        // '_' and ':', plus a .jpg suffix. cameraFile keeps the path for
                        // onActivityResult.
                        String timestamp = AppUtils.timestamp();
                        timestamp = AppUtils.replaceChar(timestamp, '-');
                        timestamp = AppUtils.replaceChar(timestamp, '_');
                        timestamp = AppUtils.replaceChar(timestamp, ':').trim();
                        cameraFile = new File(mediaStorageDir.toString() + "/" + timestamp + ".jpg");
                        // With EXTRA_OUTPUT, the camera app writes the full-size photo to this
                        // file instead of returning a thumbnail in the result.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(intent, 0);

                    } catch (Exception e) {
                        AppUtils.showToast(MainCollageActivity.this, "Can't open Camera!");
                    }
                }
            }
        });
        // The collage receives the text panel here. On the very first call it is still null, and
        // showTextTools hands it over once the panel is built.
        collageView.setTextPanel(textTools);

        // Index 0 adds the collage below the editor's existing children.
        layoutEditor.addView(collageView, 0);
        // Each loaded photo of the old collage, in child order, moves to the first empty PhotoItem
        // of the new one, along with its filtered version if there is one. For example, three
        // photos going into a two-slot layout fill both slots, and the third is no longer shown.
        if (oldCollage != null) {
            for (int i = 0; i < oldCollage.getChildCount(); i++) {
                View child = oldCollage.getChildAt(i);
                if (child instanceof PhotoItem) {
                    PhotoItem oldItem = (PhotoItem) child;
                    if (oldItem.getBitmap() != null) {
                        for (int idx = 0; idx < collageView.getChildCount(); idx++) {
                            View c = collageView.getChildAt(idx);
                            if (c instanceof PhotoItem) {
                                PhotoItem imageItem = (PhotoItem) c;
                                if (imageItem.getBitmap() == null) {
                                    imageItem.setBitmap(oldItem.getBitmap());
                                    if (oldItem.getFilteredBitmap() != null) {
                                        imageItem.setFilteredBitmap(oldItem.getFilteredBitmap());
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        }

        // The slide-in animation is set 200 ms later, at the same time as the old collage is
        // removed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slideDirection == 1) {
                    collageView.setAnimation(AnimationUtils.loadAnimation(MainCollageActivity.this, R.anim.slide_in_right));
                }
                if (slideDirection == 2) {
                    collageView.setAnimation(AnimationUtils.loadAnimation(MainCollageActivity.this, R.anim.slide_in_left));
                }
            }
        }, 200);

        // Border settings are applied 500 ms after the new collage is added. Any failure here is
        // ignored, and the collage then keeps whatever it had.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // Fallbacks in pixels are a 15 dp corner and a 5 dp border, e.g. 45 and 15 px
                    // at x = 3. The first collage's size falls back to a square of the editor's
                    // width.
                    int defCorner = (int) (15 * x);
                    int defBorder = (int) (5 * x);
                    int defWidth = (int) mWidth;
                    int defHeight = (int) mWidth;

                    SharedPreferences spref = getSharedPreferences("configs", MODE_PRIVATE);
                    int palleteBASE = spref.getInt("LAYOUTCOLOR", Color.WHITE);
                    int w = 0, h = 0;
                    int connerBASE = spref.getInt("LAYOUTCONNER", defCorner);
                    // A replacement collage takes the old one's on-screen size, so a ratio picked
                    // earlier survives a layout switch. Only the first collage reads LAYOUTWIDTH
                    // and LAYOUTHEIGHT.
                    if (oldCollage != null) {
                        w = oldCollage.getWidth();
                        h = oldCollage.getHeight();
                    } else {

                        w = spref.getInt("LAYOUTWIDTH", defWidth);
                        h = spref.getInt("LAYOUTHEIGHT", defHeight);
                    }

                    int borderBASE = spref.getInt("LAYOUTBWIDTH", defBorder);

                    collageView.setBorderLayout(borderBASE, w, h);
                    collageView.setLayoutColor(palleteBASE);
                    collageView.setCorner(connerBASE);
                } catch (Exception e) {
                }
            }
        }, 500);
        // Switching layouts also closes the bottom panel and deactivates the current selection.
        if (bottomPanel != null) {
            if (bottomPanel.isPanelVisible()) {
                bottomPanel.hidePanel();
            }
        }
        if (CurrentSelection.selected != null && (CurrentSelection.selected).isActive()) {
            (CurrentSelection.selected).deactivate();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the back key's down event is handled. Every other key or action returns false
        // without calling super.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // Each back press closes one thing, in this order: an open panel, the
                        // bottom panel, an active selection. Only when none of these is open does
                        // the press count toward exiting.
                        if (PanelHolder.openPanel != null) {
                            if (PanelHolder.openPanel.isShowing()) {
                                PanelHolder.openPanel.hide();
                                return false;
                            }
                        }
                        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
                            bottomPanel.hidePanel();
                            return false;
                        }
                        if (CurrentSelection.selected != null && (CurrentSelection.selected).isActive()) {
                            (CurrentSelection.selected).deactivate();
                            return false;
                        }
                        Calendar calendar = Calendar.getInstance();
                        long mTimeInMillis = calendar.getTimeInMillis();
                        // A second press within 2000 ms releases the collage and finishes. Presses
                        // at 10,000 and 11,500 ms exit; presses at 10,000 and 12,500 ms only show
                        // the toast again and restart the window.
                        if (mTimeInMillis - lastBackPressTime < 2000) {
                            collageView.release();
                            finish();

                        } else {
                            Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                            lastBackPressTime = calendar.getTimeInMillis();
                        }
                        return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Builds the bottom ToolPanel once, with listeners for sticker assets, sticker images, gallery
     * photos, masks and frames, then shows it on every call. Any open panel is closed first.
     */
    private void showGalleryTools() {
        if (PanelHolder.openPanel != null) {
            if (PanelHolder.openPanel.isShowing()) {
                PanelHolder.openPanel.hide();
            }
        }
        if (bottomPanel == null) {
            RelativeLayout parentLayout = ((RelativeLayout) findViewById(R.id.mainDemo));
            // The panel is 160 dp high and pinned to the bottom of mainDemo. For example, a 1920
            // px high parent at x = 3 gives a 480 px panel at y = 1440.
            bottomPanel = new ToolPanel(parentLayout, 0, parentLayout.getHeight() - 160 * x, parentLayout.getWidth(), 160 * x);
            bottomPanel.showStickerAsset(new ItemListener() {
                @Override
                public void onItemSelected(Object o) {
                    CanvasItem item = (CanvasItem) o;
                    if (item.bitmap != null) {
                        // A tapped sticker is dropped at the collage's horizontal centre, 65 dp
                        // above its vertical centre.
                        collageView.dropItem(item, collageView.getWidth() / 2, collageView.getHeight() / 2 - 65 * x);
                    }
                }

                @Override
                public void onItemChanged(Object o, Object child) {
                }

            });
            bottomPanel.showStickerImage(new GalleryListener() {

                @Override
                public void onImageSelected(String imagePath) {
                    //NOT USED!
                }

                @Override
                public void onGalleryReset(String imagePath) {
                    bottomPanel.resetGalleryIcon();
                }

                @Override
                public void onDragStart(Bitmap bitmap) {
                    // The drag preview is brought to the front so it draws above the collage and
                    // the panels while it follows the finger.
                    if (dragImage == null) {
                        dragImage = (ImageView) findViewById(R.id.imgDrag);
                    }
                    dragImage.bringToFront();
                    dragImage.setImageBitmap(bitmap);
                }

                @Override
                public void onDrop(Object bitmap, MotionEvent event) {
                    if (bitmap instanceof CanvasItem) {
                        CanvasItem canvasItem = (CanvasItem) bitmap;
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.GONE);
                        // A drop counts only when the lifted point is above the bottom panel's top
                        // edge. The raw screen Y is then shifted by touchOffsetY and made relative
                        // to the collage's top, while X stays raw. For example, raw Y 900 with
                        // offset 90, collage top 200 and panel top 1440: 810 < 1440, so the item
                        // lands at Y 610.
                        if ((Y - touchOffsetY) < bottomPanel.getY()) {
                            Y -= touchOffsetY;
                            Y -= collageView.getTop();
                            collageView.dropItem(canvasItem, X, Y);
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        // The preview is a 128 dp square whose corner sits 65 dp left of and above
                        // the lifted point. At x = 2 with a raw point of (500, 900) and an offset
                        // of 90, its bounds are (370, 680, 256, 256).
                        setViewBounds(dragImage, X - 65 * x, Y - touchOffsetY - 65 * x, 128 * x, 128 * x);
                    }
                }
            });

            bottomPanel.showGalleryImage(new GalleryListener() {
                @Override
                public void onImageSelected(String imagePath) {
                    // A gallery pick replaces the selected PhotoItem's or BackgroundItem's image.
                    // With no such selection, it adds a new bitmap near the centre.
                    if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {

                        // This path uses AppUtils.loadBitmap, while Intent paths and camera
                        // captures use loadScaledBitmap with size bounds.
                        Bitmap bitmap = AppUtils.loadBitmap(imagePath);
                        PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;
                        imageItem.setBitmap(bitmap);
                    } else if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                        Bitmap bitmap = AppUtils.loadBitmap(imagePath);
                        BackgroundItem imageItem = (BackgroundItem) CurrentSelection.selected;
                        imageItem.setBitmap(bitmap);
                    } else {
                        Bitmap bitmap = AppUtils.loadBitmap(imagePath);
                        collageView.addBitmap(bitmap, collageView.getWidth() / 2, collageView.getHeight() / 2 - 65 * x);
                    }
                }

                @Override
                public void onGalleryReset(String imagePath) {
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
                public void onDrop(Object bitmap, MotionEvent event) {
                    // Gallery drags deliver a Bitmap, while sticker, mask and frame drags deliver
                    // a CanvasItem. A payload of any other type is ignored.
                    if (bitmap instanceof Bitmap) {
                        Bitmap thumb = (Bitmap) bitmap;
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if ((Y - touchOffsetY) < bottomPanel.getY()) {
                            Y -= touchOffsetY;
                            Y -= collageView.getTop();
                            collageView.dropBitmap(thumb, X, Y);
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setViewBounds(dragImage, X - 65 * x, Y - touchOffsetY - 65 * x, 128 * x, 128 * x);
                    }
                }
            });

            bottomPanel.showMaskAsset(new ItemListener() {
                @Override
                public void onItemChanged(Object o, Object child) {

                }

                @Override
                public void onItemSelected(Object o) {
                    CanvasItem item = (CanvasItem) o;
                    if (item.bitmap != null) {
                        // A selected BackgroundItem gets the mask applied to it. Otherwise the
                        // mask is added to the collage as a new item near its centre.
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem bitmapLayer = (BackgroundItem) CurrentSelection.selected;
                            // The mask picker passes null as the middle layer and item.bitmap as
                            // the last; the frame picker below passes frame then mask.
                            bitmapLayer.setLayers(item.id, null, item.bitmap);
                        } else {
                            collageView.addMask(item, collageView.getWidth() / 2, collageView.getHeight() / 2 - 65 * x);
                        }
                    }
                }
            });
            bottomPanel.showMaskImage(new GalleryListener() {
                @Override
                public void onImageSelected(String imagePath) {
                }

                @Override
                public void onGalleryReset(String imagePath) {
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
                public void onDrop(Object bitmap, MotionEvent event) {
                    if (bitmap instanceof CanvasItem) {
                        CanvasItem canvasItem = (CanvasItem) bitmap;
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if ((Y - touchOffsetY) < bottomPanel.getY()) {
                            Y -= touchOffsetY;
                            Y -= collageView.getTop();
                            // Mask drops use the same above-the-panel test and the same coordinate
                            // shift as sticker drops.
                            collageView.dropMaskItem(canvasItem, X, Y);
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setViewBounds(dragImage, X - 65 * x, Y - touchOffsetY - 65 * x, 128 * x, 128 * x);
                    }
                }
            });

            bottomPanel.showFrameAsset(new ItemListener() {
                @Override
                public void onItemChanged(Object o, Object child) {

                }

                @Override
                public void onItemSelected(Object o) {
                    CanvasItem item = (CanvasItem) o;
                    if (item.bitmap != null) {

                        // A selected BackgroundItem takes the frame as its layers. Otherwise the
                        // frame is dropped near the collage's centre as a new item.
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem bitmapLayer = (BackgroundItem) CurrentSelection.selected;
                            bitmapLayer.setLayers(item.id, item.bitmap, item.overlay);
                        } else {
                            collageView.dropFrameItem(item, collageView.getWidth() / 2, collageView.getHeight() / 2 - 65 * x);
                        }
                    }
                }
            });
            bottomPanel.showFrameImage(new GalleryListener() {
                @Override
                public void onImageSelected(String imagePath) {

                }

                @Override
                public void onGalleryReset(String imagePath) {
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
                public void onDrop(Object bitmap, MotionEvent event) {
                    if (bitmap instanceof CanvasItem) {
                        CanvasItem canvasItem = (CanvasItem) bitmap;
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.GONE);
                        if ((Y - touchOffsetY) < bottomPanel.getY()) {
                            Y -= touchOffsetY;
                            Y -= collageView.getTop();
                            collageView.dropFrameItem(canvasItem, X, Y);
                        }
                    }
                }

                @Override
                public void onDragMove(Bitmap bitmap, MotionEvent event) {
                    if (event != null) {
                        float X = event.getRawX();
                        float Y = event.getRawY();
                        dragImage.setVisibility(View.VISIBLE);
                        setViewBounds(dragImage, X - 65 * x, Y - touchOffsetY - 65 * x, 128 * x, 128 * x);
                        // Only frame drags also report the lifted point to the collage while
                        // moving, with raw X and the offset Y.
                        collageView.moveDrag(X, Y - touchOffsetY);
                    }
                }
            });
        }
        bottomPanel.showPanel();
    }

    /**
     * Adds a TextItem near the collage's lower edge: 50 dp in from the left, 260 dp above the
     * bottom, the collage width less 100 dp wide, and 100 dp high. A 1080×1080 collage at x = 3
     * gives bounds (150, 300, 780, 300). borderColor goes to the shadow colour and borderWidth to
     * the text size.
     */
    private void addTextSticker(String text, String font, int textColor, int borderColor, int borderWidth) {
        TextItem textLayer = new TextItem(this, text, 50 * x, collageView.getHeight() - 260 * x, collageView.getWidth() - 100 * x, 100 * x);
        collageView.addItem(textLayer);
        // The check compares references. The literal "" that callers pass is the same interned
        // string, so those calls keep the default typeface; any other value must name an asset
        // file.
        if (font != "") {
            textLayer.setFont(Typeface.createFromAsset(getAssets(), font), font);
        }
        if (font != "") {
            textLayer.setFont(Typeface.createFromAsset(getAssets(), font), font);
        }
        textLayer.setShadowColor(borderColor);
        textLayer.setTextSize(borderWidth);
        textLayer.setTextColor(textColor);
        textLayer.refresh();
        // Binding loads the new item into the text panel.
        if (textTools != null) {
            textTools.bindTextItem(textLayer);
        }
    }

    /**
     * Builds the text panel once and leaves it hidden; later calls do nothing. Each callback edits
     * the selected TextItem, or, when no TextItem is selected, adds a new one through
     * addTextSticker with placeholder text and defaults for the other settings.
     */
    private void showTextTools() {
        if (textTools == null) {
            ViewGroup toolHolder = (ViewGroup) findViewById(R.id.mViewTools50);
            textTools = new TextPanel(this, toolHolder, new ToolListener() {
                @Override
                public void onTextChanged(String text) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setText(text);
                    } else {
                        // Typed text with no TextItem selected becomes a new white sticker with a
                        // black shadow and size 1.
                        addTextSticker(text, "", Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onFontChanged(String font) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setFont(Typeface.createFromAsset(getAssets(), font), font);
                    } else {
                        // Picking a font with no TextItem selected adds placeholder text in that
                        // font.
                        addTextSticker("FreArt", font, Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setTextColor(color);
                    } else {
                        addTextSticker("FreArt", "", color, Color.BLACK, 1);
                    }
                }

                @Override
                public void onSizeChanged(int widthStroke) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setTextSize(widthStroke);
                    } else {
                        // With no TextItem selected, a size change creates a new sticker at the
                        // chosen size.
                        addTextSticker("FreArt", "", Color.WHITE, Color.BLACK, widthStroke);
                    }
                }

                @Override
                public void onShadowColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setShadowColor(color);
                    } else {
                        addTextSticker("FreArt", "", Color.WHITE, color, 1);
                    }
                }
            });
            // The sequence show, reset, hide leaves the panel hidden with cleared fields. The
            // collage receives the panel here, since loadCollage handed it null on the first
            // build.
            textTools.show();
            collageView.setTextPanel(textTools);
            textTools.reset();
            textTools.hide();
        }
    }

    /**
     * Adds a 50 dp strip at the bottom of mainDemo once, then just shows the panel. Only font
     * changes take effect, and a font picked with no TextItem selected adds a new sticker in that
     * font.
     */
    private void showFontTools() {
        if (fontTools == null) {
            RelativeLayout parentLayout = ((RelativeLayout) findViewById(R.id.mainDemo));
            RelativeLayout toolbarView = new RelativeLayout(this);
            parentLayout.addView(toolbarView);
            // setViewBounds is applied after addView because it replaces the strip's layout params
            // with RelativeLayout params.
            setViewBounds(toolbarView, 0, parentLayout.getHeight() - 50 * x, parentLayout.getWidth(), 50 * x);
            fontTools = new FontPanel(this, toolbarView, new ToolListener() {
                @Override
                public void onTextChanged(String text) {
                }

                @Override
                public void onFontChanged(String font) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setFont(Typeface.createFromAsset(getAssets(), font), font);
                    } else {
                        addTextSticker("FreArt", font, Color.WHITE, Color.BLACK, 1);
                    }
                }

                @Override
                public void onColorChanged(int color) {
                }

                @Override
                public void onSizeChanged(int widthStroke) {
                }

                @Override
                public void onShadowColorChanged(int color) {
                }
            });
        }
        fontTools.show();
    }

    /**
     * Built the same way as the font strip. Colour choices recolour only a selected TextItem; with
     * no TextItem selected they are ignored, unlike in the text panel.
     */
    private void showColorTools() {
        if (colorTools == null) {
            RelativeLayout parentLayout = ((RelativeLayout) findViewById(R.id.mainDemo));
            RelativeLayout toolbarView = new RelativeLayout(this);
            parentLayout.addView(toolbarView);
            setViewBounds(toolbarView, 0, parentLayout.getHeight() - 50 * x, parentLayout.getWidth(), 50 * x);
            colorTools = new ColorPanel(this, toolbarView, new ToolListener() {
                @Override
                public void onTextChanged(String text) {
                }

                @Override
                public void onFontChanged(String font) {
                }

                @Override
                public void onColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setTextColor(color);
                    }
                }

                @Override
                public void onSizeChanged(int widthStroke) {
                }

                @Override
                public void onShadowColorChanged(int color) {
                }
            });
        }
        colorTools.show();
    }

    /**
     * Another 50 dp bottom strip. Its colour, size and shadow reports set the text colour, text
     * size and shadow colour of a selected TextItem, and nothing else.
     */
    private void showBorderColorTools() {
        if (borderColorTools == null) {
            RelativeLayout parentLayout = ((RelativeLayout) findViewById(R.id.mainDemo));
            RelativeLayout toolbarView = new RelativeLayout(this);
            parentLayout.addView(toolbarView);
            setViewBounds(toolbarView, 0, parentLayout.getHeight() - 50 * x, parentLayout.getWidth(), 50 * x);
            borderColorTools = new BwColorPanel(this, toolbarView, new ToolListener() {
                @Override
                public void onTextChanged(String text) {
                }

                @Override
                public void onFontChanged(String font) {
                }

                @Override
                public void onColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setTextColor(color);
                    }
                }

                @Override
                public void onSizeChanged(int widthStroke) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setTextSize(widthStroke);
                    }
                }

                @Override
                public void onShadowColorChanged(int color) {
                    if (CurrentSelection.selected instanceof TextItem) {
                        TextItem textLayer = (TextItem) CurrentSelection.selected;
                        textLayer.setShadowColor(color);
                    }
                }
            });
        }
        borderColorTools.show();
    }

    /**
     * Builds the filter panel in a 120 dp bottom strip of mainDemo but does not show it; the
     * SHOWFILTER action does that.
     */
    private void showFilterTools() {
        if (filterPanel == null) {
            RelativeLayout parentLayout = ((RelativeLayout) findViewById(R.id.mainDemo));
            RelativeLayout toolbarView = new RelativeLayout(this);
            parentLayout.addView(toolbarView);
            setViewBounds(toolbarView, 0, parentLayout.getHeight() - 120 * x, parentLayout.getWidth(), 120 * x);
            filterPanel = new FilterPanel(this, toolbarView, new ItemListener() {
                @Override
                public void onItemChanged(Object o, Object child) {
                }

                @Override
                public void onItemSelected(Object o) {
                    // A Bitmap from the filter panel is a thumbnail to filter with. Anything else
                    // is taken as an Integer preset code. The filter goes to the selected
                    // BackgroundItem or PhotoItem as a separate filtered bitmap, leaving the source
                    // intact.
                    if (o instanceof Bitmap) {

                        Bitmap bmThumbnail = (Bitmap) o;
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem bitmapLayer = (BackgroundItem) CurrentSelection.selected;
                            Bitmap bmMain = bitmapLayer.getBitmap();
                            // blend combines the item's source bitmap with the thumbnail, and the
                            // result is stored as the filtered bitmap.
                            bitmapLayer.setFilteredBitmap(filterPanel.blend(bmMain, bmThumbnail));
                        }
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                            PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;
                            Bitmap bmMain = imageItem.getBitmap();
                            imageItem.setFilteredBitmap(filterPanel.blend(bmMain, bmThumbnail));
                        }
                    } else {
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof BackgroundItem) {
                            BackgroundItem bitmapLayer = (BackgroundItem) CurrentSelection.selected;
                            Bitmap bmMain = bitmapLayer.getBitmap();
                            // The cast throws ClassCastException if the panel sends something that
                            // is neither a Bitmap nor an Integer.
                            int filterCode = (Integer) o;
                            bitmapLayer.setFilteredBitmap(filterPanel.applyFilter(filterCode, bmMain));
                        }
                        if (CurrentSelection.selected != null && CurrentSelection.selected instanceof PhotoItem) {
                            PhotoItem imageItem = (PhotoItem) CurrentSelection.selected;
                            Bitmap bmMain = imageItem.getBitmap();
                            int filterCode = (Integer) o;
                            imageItem.setFilteredBitmap(filterPanel.applyFilter(filterCode, bmMain));
                        }
                    }
                }
            });
        }
    }

    /**
     * Places a view through margins in RelativeLayout params, so the view must sit in a
     * RelativeLayout. Floats are truncated: (370.9, 680.5, 256, 256) gives margins 370 and 680.
     * Inside this method the x parameter hides the static density field.
     */
    public void setViewBounds(View v, float x, float y, float w, float h) {
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) w, (int) h);
        p.leftMargin = (int) x;
        p.topMargin = (int) y;
        v.setLayoutParams(p);
    }

    /**
     * Set by the CAMERA action and read in onActivityResult for request 0. It stays null until a
     * capture has been started.
     */
    File cameraFile = null;

    /**
     * Closes panels and the selection, then after 3 s captures the collage to layout.jpg and
     * starts ShareTask with the mail key.
     */
    public void onTapSendEmail(View v) {
        if (PanelHolder.openPanel != null) {
            if (PanelHolder.openPanel.isShowing()) {
                PanelHolder.openPanel.hide();
            }
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && (CurrentSelection.selected).isActive()) {
            (CurrentSelection.selected).deactivate();
        }
        try {
            // The collage reference is taken now, so a layout switch during the wait still renders
            // the view that was current at tap time.
            final CollageLayoutView collage = collageView;
            final LoadingDialog dialog = new LoadingDialog(this, "Proccessing ...");
            dialog.show();
            // The capture runs 3000 ms later on the main thread while the dialog is showing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null)
                            tracker.startTracking();

                        // The drawing cache is rendered from the view's current state, compressed
                        // to JPEG at quality 100 in memory, and then written to the file in one
                        // call.
                        collage.setDrawingCacheEnabled(true);
                        collage.buildDrawingCache();
                        Bitmap bitmap = collage.getDrawingCache();

                        String extr = Environment.getExternalStorageDirectory().toString();
                        File mFolder = new File(extr + "/" + getString(R.string.saveSdcard) + "/");
                        if (!mFolder.exists()) {
                            mFolder.mkdirs();
                        }
                        // Sharing always writes layout.jpg, so each share overwrites the last.
                        // AppUtils.savedPath points to that file for ShareTask.
                        String fileName = "layout.jpg";

                        AppUtils.savedPath = extr + "/" + getString(R.string.saveSdcard) + "/" + fileName;

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(mFolder, fileName);
                        // createNewFile leaves an existing file in place, and the stream then
                        // overwrites its contents.
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] paths = new String[]{extr + "/" + getString(R.string.saveSdcard) + "/" + fileName};
                        String[] mimeTypes = new String[]{"image/*"};
                        // The media scan makes the file visible to gallery apps. Its callback is
                        // null, so nothing waits for it to finish.
                        MediaScannerConnection.scanFile(MainCollageActivity.this, paths, mimeTypes, null);
                        collage.destroyDrawingCache();
                        dialog.dismiss();

                        // ShareTask reads AppUtils.savedPath, which is set just above, to attach
                        // the file.
                        new ShareTask().execute(new String[]{"gmail"});
                        if (tracker != null)
                            tracker.stopTracking();

                        // The interstitial is shown right after the share starts, and only once
                        // loading has succeeded.
                        if (adLoaded) {
                            interstitialAd.show();
                        }
                    } catch (Exception e) {
                        // On any failure the cache is freed, the dialog closed and a toast shown,
                        // so nothing is left pending.
                        if (collage != null) collage.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCollageActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);

        } catch (Exception e) {
        }

        // Runs right away, before the delayed capture.
        menuLeft.hide();
    }

    /**
     * Same steps as onTapSendEmail, except that ShareTask gets the key of a different target app.
     */
    public void onTapShareFB(View v) {
        if (PanelHolder.openPanel != null) {
            if (PanelHolder.openPanel.isShowing()) {
                PanelHolder.openPanel.hide();
            }
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && (CurrentSelection.selected).isActive()) {
            (CurrentSelection.selected).deactivate();
        }
        try {
            final CollageLayoutView collage = collageView;
            final LoadingDialog dialog = new LoadingDialog(this, "Proccessing ...");
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null)
                            tracker.startTracking();
                        collage.setDrawingCacheEnabled(true);
                        collage.buildDrawingCache();
                        Bitmap bitmap = collage.getDrawingCache();

                        String extr = Environment.getExternalStorageDirectory().toString();
                        File mFolder = new File(extr + "/" + getString(R.string.saveSdcard) + "/");
                        if (!mFolder.exists()) {
                            mFolder.mkdirs();
                        }
                        String fileName = "layout.jpg";

                        AppUtils.savedPath = extr + "/" + getString(R.string.saveSdcard) + "/" + fileName;

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(mFolder, fileName);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] paths = new String[]{extr + "/" + getString(R.string.saveSdcard) + "/" + fileName};
                        String[] mimeTypes = new String[]{"image/*"};
                        MediaScannerConnection.scanFile(MainCollageActivity.this, paths, mimeTypes, null);
                        collage.destroyDrawingCache();
                        dialog.dismiss();

                        new ShareTask().execute(new String[]{"facebook"});
                        if (tracker != null)
                            tracker.stopTracking();

                        if (adLoaded) {
                            interstitialAd.show();
                        }
                    } catch (Exception e) {
                        if (collage != null) collage.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCollageActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);

        } catch (Exception e) {
        }
        menuLeft.hide();
    }
    /**
     * Set by shareToApp: true once a chooser has started, false only when shareToApp throws. It is
     * not cleared between shares, and onPostExecute shows the install toast while it is false.
     */
    Boolean shareStarted = false;
    /**
     * Shows a wait dialog, sleeps 1 s off the main thread, then calls shareToApp for the single
     * key it was given. onPostExecute judges the outcome from shareStarted.
     */
    private class ShareTask extends AsyncTask<String, Void, Void> {
        final MainCollageActivity activity = MainCollageActivity.this;

        Context context = MainCollageActivity.this;

        String sharedApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Not cancelable, so the user waits until onPostExecute dismisses it.
                activity.progressDialog = new LoadingDialog(context, "Please wait...");
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
            } catch (Exception e) {
            }
        }

        protected Void doInBackground(String... params) {
            try {
                // Four keys are recognised. Any other key leaves sharedApp null and starts
                // nothing.
                Thread.sleep(1000);
                if (params[0].toString().equals("twitter")) {
                    sharedApp = "twitter";
                    shareToApp("twitter", AppUtils.savedPath.toString(), activity.shareUrl);
                } else if (params[0].toString().equals("gmail")) {
                    sharedApp = "gmail";
                    shareToApp("gmail", AppUtils.savedPath.toString(), activity.shareUrl);
                } else if (params[0].toString().equals("instagram")) {
                    sharedApp = "instagram";
                    shareToApp("instagram", AppUtils.savedPath.toString(), activity.shareUrl);
                } else if (params[0].toString().equals("facebook")) {
                    sharedApp = "facebook";
                    shareToApp("facebook", AppUtils.savedPath.toString(), activity.shareUrl);
                }
            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                activity.progressDialog.dismiss();
                // The Boolean is unboxed for the comparison. The toast names sharedApp, so an
                // unrecognised key shows null there.
                if (shareStarted == false) {
                    AppUtils.showToast(activity, "Install " + sharedApp + " to share your image");
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * The same capture to layout.jpg as the other share paths, but it opens ShareActivity instead
     * of running ShareTask.
     */
    public void shareImage(View v) {
        if (PanelHolder.openPanel != null) {
            if (PanelHolder.openPanel.isShowing()) {
                PanelHolder.openPanel.hide();
            }
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && (CurrentSelection.selected).isActive()) {
            (CurrentSelection.selected).deactivate();
        }
        try {
            final CollageLayoutView collage = collageView;
            final LoadingDialog dialog = new LoadingDialog(this, "Proccessing ...");
            dialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null)
                            tracker.startTracking();

                        collage.setDrawingCacheEnabled(true);
                        collage.buildDrawingCache();
                        Bitmap bitmap = collage.getDrawingCache();

                        String extr = Environment.getExternalStorageDirectory().toString();
                        File mFolder = new File(extr + "/" + getString(R.string.saveSdcard) + "/");
                        if (!mFolder.exists()) {
                            mFolder.mkdirs();
                        }
                        String fileName = "layout.jpg";


                        AppUtils.savedPath = extr + "/" + getString(R.string.saveSdcard) + "/" + fileName;

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(mFolder, fileName);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        String[] paths = new String[]{extr + "/" + getString(R.string.saveSdcard) + "/" + fileName};
                        String[] mimeTypes = new String[]{"image/*"};
                        MediaScannerConnection.scanFile(MainCollageActivity.this, paths, mimeTypes, null);
                        collage.destroyDrawingCache();
                        dialog.dismiss();
                        startActivity(new Intent(MainCollageActivity.this, ShareActivity.class));
                        if (tracker != null)
                            tracker.stopTracking();

                        if (adLoaded) {
                            interstitialAd.show();
                        }
                    } catch (Exception e) {
                        if (collage != null) collage.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCollageActivity.this, "Image can't share, Please try later");
                    }
                }
            }, 3000);

        } catch (Exception e) {
        }
        menuLeft.hide();
    }

    public void onTapLikeApp(View v) {
        try {
            // Opens this app's store page. If no activity can handle the link, the exception is
            // ignored, and the menu is hidden either way.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
        }
        menuLeft.hide();
    }


    /**
     * Saves a separately named copy into AppUtils.getSaveDirectory instead of overwriting the
     * shared layout.jpg.
     */
    public void onTapSaveSDCard(View v) {
        if (PanelHolder.openPanel != null) {
            if (PanelHolder.openPanel.isShowing()) {
                PanelHolder.openPanel.hide();
            }
        }
        if (bottomPanel != null && bottomPanel.isPanelVisible()) {
            bottomPanel.hidePanel();
        }
        if (CurrentSelection.selected != null && (CurrentSelection.selected).isActive()) {
            (CurrentSelection.selected).deactivate();
        }
        menuLeft.hide();
        try {
            final CollageLayoutView collage = collageView;
            final LoadingDialog dialog = new LoadingDialog(this, "Exporting to Gallery ...");
            dialog.show();
            // The ad is scheduled for 2000 ms and the capture for 4000 ms, so here the ad comes
            // first, unlike in the share paths.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adLoaded) {
                        interstitialAd.show();
                    }
                }
            }, 2000);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AnalyticsTracker tracker = AnalyticsTracker.instance;
                        if (tracker != null)
                            tracker.startTracking();

                        collage.setDrawingCacheEnabled(true);
                        collage.buildDrawingCache();
                        Bitmap bitmap = collage.getDrawingCache();

                        // Each save gets a fresh name: "layout" plus AppUtils.timestamp passed
                        // through replaceChar for '-', '_' and ':', then .jpg.
                        String s = "layout" + AppUtils.timestamp();
                        s = AppUtils.replaceChar(s, '-');
                        s = AppUtils.replaceChar(s, '_');
                        s = AppUtils.replaceChar(s, ':').trim();

                        String fileName = s + ".jpg";

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bytes.close();
                        File f = new File(AppUtils.getSaveDirectory(), fileName);
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }
                        // The scan path is the save directory string joined directly with the file
                        // name.
                        String[] paths = new String[]{AppUtils.getSaveDirectory() + f.getName()};
                        String[] mimeTypes = new String[]{"image/*"};
                        MediaScannerConnection.scanFile(MainCollageActivity.this, paths, mimeTypes, null);
                        collage.destroyDrawingCache();
                        dialog.dismiss();
                        if (tracker != null)
                            tracker.stopTracking();
                        AppUtils.showToast(MainCollageActivity.this, "Photo saved to phone storage or SD card (" + Environment.DIRECTORY_PICTURES + ")");
                    } catch (Exception e) {
                        if (collage != null) collage.destroyDrawingCache();
                        dialog.dismiss();
                        AppUtils.showToast(MainCollageActivity.this, "Image can't save, Please try later");
                    }
                }
            }, 4000);

        } catch (Exception e) {
            AppUtils.showToast(MainCollageActivity.this, "Image can't save, Please try later");
        }
    }


    /**
     * Builds a chooser from the ACTION_SEND handlers for image/jpeg whose package or activity name
     * contains appName after lowercasing, so appName must be lowercase. Each match gets the store
     * text and the JPEG file URI and is pinned to its package.
     */
    private void shareToApp(String appName, String savedPath, String shareText) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/jpeg");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
            // When there are no handlers at all, nothing starts and shareStarted keeps its
            // previous value.
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("image/jpeg");
                    if (info.activityInfo.packageName.toLowerCase().contains(appName) || info.activityInfo
                            .name.toLowerCase().contains(appName)) {
                        targetedShare.putExtra(Intent.EXTRA_TEXT, shareText);
                        targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }
                // The first match becomes the chooser's main intent, and the rest are added as
                // initial intents. If no handler matched, remove(0) throws
                // IndexOutOfBoundsException, which the catch below turns into shareStarted =
                // false.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents
                        .remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new
                        Parcelable[]{}));
                startActivity(chooserIntent);
                // Set only after startActivity returns without throwing.
                shareStarted = true;
            }
        } catch (Exception e) {
            shareStarted = false;
        }
    }

}
