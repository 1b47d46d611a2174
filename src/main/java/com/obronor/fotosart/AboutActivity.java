/*
 * An about screen with a banner ad and two tap targets whose counts are checked when the user
 * leaves with the back button.
 */
package com.obronor.fotosart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.obronor.lib.utils.AppUtils;
import com.obronor.photogrid.R;

public class AboutActivity extends Activity {

    int tap1Count = 0;
    int tap2Count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        LinearLayout vAdViewArea = (LinearLayout) findViewById(R.id.adViewArea);
        AppUtils.loadBanner(vAdViewArea);
    }

    public void onTap1(View view) {
        tap1Count += 1;
    }

    public void onTap2(View view) {
        tap2Count += 1;
    }

    @Override
    public void onBackPressed() {
        // Exactly five taps on each target switches the start flags
        if ((tap1Count == tap2Count) && (tap1Count == 5)) {
            // Both flags are static on StartActivity, so the change holds for the rest of the
            // process; a count of four or six on either target leaves them as they are.
            StartActivity.firstLaunch = false;
            StartActivity.adPending = true;
            finish();
        }
        else {
            finish();
        }
    }

}
