/*
 * Tests the panels that pick a collage layout, a layout record or a saved template, all through
 * PanelTestCase, which records each listener call and its value. Layout stepping is checked by
 * working out the expected entry from the index where stepping starts and wrapping with modulo, so
 * the checks hold for any length of CollageLayoutView.LAYOUTS. The record test builds a FrameList
 * from JSON whose baseUrl points at the cache folder, so a record without a picture can load one
 * from a local file. The template test shows that picks made in one panel are seen by HistoryPanel
 * and FavoritePanel built afterwards.
 */
package com.obronor.lib.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.obronor.canvas.CollageLayoutView;
import com.obronor.canvas.LayerItem;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.lib.model.FrameList;
import com.obronor.lib.model.ImageLayer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class LayoutPanelsTest extends PanelTestCase {

    /**
     * One preview per entry of CollageLayoutView.LAYOUTS. Stepping starts from the canvas's
     * layout and goes round the ends.
     */
    @Test
    public void layoutToolsSendLayoutNumbersAndStepRound() {
        int[] order = CollageLayoutView.LAYOUTS;
        CollageLayoutView collage = new CollageLayoutView(activity, 0, 0, 0, 300, 300);
        RelativeLayout host = strip(50);
        LayoutToolsPanel panel = new LayoutToolsPanel(activity, collage.getContainer(), host, this);
        // Index of the canvas's current layout in LAYOUTS; the loop keeps the last match.
        int start = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == collage.getLayout()) {
                start = i;
            }
        }
        for (int k = 1; k <= order.length; k++) {
            panel.nextLayout();
            // Forward step k from start lands on (start + k) mod length: with 5 layouts and start
            // 3, k = 2 gives index 0, and k = length comes back to start.
            assertEquals(order[(start + k) % order.length], last());
        }
        // One tap target per layout, in LAYOUTS order.
        List<View> cells = taps(host);
        assertEquals(order.length, cells.size());
        for (int i = 0; i < order.length; i++) {
            cells.get(i).performClick();
            // After these taps the last one sent is the final entry, index length - 1, where the
            // backward steps begin.
            assertEquals(order[i], last());
        }
        for (int k = 1; k <= order.length; k++) {
            panel.prevLayout();
            // Backward step k from length - 1 is (2 * length - 1 - k) mod length, the extra length
            // keeping it positive: with 5 layouts, k = 1 gives 3 and k = 5 gives 4, back at the
            // start.
            assertEquals(order[(2 * order.length - 1 - k) % order.length], last());
        }
    }

    @Test
    public void layoutPanelSendsRecordsLoadingTheirPicturesAndStepsRound() throws Exception {
        File dir = activity.getCacheDir();
        Bitmap picture = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(dir, "c.png"));
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // baseUrl is a file URL to the cache folder; only c.png is written there, while records a
        // and b get the picture set directly below.
        final FrameList group = new Gson().fromJson(
                "{baseUrl:'file://" + dir + "/', frames:[{id:1,image:'a.png',width:30,height:40,slots:[]},"
                + "{id:2,image:'b.png',width:30,height:40,slots:[]},{id:3,image:'c.png',width:30,height:40,slots:[]}]}",
                FrameList.class);
        for (ImageLayer frame : group.frames) {
            // Each record is linked to its list, which gives nextLayout and prevLayout something
            // to step through.
            frame.setGroup(group);
        }
        group.frames.get(0).setBitmap(picture);
        group.frames.get(1).setBitmap(picture);
        RelativeLayout host = strip(50);
        LayoutPanel panel = new LayoutPanel(activity, canvasOf(group.frames.get(1)), host, this);

        tap(host, 0);
        assertSame(group.frames.get(0), last());

        // The last record has no picture yet: a tap loads it first.
        tap(host, 2);
        // The picture loads off the main thread; this waits up to about five seconds, idling the
        // looper, for the second call.
        for (int i = 0; i < 100 && calls.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(group.frames.get(2), last());
        assertNotNull(group.frames.get(2).getBitmap());

        // Stepping goes from the last record sent, the third: next wraps to the first and prev
        // wraps back to the third.
        panel.nextLayout();
        assertSame(group.frames.get(0), last());
        panel.prevLayout();
        assertSame(group.frames.get(2), last());

        // A record shown outside a list has nothing to step through.
        ImageLayer alone = new Gson().fromJson("{id:9,image:'a.png',slots:[]}", ImageLayer.class);
        new LayoutPanel(activity, canvasOf(alone), strip(50), this).nextLayout();
        // Four calls: two taps and two steps, with nothing added by the lone record's nextLayout.
        assertEquals(4, calls.size());
    }

    private LayoutCanvas canvasOf(ImageLayer layer) {
        return new LayoutCanvas(activity, layer, 0, 0, 30, 40, 1);
    }

    @Test
    public void templatePicksAreRememberedForHistoryAndFavorites() {
        RelativeLayout host = strip(400);
        LayoutPanel2 all = new LayoutPanel2(activity, host, this);
        all.show();
        // One tap target per entry of TemplatePanel.TEMPLATES.
        assertEquals(TemplatePanel.TEMPLATES.length, taps(host).size());
        tap(host, 1);
        tap(host, 1);
        tap(host, 3);
        // Index 1 is picked twice and index 3 once; the template at index 3 has id 4.
        assertEquals(4, ((LayerItem) last()).id);

        host = strip(400);
        new HistoryPanel(activity, host, this).show();
        // Two entries, one per template picked, so repeating index 1 adds none; the first entry is
        // id 4, the latest pick.
        assertEquals(2, taps(host).size());
        tap(host, 0);
        assertEquals(4, ((LayerItem) last()).id);

        // id 4 now has two picks, like id 2, which stays first by having reached them sooner.
        host = strip(400);
        new FavoritePanel(activity, host, this).show();
        assertEquals(2, taps(host).size());
        tap(host, 0);
        assertEquals(2, ((LayerItem) last()).id);
    }
}
