package com.obronor.fotosart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import photoserver.PhotoServer;

/**
 * Starts the app as Android would: the photo server stand-in, then StartActivity; lets the splash
 * run out and writes a PNG of each screen it reaches under target/screens. Not part of the test
 * run; start it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // This test starts and stops the server itself, in finally.
        PhotoServer.start();
        try {
            Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
            show(screen);
            // the ad check answers on its own thread while the splash runs
            for (int i = 0; i < 40; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The menu is built from the intent the splash started.
            screen = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
            show(screen);
        } finally {
            PhotoServer.stop();
        }
    }

    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on width or height 0, so the decor view must already be laid out by
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // One file per activity class, overwritten on each run.
        File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Showing " + activity.getClass().getName() + " (" + file + ")");
    }
}
