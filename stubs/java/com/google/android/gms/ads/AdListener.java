/*
 * Stand-in for Google's ads SDK (not served to this build): the listener an ad reports to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
