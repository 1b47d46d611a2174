/*
 * Tests ToolPanel as an editor would set it up: 160 dp tall at the bottom of a FrameLayout that
 * fills a plain Activity. One Recorder is registered as every sticker, gallery, mask and frame
 * listener before showPanel. Each test sends raw touches through the decor view and then checks
 * the Recorder's log of calls and the panel's state. Two pictures are set up under DCIM/Camera and
 * Pictures before the activity is built.
 */
package com.obronor.menu;

import static com.mylib.gallery.PickerActivityTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mylib.gallery.GalleryListener;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.model.CanvasItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tool panel as the editors build it (at the bottom of a laid-out column, every listener set,
 * then shown), driven by touches sent through the window.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolPanelTest {

    private Activity  activity;
    private ToolPanel panel;
    /**
     * One Recorder serves every listener, so calls from different panels end up in one ordered
     * log.
     */
    private Recorder  recorder = new Recorder();

    @Before
    public void setUp() throws IOException {
        picture("DCIM/Camera/a.jpg");
        picture("Pictures/b.png");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout column = new FrameLayout(activity);
        activity.setContentView(column);
        // Idling lets layout run; before that the column measures 0, and the panel's top and width
        // would be wrong.
        shadowOf(Looper.getMainLooper()).idle();
        // 160 dp in pixels: at density 1 the panel is 160 px tall, and its top is the column
        // height minus 160.
        float height = 160 * activity.getResources().getDisplayMetrics().density;
        panel = new ToolPanel(column, 0, column.getHeight() - height, column.getWidth(), height);
        // Every listener is registered before showPanel, matching the order the editors use.
        panel.showStickerAsset(recorder);
        panel.showStickerImage(recorder);
        panel.showGalleryImage(recorder);
        panel.showMaskAsset(recorder);
        panel.showMaskImage(recorder);
        panel.showFrameAsset(recorder);
        panel.showFrameImage(recorder);
        panel.showPanel();
    }

    /** Records what the editors' listeners receive; a folder tap resets the icon as they do. */
    private class Recorder implements GalleryListener, ItemListener {
        /**
         * Calls are kept in the order received, so assertArrayEquals also checks their order.
         */
        List<String> calls = new ArrayList<String>();
        Object       item;
        Bitmap       preview;
        float        dropY;

        public void onImageSelected(String path) {
            calls.add("selected " + path);
        }

        public void onGalleryReset(String path) {
            calls.add("reset " + path);
            panel.resetGalleryIcon();
        }

        public void onDragStart(Bitmap preview) {
            calls.add("start");
            this.preview = preview;
        }

        public void onDragMove(Bitmap preview, MotionEvent event) {
            calls.add("move");
        }

        public void onDrop(Object dropped, MotionEvent event) {
            calls.add("drop");
            item = dropped;
            // The raw y is compared with the y that gesture returns, which is in window
            // coordinates, so the test expects no window offset.
            dropY = event.getRawY();
        }

        public void onItemSelected(Object picked) {
            calls.add("item");
            item = picked;
        }

        /**
         * Changes are not recorded; no test here checks them.
         */
        public void onItemChanged(Object changed, Object data) {
        }
    }

    /**
     * Presses the middle of a cell, moves the finger by dy (if not 0) and lifts it there; returns
     * the y where it was lifted.
     */
    private float gesture(View cell, float dy) {
        // Idling first lets pending layout finish, so getLocationInWindow and the cell size are
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        float x = at[0] + cell.getWidth() / 2f;
        float y = at[1] + cell.getHeight() / 2f;
        send(MotionEvent.ACTION_DOWN, x, y);
        // With a non-zero dy, two moves are sent, halfway and then all the way, which is why a
        // drag logs two move calls.
        if (dy != 0) {
            send(MotionEvent.ACTION_MOVE, x, y + dy / 2);
            send(MotionEvent.ACTION_MOVE, x, y + dy);
        }
        // With dy 0, down and up happen at the same point, so the gesture is a tap.
        send(MotionEvent.ACTION_UP, x, y + dy);
        shadowOf(Looper.getMainLooper()).idle();
        return y + dy;
    }

    private void send(int action, float x, float y) {
        // The down time and the event time are the same, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView()
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void galleryTapOpensFolderPicksPictureAndBackStepsUp() {
        GalleryPanel gallery = panel.galleryPanel;
        gesture(panel.galleryButton, 0);
        // After the gallery button is tapped, its background colour must differ from the frame
        // button's, so the gallery shows as the chosen one.
        assertNotEquals(((ColorDrawable) panel.frameButton.getBackground()).getColor(),
                        ((ColorDrawable) panel.galleryButton.getBackground()).getColor());
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // The top level of the gallery lists two entries, one for each folder that holds a
        // picture.
        assertEquals(2, gallery.strip.getChildCount());

        gesture(gallery.strip.getChildAt(1), 0);
        gesture(gallery.strip.getChildAt(0), 0);

        // Tapping the second entry opens Pictures and logs a reset; tapping the first cell inside
        // it picks b.png.
        assertArrayEquals(new String[] {"reset " + pictures,
                                        "selected " + new File(pictures, "b.png")},
                          recorder.calls.toArray());
        // Tapping the gallery button again returns to the top level, where there is nothing to go
        // back to.
        gesture(panel.galleryButton, 0);
        assertFalse(gallery.canGoBack());
        assertEquals(2, gallery.strip.getChildCount());
    }

    @Test
    public void stickerTapReachesTheItemListenerAndShowHidesTheGallery() {
        // The fourth button in the bar is expected to open the stickers.
        gesture(panel.buttonBar.getChildAt(3), 0);
        gesture(panel.stickerPanel.strip.getChildAt(0), 0);

        // The first sticker's item has id 1, and showing the stickers hides the gallery.
        assertEquals(1, ((CanvasItem) recorder.item).id);
        assertEquals(View.GONE, panel.galleryPanel.getVisibility());
    }

    @Test
    public void frameDragEndsInDropWithItsItem() {
        View cell = panel.framePanel.strip.getChildAt(1);

        // The finger moves 200 px upward from the cell's middle before lifting.
        float liftedY = gesture(cell, -200);

        assertArrayEquals(new String[] {"start", "move", "move", "drop"},
                          recorder.calls.toArray());
        CanvasItem frame = (CanvasItem) recorder.item;
        assertEquals(2, frame.id);
        // The drag preview must be the frame item's own bitmap.
        assertEquals(frame.bitmap, recorder.preview);
        assertEquals(Bitmap.class, frame.overlay.getClass());
        // The drop must report the y where the finger was lifted, exactly.
        assertEquals(liftedY, recorder.dropY, 0);
    }
}
