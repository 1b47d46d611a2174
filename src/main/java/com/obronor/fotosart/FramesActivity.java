/*
 * Lists downloadable frame layouts in a grid under three tabs and opens the chosen one in the
 * editor. Each tab's loader reads a cached text file first and then the server, both parsed with
 * Gson into a FrameList and shown by showFrameList; server replies and errors are ignored once the
 * user has moved to another tab. Failures go through showWarning, retryLoad and the loading flag,
 * which together allow one automatic reload before the refresh view appears. Opening a frame
 * fetches its bitmap, stores it in the static selectedFrame for the next activity and may show an
 * interstitial ad.
 */
package com.obronor.fotosart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronor.lib.adapter.FrameAdapter;
import com.obronor.lib.listener.ResponseListener;
import com.obronor.lib.model.FrameList;
import com.obronor.lib.model.ImageLayer;
import com.obronor.lib.net.DataLoader;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.main.MainFrames11Activity;
import com.obronor.main.MainFramesActivity;
import com.obronor.photogrid.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;

public class FramesActivity extends Activity {

    /**
     * Handoff to the editor activity: set just before it is started, once the layer's bitmap is
     * loaded.
     */
    public static ImageLayer selectedFrame = null;
    /**
     * Set only by the interstitial's onAdLoaded; while false no interstitial is shown.
     */
    private boolean        adLoaded        = false;
    /**
     * Created only when StartActivity.adLoaded is true at onCreate; otherwise it stays null.
     */
    private InterstitialAd      interstitialAd;

    /**
     * The tab shown, Top New (0) at first; retryLoad reloads it.
     */
    int                    currentTab      = 0;
    String                 serverUrl       = "http://www.frames-server.example:8789/server.ashx";
    LoadingDialog          loadingDialog   = null;
    /**
     * True while an automatic retry run is active: it makes showWarning retry instead of showing
     * the refresh view and stops showLoading from toggling the views again. Cleared by
     * hideLoading.
     */
    boolean                loading         = false;
    /**
     * Counts reloads in one retry run; a tap on the refresh view resets it to 0.
     */
    int                    retryCount      = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_frames);

        // loading is still false here, so if this first load fails the refresh view appears
        // straight away with no retry.
        loadTopNew();

        ViewGroup mRefresh = (ViewGroup) findViewById(R.id.mViewRefresh);
        if (mRefresh != null) {
            mRefresh.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Each tap starts a fresh run, and retryLoad(500) reloads the current tab
                        // half a second later.
                        retryCount = 0;
                        retryLoad(500);
                    }

                    // Returning false leaves the touch to the view's other handlers.
                    return false;
                }
            });

        }

        LinearLayout vAdViewArea = (LinearLayout) findViewById(R.id.adViewArea);
        AppUtils.loadBanner(vAdViewArea);


        if (StartActivity.adLoaded) {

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

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    public void onTapTopNew(View view) {
        TextView txtCaption = (TextView) findViewById(R.id.txtCaption);
        txtCaption.setText("Top New");
        // Set before loading so the new loader's server callbacks pass their tab check and late
        // replies for the old tab fail it.
        currentTab = 0;
        loadTopNew();
    }

    public void onTapTopView(View view) {
        TextView txtCaption = (TextView) findViewById(R.id.txtCaption);
        txtCaption.setText("Top View");
        currentTab = 1;
        loadTopView();
    }

    public void onTapFavorite(View view) {
        TextView txtCaption = (TextView) findViewById(R.id.txtCaption);
        txtCaption.setText("Favorite");
        currentTab = 2;
        loadTopFavorite();
    }

    /* LOADING */
    void loadTopNew() {
        showLoading();

        // The first argument names this tab's cache file; the URL asks for groupid -1, while the
        // other tabs use -2 and -3.
        DataLoader connTopNew = new DataLoader(this,
                        "topnew.txt",
                        serverUrl + "?action=MYARTFRAMESLAYOUTS&groupid=-1&npic=0&landscape=False",
                        new ResponseListener() {

                            @Override
                            public void onCacheLoaded(String result) {
                                // No tab check here, so a cached list is shown whatever tab is
                                // current; a cache that fails to parse is dropped without a
                                // warning.
                                try {
                                    if (result == null || result == "" || result == null) return;
                                    FrameList list = new Gson().fromJson(result,
                                                                                                 FrameList.class);
                                    showFrameList(list);
                                }
                                catch (Exception e) {

                                }

                            }

                            // A later result redraws the grid over the cached one; one that can't be
                            // read shows the refresh view.
                            @Override
                            public void onServerLoaded(String result) {
                                // a late reply for a tab left since is dropped
                                if (currentTab != 0) return;
                                try {
                                    if (result == null || result == "" || result == null) return;
                                    FrameList list = new Gson().fromJson(result,
                                                                                                 FrameList.class);
                                    showFrameList(list);
                                }
                                catch (Exception e) {
                                    // Only the server path treats a parse failure as an error,
                                    // sending it to showWarning like a network failure.
                                    showWarning();

                                }

                            }

                            @Override
                            public void onError(String result) {
                                // An error for this tab goes to showWarning, which retries during
                                // a retry run and otherwise shows the refresh view.
                                if (currentTab != 0) return;
                                showWarning();
                            }
                        });
        connTopNew.load();
    }

    /**
     * Same flow as loadTopNew for tab 1, with its own cache file and group.
     */
    void loadTopView() {
        showLoading();
        DataLoader connTopView = new DataLoader(this,
                        "topview.txt",
                        serverUrl + "?action=MYARTFRAMESLAYOUTS&groupid=-2&npic=0&landscape=False",
                        new ResponseListener() {

                            @Override
                            public void onCacheLoaded(String result) {
                                try {
                                    if (result == null || result == "" || result == null) return;
                                    FrameList list = new Gson().fromJson(result,
                                                                                                 FrameList.class);
                                    showFrameList(list);
                                }
                                catch (Exception e) {

                                }

                            }

                            @Override
                            public void onServerLoaded(String result) {
                                if (currentTab != 1) return;
                                try {
                                    if (result == null || result == "" || result == null) return;
                                    FrameList list = new Gson().fromJson(result,
                                                                                                 FrameList.class);
                                    showFrameList(list);
                                }
                                catch (Exception e) {
                                    showWarning();

                                }

                            }

                            @Override
                            public void onError(String result) {
                                if (currentTab != 1) return;
                                showWarning();

                            }
                        });
        connTopView.load();
    }

    /**
     * Same flow as loadTopNew for tab 2, with its own cache file and group.
     */
    void loadTopFavorite() {
        showLoading();
        DataLoader connTopFavorite = new DataLoader(this,
                        "toplove.txt",
                        serverUrl + "?action=MYARTFRAMESLAYOUTS&groupid=-3&npic=0&landscape=False",
                        new ResponseListener() {

                            @Override
                            public void onCacheLoaded(String result) {
                                try {
                                    if (result == null || result == "" || result == null) return;
                                    FrameList list = new Gson().fromJson(result,
                                                                                                 FrameList.class);
                                    showFrameList(list);
                                }
                                catch (Exception e) {

                                }

                            }

                            @Override
                            public void onServerLoaded(String result) {
                                if (currentTab != 2) return;
                                try {
                                    if (result == null || result == "" || result == null) return;
                                    FrameList list = new Gson().fromJson(result,
                                                                                                 FrameList.class);
                                    showFrameList(list);
                                }
                                catch (Exception e) {
                                    showWarning();

                                }

                            }

                            @Override
                            public void onError(String result) {
                                if (currentTab != 2) return;
                                showWarning();
                            }
                        });
        connTopFavorite.load();
    }

    /**
     * Sets a new adapter each time, so a server list replaces a cached one shown earlier.
     */
    void showFrameList(final FrameList list) {
        try {
            final GridView gridView = (GridView) findViewById(R.id.mGridFrames);
            gridView.setAdapter(new FrameAdapter(this, list, list.baseUrl));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                                long id) {
                    // The item is read from the grid; list is kept by the closure for its baseUrl.
                    final ImageLayer imageLayer = (ImageLayer) gridView.getItemAtPosition(position);
                    if (imageLayer != null) openFrame(list, imageLayer);
                }
            });
        }
        catch (Exception e) {

        }

        // Runs even when building the grid fails, and clears loading, so once any list is shown a
        // later error goes straight to the refresh view.
        hideLoading();
    }


    /**
     * Posts two timed steps on the main thread: after 2 s an open request with the item id is
     * sent, and after 4 s the bitmap check runs while a non-cancelable dialog is up.
     */
    void openFrame(final FrameList list, final ImageLayer imageLayer) {

        if (imageLayer != null) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Built with an empty cache name and no listener, so nothing here reads the
                    // reply.
                    DataLoader connFrameOpen = new DataLoader(FramesActivity.this,
                                    "",
                                    serverUrl + "?action=MYARTFRAMESLAYOUTOPEN&id="
                                                    + imageLayer.getId(), null);
                    connFrameOpen.load();
                }
            }, 2000);
        }

        final LoadingDialog dialog = new LoadingDialog(FramesActivity.this, "Loading ...");
        dialog.setCancelable(false);
        dialog.show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // A bitmap kept on the layer from an earlier open lets the editor start without a
                // download.
                if (imageLayer.getBitmap() != null) {
                    dialog.dismiss();
                    FramesActivity.selectedFrame = imageLayer;

                    // Honeycomb and later get MainFrames11Activity; older systems get
                    // MainFramesActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Intent intent = new Intent(FramesActivity.this, MainFrames11Activity.class);
                        startActivity(intent);

                    }
                    else {
                        Intent intent = new Intent(FramesActivity.this, MainFramesActivity.class);
                        startActivity(intent);

                    }

                    // The ad is shown after the editor is started, and only once it has loaded.
                    if (FramesActivity.this.adLoaded) {
                        FramesActivity.this.interstitialAd.show();
                    }

                }
                else {

                    // Timeout: if the dialog is still up 15 s later, the download counts as
                    // failed. Whichever of this and onLoaded runs first dismisses the dialog, and
                    // the isShowing checks make the other do nothing.
                    new Handler().postDelayed(new Runnable() {
                        // run after 15 SECONDS
                        @Override
                        public void run() {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                AppUtils.showToast(FramesActivity.this,
                                                   "Could not connect to server. Please check your Internet connection");
                            }

                        }
                    }, 15000);

                    UrlImageViewHelper.loadUrlDrawable(FramesActivity.this,
                                list.baseUrl + imageLayer.getImagePath(), new UrlImageViewCallback() {

                                    @Override
                                    public void onLoaded(ImageView view, Bitmap loadedBitmap,
                                                    String imageUri,
                                                    boolean fromMemCache) {
                                        // Skipped once the timeout has dismissed the dialog, so a
                                        // late download neither stores the bitmap nor starts the
                                        // editor.
                                        if (dialog.isShowing()) {
                                            // Stored before the null check, so a failed download
                                            // leaves null and the next open of this item downloads
                                            // again.
                                            imageLayer.setBitmap(loadedBitmap);
                                            dialog.dismiss();
                                            if (loadedBitmap == null) {
                                                AppUtils.showToast(FramesActivity.this,
                                                                   "Could not connect to server. Please check your Internet connection");
                                            }
                                            else {
                                                FramesActivity.selectedFrame = imageLayer;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                    Intent intent = new Intent(FramesActivity.this,
                                                                    MainFrames11Activity.class);
                                                    startActivity(intent);

                                                }
                                                else {
                                                    Intent intent = new Intent(FramesActivity.this,
                                                                    MainFramesActivity.class);
                                                    startActivity(intent);

                                                }

                                                if (FramesActivity.this.adLoaded) {
                                                    FramesActivity.this.interstitialAd.show();
                                                }
                                            }

                                        }
                                    }
                                });
                }
            }
        }, 4000);


    }

    /* CONNECTING */
    void showLoading() {

        // During a retry run the connecting view is already up, so nothing changes.
        if (!loading) {
            ViewGroup mConnectingView = (ViewGroup) findViewById(R.id.mViewRefresh);
            mConnectingView.setVisibility(View.GONE);
            mConnectingView = (ViewGroup) findViewById(R.id.mConnecting);
            mConnectingView.setVisibility(View.VISIBLE);
            Log.d("showLoading", "showLoading");
        }

    }

    /**
     * Hides both the connecting and refresh views and ends any retry run.
     */
    void hideLoading() {
        loading = false;
        ViewGroup mConnectingView = (ViewGroup) findViewById(R.id.mConnecting);
        mConnectingView.setVisibility(View.GONE);

        mConnectingView = (ViewGroup) findViewById(R.id.mViewRefresh);
        mConnectingView.setVisibility(View.GONE);
        Log.d("stopLoading", "stopLoading");
    }

    /**
     * Starts or continues a retry run: the first call sets loading and shows the connecting view,
     * and each call bumps retryCount.
     */
    void retryLoad(int mils) {

        if (!loading) {
            showLoading();
            loading = true;
        }

        // In a fresh run the count goes from 0 to 1 and a reload is posted; if that reload fails,
        // showWarning calls back with 5000, the count reaches 2 and the run ends with the refresh
        // view.
        retryCount++;

        // Only one delayed reload of the current tab; after that give up and show the refresh view
        if (retryCount < 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A list shown in the meantime clears loading, which cancels this reload.
                    if (loading) {

                        if (currentTab == 0) loadTopNew();
                        if (currentTab == 1) loadTopView();
                        if (currentTab == 2) loadTopFavorite();

                    }
                }
            }, mils);
        }
        else {
            // hideLoading clears loading first, so showWarning takes its refresh-view branch
            // instead of calling back here.
            hideLoading();
            showWarning();
        }

    }

    /**
     * Outside a retry run it shows the refresh view; inside one it schedules another attempt after
     * 5 s, which retryLoad may turn into giving up.
     */
    void showWarning() {

        if (!loading) {
            ViewGroup mConnectingView = (ViewGroup) findViewById(R.id.mConnecting);
            mConnectingView.setVisibility(View.GONE);

            mConnectingView = (ViewGroup) findViewById(R.id.mViewRefresh);
            mConnectingView.setVisibility(View.VISIBLE);
            Log.d("showWarring", "showWarring");
        }
        else {
            retryLoad(5000);
        }

    }

}
