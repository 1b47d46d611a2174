package com.obronor.fotosart;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import photoserver.PhotoServer;

/**
 * Screens that talk to the photo server stand-in, which runs for each test class (run them under
 * flock /tmp/photoserver.lock).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        PhotoServer.start();
    }

    @AfterClass
    public static void stopServer() {
        PhotoServer.stop();
    }

    public interface Condition {
        boolean holds();
    }

    /** Lets time pass on the main thread, a little at a step, until the condition holds. */
    public static void waitFor(Condition done) throws Exception {
        // Up to 1500 steps of 20 ms sleep and 50 ms of main-looper time each. That allows about 30
        // s of wall clock and 75 s of looper time before the test gives up.
        for (int i = 0; i < 1500 && !done.holds(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // The condition is checked again here, so a result reached on the last step still passes.
        assertTrue("timed out", done.holds());
    }
}
