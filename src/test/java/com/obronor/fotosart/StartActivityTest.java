/*
 * Tests the splash screen against the photo server that ServerTestCase starts for the class.
 * splash sets the server's ads answer and puts the opposite value in StartActivity.adLoaded. It
 * then idles the main looper until the flag flips or about five seconds pass, so a flag that
 * equals the answer shows the server's reply reached it.
 */
package com.obronor.fotosart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import photoserver.PhotoServer;

public class StartActivityTest extends ServerTestCase {

    /** Starts the splash with the server answering ads; waits for the answer to reach the flag. */
    static StartActivity splash(boolean ads) throws Exception {
        PhotoServer.showAds = ads;
        // Starting from the opposite value means the wait below ends only once the reply has set
        // the flag.
        StartActivity.adLoaded = !ads;
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // 250 rounds of a 20 ms sleep and an idle cap the wait near five seconds; on timeout the
        // caller's assertion fails.
        for (int i = 0; i < 250 && StartActivity.adLoaded != ads; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return splash;
    }

    @Test
    public void splashTakesServersAdsOnAndOpensMenuAfterFourSeconds() throws Exception {
        StartActivity splash = splash(true);
        assertTrue(StartActivity.adLoaded);

        // At 3900 ms nothing has started; 100 ms more reaches four seconds and brings
        // MenuActivity.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Robolectric.buildActivity(MenuActivity.class, next).setup();
    }

    @Test
    public void serversAdsOffClearsFlag() throws Exception {
        splash(false);
        assertFalse(StartActivity.adLoaded);
    }
}
