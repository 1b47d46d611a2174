/*
 * Stand-in for Google's ads SDK (not served to this build): a banner, here a small box with the
 * word "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        // Shows "Ad" as soon as it is built, unlike the SDK's banner, which stays empty until an
        // ad loads.
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight(50);
    }
}
