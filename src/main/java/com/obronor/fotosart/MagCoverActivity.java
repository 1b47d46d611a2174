/*
 * Shows server-provided cover layouts in a grid under three tabs and opens the tapped layout in
 * the cover editor. Each tab's loader gives DataLoader a cache file name and a query URL, parses
 * the JSON reply into a FrameList with Gson, and hands it to showFrames, which builds the grid
 * adapter and its click handler. A tap goes to openFrame, which makes sure the ImageLayer has a
 * bitmap, stores it in the static selectedFrame and starts the editor. currentTab, isLoading and
 * retryCount are shared by the loaders, the retry path and the connecting and refresh views.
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
import android.widget.Toast;

import com.obronor.lib.model.FrameList;
import com.obronor.lib.model.ImageLayer;
import com.obronor.lib.adapter.FrameAdapter;
import com.obronor.lib.listener.ResponseListener;
import com.obronor.lib.net.DataLoader;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.main.MainCover11Activity;
import com.obronor.main.MainCoverActivity;
import com.obronor.photogrid.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.google.gson.Gson;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MagCoverActivity extends Activity
{
	/**
	 * Set only by the interstitial's onAdLoaded, so while it is true interstitialAd has been
	 * created and can be shown.
	 */
	private boolean adLoaded = false;
	private InterstitialAd interstitialAd;

	// Lưu nguồn frame được select
	public static ImageLayer selectedFrame = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_frames);

		// Loads the first tab, Top New (currentTab 0), before any tap.
		loadTopNew();

		// Touching the refresh view starts a new retry cycle: retryCount goes back to 0 and
		// retryLoad reloads the current tab after 500 ms.
		ViewGroup view = (ViewGroup)findViewById(R.id.mViewRefresh);
		if (view != null)
		{
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						retryCount = 0;
						retryLoad(500);
					}
					return false;
				}
			});
		}

		LinearLayout mViewToolsBar = (LinearLayout)findViewById(R.id.mViewToolsBar);
		mViewToolsBar.setVisibility(View.GONE);

		// Gọi Banner của ADMOB
		LinearLayout adViewArea = (LinearLayout) this.findViewById(R.id.adViewArea);
		AppUtils.loadBanner(adViewArea);

		// Tải quảng cáo full khi bắt đầu mở
		if (StartActivity.adLoaded) {
			// Create the interstitial.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.ADMOBIDFULL));
			// The listener only records success, so after a failed load adLoaded stays false and
			// no interstitial is shown.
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

			// Start loading the ad in the background.
			interstitialAd.loadAd(adRequest);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	// Xét biến cho lớp xử lý Refresh
	int currentTab = 0;

	/**
	 * Each request appends an action query to this base; the three list requests share
	 * MYARTCOVERLAYOUTS and differ in groupid (none, -2, -3).
	 */
	String serverUrl = "http://www.photoserver.example:8789/server.ashx";

	// Tap on Top New
	public void onTapTopNew(View view)
	{
		TextView txtCaption = (TextView)findViewById(R.id.txtCaption);
		txtCaption.setText("Top New");
		// currentTab has to change before the load starts, or the new tab's server callbacks would
		// fail their tab check.
		currentTab = 0;
		loadTopNew();
	}

	// Tab on Top View
	public void onTapTopView(View view)
	{
		TextView txtCaption = (TextView)findViewById(R.id.txtCaption);
		txtCaption.setText("Top View");
		currentTab = 1;
		loadTopView();
	}

	// Tab on Favorite
	public void onTapFavorite(View view)
	{
		TextView txtCaption = (TextView)findViewById(R.id.txtCaption);
		txtCaption.setText("Favorite");
		currentTab = 2;
		loadFavorites();
	}

	/**
	 * isLoading is set true only by retryLoad and cleared by hideLoading, so any successful
	 * showFrames ends a retry cycle; retryCount counts retryLoad calls within one cycle.
	 */
	boolean isLoading =false;
	int retryCount = 0;

	// Load Top New
	void loadTopNew()
	{
		showLoading();

		// Cache and server callbacks can both fire, each redrawing the grid. An unparsable reply
		// from the server shows the refresh view; a late one for a tab left since is dropped.
		new DataLoader(this, "covertopnew.txt", serverUrl + "?action=MYARTCOVERLAYOUTS&npic=0&landscape=False", new ResponseListener() {
			@Override
			public void onCacheLoaded(String result) {
				try
				{
					if (result != null && result != "" && result != null)
					{
						// A parse failure of cached text is ignored, so the server reply still
						// decides whether the grid fills or the error path runs.
						FrameList frames = new Gson().fromJson(result, FrameList.class);
						showFrames(frames);
					}
				}
				catch(Exception e) {}
			}
			@Override
			public void onServerLoaded(String result) {
				if (currentTab != 0) return;
				try
				{
					if (result != null && result != "" && result != null)
					{
						FrameList frames = new Gson().fromJson(result, FrameList.class);
						showFrames(frames);
					}
				}
				catch(Exception e) { showError(); }
			}
			@Override
			public void onError(String result) {
				if (currentTab != 0) return;
				showError();
			}
		}).load();
	}

	// Load Top View
	void loadTopView()
	{
		showLoading();


		// Same flow as loadTopNew, with its own cache file, groupid=-2 in the query, and server
		// replies applied only while currentTab is 1.
		new DataLoader(this, "covertopview.txt", serverUrl + "?action=MYARTCOVERLAYOUTS&groupid=-2&npic=0&landscape=False", new ResponseListener(){
			@Override
			public void onCacheLoaded(String result) {
				try
				{
					if (result != null && result != "" && result != null)
					{
						FrameList group = new Gson().fromJson(result, FrameList.class);
						showFrames(group);
					}
				}
				catch(Exception e) {}
			}
			@Override
			public void onServerLoaded(String result) {
				if (currentTab != 1) return;
				try
				{
					if (result != null && result != "" && result != null)
					{
						FrameList group = new Gson().fromJson(result, FrameList.class);
						showFrames(group);
					}
				}
				catch(Exception e) { showError(); }
			}
			@Override
			public void onError(String result) {
				if (currentTab != 1) return;
				showError();
			}
		}).load();
	}

	// Load Favorites
	void loadFavorites()
	{
		showLoading();

		// Same flow again, with groupid=-3 and server replies applied only while currentTab is 2.
		new DataLoader(this, "covertoplove.txt", serverUrl + "?action=MYARTCOVERLAYOUTS&groupid=-3&npic=0&landscape=False", new ResponseListener() {
			@Override
			public void onCacheLoaded(String result) {
				try
				{
					if (result != null && result != "" && result != null)
					{
						FrameList group = new Gson().fromJson(result, FrameList.class);
						showFrames(group);
					}
				}
				catch(Exception e) {}
			}
			@Override
			public void onServerLoaded(String result) {
				if (currentTab != 2) return;
				try
				{
					if (result != null && result != "" && result != null)
					{
						FrameList group = new Gson().fromJson(result, FrameList.class);
						showFrames(group);
					}
				}
				catch(Exception e) { showError(); }
			}
			@Override
			public void onError(String result) {
				if (currentTab != 2) return;
				showError();
			}
		}).load();
	}

	/**
	 * Each call sets a new FrameAdapter over the whole list, so a later reply replaces the grid's
	 * contents rather than adding to them; hideLoading runs even if setup throws.
	 */
	void showFrames(final FrameList frames)
	{
		try
		{
			// GridView
			final GridView grid = (GridView) findViewById(R.id.mGridFrames);

			// Adapter
			grid.setAdapter(new FrameAdapter(this, frames, frames.baseUrl));

			// The listener captures this call's frames, so openFrame builds image URLs from the
			// baseUrl of the list that drew the grid.
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Lấy nguồn frame
					ImageLayer item =(ImageLayer)grid.getItemAtPosition(position);
					if (item != null)
					{
						openFrame(frames, item);
					}
				}

			});
		}
		catch(Exception ex) {}

		hideLoading();
	}

	void openFrame(final FrameList frames, final ImageLayer item) {

		// The non-cancelable dialog links the download callback and the 25-second timeout:
		// whichever runs first while it is showing dismisses it, and the other then finds it
		// closed and does nothing.
		final LoadingDialog dialog = new LoadingDialog(this, "Loading ...");
		dialog.setCancelable(false);
		dialog.show();


		// An item whose bitmap was fetched on an earlier tap skips the download and opens the
		// editor at once.
		if (item.getBitmap() != null) {

			// Lưu lại Frame được select
			selectedFrame = item;

			// The intent carries no extras; the chosen frame travels through the static
			// selectedFrame set just above.
			if (Build.VERSION.SDK_INT >= 11)
			{
				startActivity(new Intent(MagCoverActivity.this, MainCover11Activity.class));

			}
			else
			{
				startActivity(new Intent(MagCoverActivity.this, MainCoverActivity.class));
			}

			if (adLoaded) {
				interstitialAd.show();
			}

			dialog.dismiss();
		}

		else
		{
			// Timeout if the frame image has not loaded in time
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (dialog.isShowing())
					{
						dialog.dismiss();

						Toast.makeText(MagCoverActivity.this, "Time out! Could not connect to server. Please check your Internet connection", Toast.LENGTH_LONG).show();
					}
				}
			}, 25000);

			UrlImageViewHelper.loadUrlDrawable(this, frames.baseUrl + item.getImagePath(), new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean fromCache) {
					if (dialog.isShowing())
					{
						// The result is stored even when null; getBitmap then stays null, so the
						// next tap on this item downloads again.
						item.setBitmap(loadedBitmap);
						if (loadedBitmap == null) {
							Toast.makeText(MagCoverActivity.this, "Error! Could not connect to server. Please check your Internet connection", Toast.LENGTH_LONG).show();
							// popup lỗi
						}
						else {
							// Lưu nguồn frame được select
							selectedFrame = item;

							if (Build.VERSION.SDK_INT >= 11)
							{
								Intent intent = new Intent(MagCoverActivity.this, MainCover11Activity.class);
								startActivity(intent);
							}
							else
							{
								Intent intent = new Intent(MagCoverActivity.this, MainCoverActivity.class);
								startActivity(intent);
							}

							if (adLoaded) {
								interstitialAd.show();
							}

							if (item != null)
							{
								// Two seconds after opening, a MYARTCOVERLAYOUTOPEN request with
								// the item id goes out with an empty cache name and no listener,
								// so nothing here reads its reply.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										new DataLoader(MagCoverActivity.this, "", serverUrl + "?action=MYARTCOVERLAYOUTOPEN&id=" + item.getId(), null).load();
									}
								}, 2000);
							}
						}

						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * While a retry cycle runs the connecting view is already up, so nothing changes; otherwise
	 * the refresh view is hidden and the connecting view shown.
	 */
	void showLoading()
	{
		if (isLoading==false)
		{
			ViewGroup view = (ViewGroup)findViewById(R.id.mViewRefresh);
			view.setVisibility(View.GONE);

			view = (ViewGroup)findViewById(R.id.mConnecting);
			view.setVisibility(View.VISIBLE);
			Log.d("showLoading", "showLoading");
		}
	}
	void hideLoading()
	{
		isLoading = false;
		ViewGroup view = (ViewGroup)findViewById(R.id.mConnecting);
		view.setVisibility(View.GONE);
		view = (ViewGroup)findViewById(R.id.mViewRefresh);
		view.setVisibility(View.GONE);
		Log.d("stopLoading", "stopLoading");
	}

	/**
	 * Trace: a tap on the refresh view calls retryLoad(500), retryCount becomes 1 and the tab
	 * reloads after 500 ms. If that reload fails, showError sees isLoading true and calls
	 * retryLoad(5000); retryCount becomes 2, so no reload is posted, hideLoading clears isLoading
	 * and showError shows the refresh view.
	 */
	void retryLoad(int wait)
	{
		if (isLoading==false)
		{
			showLoading();
			isLoading = true;
		}
		retryCount ++;
		if (retryCount <2)
		{
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (isLoading){
						if (currentTab == 0) loadTopNew();
						if (currentTab == 1) loadTopView();
						if (currentTab == 2) loadFavorites();
					}
				}
			}, wait);
		}
		else
		{
			hideLoading();
			showError();
		}
	}

	/**
	 * Outside a retry cycle, such as a failure on the first load, the refresh view appears at
	 * once; inside one, the failure goes back into retryLoad with a 5-second wait.
	 */
	void showError()
	{
		if (!isLoading)
		{
			ViewGroup view = (ViewGroup)findViewById(R.id.mConnecting);
			view.setVisibility(View.GONE);
			view = (ViewGroup)findViewById(R.id.mViewRefresh);
			view.setVisibility(View.VISIBLE);
			Log.d("showWarring", "showWarring");
		}
		else
		{
			retryLoad(5000);
		}

	}
}
