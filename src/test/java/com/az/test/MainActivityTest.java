/*
 * Checks under Robolectric that a finger stroke across MainActivity's drawing view clears its top
 * layer so the colour of the picture beneath shows through. touch sends one event and then draws
 * the whole view into the screen bitmap, so each pixel read reflects the frame after the latest
 * event.
 */
package com.az.test;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final int PHOTO = Color.rgb(240, 128, 48);     // res/drawable/demo.png
    static final int BACKGROUND = Color.rgb(32, 128, 160); // res/drawable/demo2.png

    MainActivity.DrawView view;
    Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);

    /** Sends one touch event and draws the frame it asks for. */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Redrawing after every event keeps screen in step with the most recent touch.
        view.draw(new Canvas(screen));
    }

    @Test
    public void fingerStrokeErasesPhotoDownToBackground() {
        view = Robolectric.buildActivity(MainActivity.class).setup().get().drawView;
        touch(MotionEvent.ACTION_DOWN, 50, 150);
        // Read after the down event only: the stroke has not reached x 150 yet, so the photo still
        // covers it.
        assertEquals(PHOTO, screen.getPixel(150, 150));

        // Fifteen moves from x 110 to 250 along y 150; the fifth one passes x 150, the point
        // checked below.
        for (int x = 110; x <= 250; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x, 150);
        }
        touch(MotionEvent.ACTION_UP, 250, 150);

        // Alpha 0 in the drawing buffer at the stroke is what lets the background colour show in
        // the next check.
        assertEquals(0, Color.alpha(view.drawBuffer.getPixel(150, 150)));
        assertEquals(BACKGROUND, screen.getPixel(150, 150));
        // A point 150 px below the stroke keeps the photo colour, so the clearing stays near the
        // finger's path.
        assertEquals(PHOTO, screen.getPixel(250, 300));
    }
}
