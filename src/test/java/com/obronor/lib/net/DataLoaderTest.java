/*
 * Tests DataLoader with a live PhotoServer that answers the ads query with TRUE for the whole
 * class. Each test builds a loader from a cache file name, a URL and the recording listener, then
 * calls load. waitFor idles the main looper until the listener's calls or the cache file show the
 * expected result. The listener turns every callback into one entry in calls, so the order of
 * cache and server replies can be compared as a single string.
 */
package com.obronor.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obronor.lib.listener.ResponseListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import photoserver.PhotoServer;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {
    /**
     * With showAds set to true, the server's reply body to this query is TRUE.
     */
    static final String ADS_URL = "http://www.fotoserver.example:86/ssphoto.ashx?action=SHOWADSFULL";

    final Context context = RuntimeEnvironment.getApplication();
    final List<String> calls = new ArrayList<String>();
    final ResponseListener listener = new ResponseListener() {
        public void onCacheLoaded(String body) {
            calls.add("cache " + body);
        }

        public void onServerLoaded(String body) {
            calls.add("server " + body);
        }

        public void onError(String message) {
            calls.add("error");
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        PhotoServer.showAds = true;
        PhotoServer.start();
    }

    @AfterClass
    public static void stopServer() {
        PhotoServer.stop();
    }

    /** Idles the main looper until the condition holds, while the request runs on its thread. */
    static void waitFor(Condition done) throws Exception {
        // 500 rounds of 20 ms bound the wait near ten seconds; the final assert turns a timeout
        // into a failure with a message.
        for (int i = 0; i < 500 && !done.holds(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.holds());
    }

    interface Condition {
        /**
         * holds may throw, so a condition can read the cache file.
         */
        boolean holds() throws Exception;
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void cachedCopyFirstThenServerReplyWhichIsCached() throws Exception {
        final File cache = new File(context.getFilesDir(), "ads.txt");
        FileOutputStream out = new FileOutputStream(cache);
        // Seeding the cache with FALSE lets the cached value be told apart from the server's TRUE.
        out.write("FALSE".getBytes("UTF-8"));
        out.close();

        new DataLoader(context, "ads.txt", ADS_URL, listener).load();
        waitFor(new Condition() {
            public boolean holds() {
                return calls.size() == 2;
            }
        });

        // The cached body is reported first and the server's second, and the server's reply then
        // replaces the cache file's content.
        assertEquals("[cache FALSE, server TRUE]", calls.toString());
        assertEquals("TRUE", read(cache));
    }

    @Test
    public void unreachableUrlGivesError() throws Exception {
        // An empty cache name and an unknown host give one error and no cache callback.
        new DataLoader(context, "", "http://www.unknown-host.example/x", listener).load();
        waitFor(new Condition() {
            public boolean holds() {
                return !calls.isEmpty();
            }
        });

        assertEquals("[error]", calls.toString());
    }

    @Test
    public void nullListenerStillWritesCache() throws Exception {
        final File cache = new File(context.getFilesDir(), "quiet.txt");
        // With no listener, load still fetches and writes the cache; the wait ends only when the
        // file holds TRUE.
        new DataLoader(context, "quiet.txt", ADS_URL, null).load();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return cache.exists() && read(cache).equals("TRUE");
            }
        });
    }
}
