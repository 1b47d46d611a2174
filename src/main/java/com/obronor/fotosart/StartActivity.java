package com.obronor.fotosart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.LinearLayout;

import com.obronor.lib.listener.ResponseListener;
import com.obronor.lib.net.DataLoader;
import com.obronor.lib.utils.AppUtils;
import com.obronor.photogrid.R;

/**
 * Splash screen: starts the server-side ad check, then opens MenuActivity after a fixed delay.
 */
public class StartActivity extends Activity {
	public static boolean adLoaded = false;
	public static boolean firstLaunch = true;
	public static boolean adPending = false;
	Handler handler = new Handler();

	Runnable launchMenuTask = new Runnable() {

		@Override
		public void run() {
			// a splash left with back before the delay ends opens no menu
			if (isFinishing()) return;
			try {
				// Launch menu activity
				Intent i = new Intent(StartActivity.this, MenuActivity.class);
				startActivity(i);
				// Close this activity
				finish();
			} catch (Exception e) {

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);

		// load ads
		AppUtils.loadBanner((LinearLayout) findViewById(R.id.adViewArea));

		try {
			// check server side ads here
			new DataLoader(this, "",
					"http://www.fotoserver.example:86/ssphoto.ashx?action=SHOWADSFULL",
					new ResponseListener() {

						@Override
						public void onError(String error) {
						}

						@Override
						public void onServerLoaded(String value) {
							// Any response containing "TRUE" anywhere sets the flag, and any other
							// text clears it. onError leaves the previous value unchanged.
							if (value.indexOf("TRUE") >= 0) {
								adLoaded = true;
							} else {
								adLoaded = false;
							}
						}

						@Override
						public void onCacheLoaded(String body) {
						}
					}).load();
		} catch (Exception e) {

		}

		// This is cleared before the delay, so it is already false while the splash is still
		// showing.
		firstLaunch = false;

		// The menu opens after 4000 ms whether or not the ad check has answered, so later readers
		// of adLoaded may still see false.
		handler.postDelayed(launchMenuTask, 4000);
	}

	@Override
	protected void onDestroy() {
		// a splash left before the delay ends is not held until then
		handler.removeCallbacks(launchMenuTask);
		super.onDestroy();
	}
}
