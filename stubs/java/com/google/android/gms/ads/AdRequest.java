/*
 * Stand-in for Google's ads SDK (not served to this build): an ad request, built empty.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
