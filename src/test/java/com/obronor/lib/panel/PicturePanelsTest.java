/*
 * Tests the filter, effect, background and border panels by tapping their cells and reading the
 * recorded callbacks. Image work is checked on a 4 by 4 bitmap of one known colour. Each filter
 * and the blend must change the middle pixel of their result while the source pixel stays as it
 * was, which shows they return new bitmaps instead of drawing into their input. The border test
 * also checks the values kept in the configs preferences and that a second BorderToolsPanel starts
 * from them.
 */
package com.obronor.lib.panel;

import static com.obronor.main.EditorTestCase.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obronor.canvas.CollageLayoutView;
import com.obronor.lib.model.CanvasItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class PicturePanelsTest extends PanelTestCase {

    @Test
    public void filterTapsSendIdsOrOverlaysAndFiltersMakeNewBitmaps() {
        RelativeLayout host = strip(120);
        FilterPanel panel = new FilterPanel(activity, host, this);
        int cells = taps(host).size();
        tap(host, 0);
        // The first cell sends filter id 0; the last cell instead sends an overlay Bitmap, kept
        // for the blend below.
        assertEquals(0, last());
        tap(host, cells - 1);
        Bitmap overlay = (Bitmap) last();

        Bitmap base = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        base.eraseColor(Color.rgb(200, 100, 50));
        // Every id in FILTERS is tried, so any filter that leaves this colour unchanged fails
        // here.
        for (int id = 0; id < FilterPanel.FILTERS.length; id++) {
            Bitmap result = panel.applyFilter(id, base);
            assertNotEquals(base.getPixel(1, 1), result.getPixel(1, 1));
            assertEquals(Color.rgb(200, 100, 50), base.getPixel(1, 1));
        }
        Bitmap blended = panel.blend(base, overlay);
        assertNotEquals(base.getPixel(1, 1), blended.getPixel(1, 1));
        assertEquals(Color.rgb(200, 100, 50), base.getPixel(1, 1));
        // A null picture gives null from both methods instead of an exception.
        assertNull(panel.blend(null, overlay));
        assertNull(panel.applyFilter(0, null));
    }

    @Test
    public void effectTapsSendThePictureAndNoneClearsIt() {
        RelativeLayout host = strip(50);
        new EffectPanel(activity, host, this);
        tap(host, 1);
        assertEquals("onItemChanged", lastCall());
        assertNotNull(data);
        // The bitmap passed as data is the very object held in the item's bitmap field.
        assertSame(((CanvasItem) last()).bitmap, data);

        tap(host, 0);
        // The first cell means none: both the item and data come back null.
        assertNull(last());
        assertNull(data);
    }

    @Test
    public void backgroundTapPreviewsAndSecondTapPicks() {
        RelativeLayout host = strip(400);
        new BackgroundPanel(activity, host, this);
        tap(host, 1);
        assertEquals("onItemChanged", lastCall());
        CanvasItem item = (CanvasItem) last();
        assertSame(item.bitmap, data);

        // A second tap on the same cell turns the preview into a pick: onItemSelected with the
        // same item, which now has an overlay.
        tap(host, 1);
        assertEquals("onItemSelected", lastCall());
        assertSame(item, last());
        assertNotNull(item.overlay);
    }

    @Test
    public void borderToolsKeepTheirValuesAndOpenPatternsAndTints() {
        CollageLayoutView collage = new CollageLayoutView(activity, 0, 0, 0, 300, 360);
        // Index 0 puts the collage beneath the panel strips; its 300 by 360 size is what the panel
        // stores as LAYOUTWIDTH and LAYOUTHEIGHT.
        main.addView(collage, 0, new RelativeLayout.LayoutParams(300, 360));
        RelativeLayout popup = strip(200);
        BorderToolsPanel panel = new BorderToolsPanel(activity, popup, this);
        List<SeekBar> sliders = all(popup, SeekBar.class);
        float dp = activity.getResources().getDisplayMetrics().density;
        // With nothing stored yet, the sliders start at 15 dp and 5 dp turned into pixels and
        // truncated.
        assertEquals((int) (15 * dp), sliders.get(0).getProgress());
        assertEquals((int) (5 * dp), sliders.get(1).getProgress());

        sliders.get(0).setProgress(40);
        sliders.get(1).setProgress(7);
        // The tap at index 2 sends red as the layout colour, and the one at COLORS.length + 2
        // sends ratio preset 3.
        tap(popup, 2);
        tap(popup, AssetStrip.COLORS.length + 2);
        assertEquals(Arrays.asList("onCornerChanged", "onBorderWidth", "onLayoutColorChanged",
                                   "onRatioChanged"), calls);
        assertEquals(Arrays.<Object>asList(40, 7, Color.RED, 3), values);
        // Mode 0 is the private mode; the panel stores each value under these keys.
        SharedPreferences prefs = activity.getSharedPreferences("configs", 0);
        assertEquals(40, prefs.getInt("LAYOUTCONNER", 0));
        assertEquals(7, prefs.getInt("LAYOUTBWIDTH", 0));
        assertEquals(Color.RED, prefs.getInt("LAYOUTCOLOR", 0));
        assertEquals(300, prefs.getInt("LAYOUTWIDTH", 0));
        assertEquals(360, prefs.getInt("LAYOUTHEIGHT", 0));

        // A second panel reads the stored values back into its sliders.
        sliders = all(new BorderToolsPanel(activity, strip(200), this).root, SeekBar.class);
        assertEquals(40, sliders.get(0).getProgress());
        assertEquals(7, sliders.get(1).getProgress());

        // Pattern and Color, the last two buttons, hand the panel to the editor, which opens
        // BackgroundTools and BorderColorPanel with it as owner.
        int buttons = taps(popup).size();
        tap(popup, buttons - 2);
        assertEquals("onPatternClick", lastCall());
        assertSame(panel, last());
        tap(popup, buttons - 1);
        assertEquals("onColorClick", lastCall());

        RelativeLayout tools = strip(50);
        // BackgroundTools and BorderColorPanel take the border panel as their owner, not an
        // activity.
        new BackgroundTools(panel, tools, this);
        tap(tools, 1);
        // Cell 1 sends an item with a bitmap, and cell 0 sends null.
        assertNotNull(((CanvasItem) last()).bitmap);
        tap(tools, 0);
        assertNull(last());

        tools = strip(50);
        new BorderColorPanel(panel, tools, this);
        tap(tools, 1);
        assertEquals("onItemSelected", lastCall());
        assertNotNull(((CanvasItem) last()).overlay);
    }
}
