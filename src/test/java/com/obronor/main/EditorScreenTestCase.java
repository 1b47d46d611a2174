package com.obronor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.lib.adapter.FrameAdapter;
import com.obronor.lib.model.FrameList;
import com.obronor.lib.model.ImageLayer;
import com.obronor.photogrid.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests of the frames, cover and free-art editors share: the editor's buttons and the
 * panel shown last, taps and drags through the window, and the colours that are drawn.
 */
public abstract class EditorScreenTestCase extends EditorTestCase {

    Activity activity;
    /** The photo server's list, as the frames or covers screen holds it. */
    FrameList frames;

    /**
     * The photo server's frames or covers of the data folder as their screen holds them; returns
     * the one at index, tapped, with its picture.
     */
    ImageLayer tapped(String folder, int index) throws Exception {
        File data = new File("stubs/server/data").getAbsoluteFile();
        frames = new FrameList();
        frames.baseUrl = "file://" + data + "/";
        frames.frames = new ArrayList<ImageLayer>();
        for (int id = 1; id <= 3; id++) {
            byte[] json = Files.readAllBytes(new File(data, folder + "/" + id + ".json").toPath());
            frames.frames.add(new Gson().fromJson(new String(json, "UTF-8"), ImageLayer.class));
        }
        new FrameAdapter(RuntimeEnvironment.getApplication(), frames, frames.baseUrl);
        ImageLayer tapped = frames.frames.get(index);
        tapped.setBitmap(BitmapFactory.decodeFile(new File(data, tapped.getImagePath()).getPath()));
        return tapped;
    }

    LayoutCanvas canvas() {
        List<LayoutCanvas> found = all(decor(), LayoutCanvas.class);
        assertEquals(1, found.size());
        return found.get(0);
    }

    PhotoItem slot(int i) {
        return all(canvas(), PhotoItem.class).get(i);
    }

    /** A photo of one colour in the slot, and the slot selected. */
    PhotoItem photo(int i, int color) {
        PhotoItem slot = slot(i);
        slot.setBitmap(solid(color));
        tap(slot);
        return slot;
    }

    /** The editor ignores a layout change within 500 ms of the last; then waits for the new one. */
    void change(Runnable step) throws InterruptedException {
        final ImageLayer before = canvas().getLayer();
        Thread.sleep(500);
        step.run();
        waitFor(new Until() {
            public boolean done() {
                return canvas().getLayer() != before;
            }
        });
        idle(300);
    }

    /** The ToolPanel's tab (gallery, frame, mask, sticker) and its cells. */
    List<View> tab(int button) {
        press("Photos");
        tap(cells().get(button));
        List<View> found = cells();
        return found.subList(4, found.size());
    }

    List<BackgroundItem> items() {
        return all(canvas(), BackgroundItem.class);
    }

    View decor() {
        return activity.getWindow().getDecorView();
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The first button under root with the word. */
    static Button button(View root, String word) {
        for (Button b : all(root, Button.class)) {
            if (b.getText().toString().equals(word)) {
                return b;
            }
        }
        throw new AssertionError("no button " + word);
    }

    /** Presses the button with the word: the toolbar's, the side menu's, or the canvas's. */
    void press(String word) {
        tap(button(decor(), word));
    }

    /** The taps of the panel shown last, which lies on top of the editor area. */
    List<View> cells() {
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.mainDemo);
        List<View> found = new ArrayList<View>();
        for (View v : all(main.getChildAt(main.getChildCount() - 1), View.class)) {
            if (v.hasOnClickListeners() && v.isShown()) {
                found.add(v);
            }
        }
        return found;
    }

    /** The middle of the view in the window, once it is scrolled into sight. */
    static int[] center(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle(10);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new int[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /** Presses the middle of the view and lifts the finger there, through the window. */
    void tap(View v) {
        int[] c = center(v);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        idle(10);
    }

    /**
     * Presses the cell and drags it up, then to where the item would land 8 px inside the top
     * right corner of target (the editors lift it above the finger); returns where the finger is.
     */
    int[] dragOver(View cell, View target) {
        int[] from = center(cell);
        int[] to = center(target);
        to[0] += target.getWidth() / 2 - 8;
        to[1] += (int) (45 * activity.getResources().getDisplayMetrics().density) - target.getHeight() / 2 + 8;
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(MotionEvent.ACTION_MOVE, from[0], from[1] - 60);
        touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
        return to;
    }

    void drag(View cell, View target) {
        int[] at = dragOver(cell, target);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        idle(10);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        decor().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static Bitmap drawn(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour of the middle of the slot in the image. */
    int middleOf(Bitmap image, View slot) {
        return image.getPixel(slot.getLeft() + slot.getWidth() / 2, slot.getTop() + slot.getHeight() / 2);
    }

    static void assertColor(int expected, int actual) {
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) + Math.abs(Color.alpha(expected) - Color.alpha(actual));
        assertTrue(String.format("#%08x, not #%08x", actual, expected), off < 24);
    }

    /** Lets background work (file loads, the share task) finish until the condition holds. */
    interface Until {
        boolean done();
    }

    static void waitFor(Until until) throws InterruptedException {
        for (int i = 0; i < 100 && !until.done(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(until.done());
    }

    /** How many pixels of the image are near the colour. */
    static int count(Bitmap image, int color) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int p = image.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 30 && Color.alpha(p) == 255) {
                    n++;
                }
            }
        }
        return n;
    }
}
