/*
 * Exercises the collage, drawing and layout canvases inside a bare Activity. show makes an editor
 * view the content, inserts the canvas at index 0 of it, wires both listeners into the shared
 * actions list and runs layout, so each test starts from a measured canvas. Touches and drops then
 * change the canvas, layout lets the posted layout pass run, and drawn renders the result to a
 * bitmap whose pixels the tests check. setUp clears the static CurrentSelection.selected before
 * each test so a selection from one test does not carry into the next.
 */
package com.obronor.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.obronor.lib.model.CanvasItem;
import com.obronor.lib.model.ImageLayer;
import com.obronor.listener.ActionListener;
import com.obronor.listener.CanvasListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The canvases as the editors build them: added at index 0 of their editor view. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest {
    private Activity activity;
    /**
     * Both listeners append here in the order they fire: action names from the item buttons, and
     * the word canvas when the canvas itself is touched.
     */
    private final List<String> actions = new ArrayList<String>();

    @Before
    public void setUp() {
        CurrentSelection.selected = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private <T extends ItemCanvas> T show(ViewGroup editor, T canvas) {
        activity.setContentView(editor);
        // The canvas goes in only after the editor is the content view, so it is attached and
        // measured in the next layout pass.
        editor.addView(canvas, 0);
        canvas.setActionListener(new ActionListener() {
            @Override
            public void onAction(String action) {
                actions.add(action);
            }
        });
        canvas.setCanvasListener(new CanvasListener() {
            @Override
            public void onCanvasTouched() {
                actions.add("canvas");
            }
        });
        layout();
        return canvas;
    }

    private static void layout() {
        // Advances the main looper by 100 ms, running any layout or posted work that has come due.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A collage of layout 2 (two rows) in a RelativeLayout editor, 300 px square at top 40. */
    private CollageLayoutView twoRows(int border) {
        CollageLayoutView collage = show(new RelativeLayout(activity), new CollageLayoutView(activity, 2, 0, 40, 300, 300));
        // With border 20 each row is (300 - 3 × 20) / 2 = 120 px tall, giving rows 20..140 and
        // 160..280.
        collage.setBorderLayout(border, 300, 300);
        layout();
        return collage;
    }

    private static <T> List<T> children(ViewGroup parent, Class<T> kind) {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (kind.isInstance(parent.getChildAt(i))) {
                found.add(kind.cast(parent.getChildAt(i)));
            }
        }
        return found;
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The canvas as the editors save it, through the drawing cache. */
    private static Bitmap drawn(View canvas) {
        canvas.setDrawingCacheEnabled(true);
        canvas.buildDrawingCache();
        // The copy is taken before the cache is destroyed, so the returned bitmap stays usable
        // afterwards.
        Bitmap bitmap = canvas.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        canvas.destroyDrawingCache();
        return bitmap;
    }

    private static void touch(View view, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, x, y, MotionEvent.ACTION_DOWN);
        touch(view, x, y, MotionEvent.ACTION_UP);
    }

    @Test
    public void eachLayoutTheCollageEditorsPickHasOneCellPerPhoto() {
        int[] byPhotoCount = {0, 2, 6, 54, 66, 70, 74, 75};
        CollageLayoutView collage = new CollageLayoutView(activity, 5, 0, 40, 300, 300);
        for (int i = 0; i < byPhotoCount.length; i++) {
            // Each collage is built from the one before, so the 300 px width and top margin 40
            // must carry through the whole chain; entry i must give i + 1 photo cells.
            collage = new CollageLayoutView(collage, byPhotoCount[i]);
            assertEquals(i + 1, children(collage, PhotoItem.class).size());
            assertEquals(300, collage.getLayoutParams().width);
            assertEquals(40, ((ViewGroup.MarginLayoutParams) collage.getLayoutParams()).topMargin);
        }
    }

    @Test
    public void aPictureDroppedOnACellFillsThatCellOnly() {
        CollageLayoutView collage = twoRows(20);
        List<PhotoItem> cells = children(collage, PhotoItem.class);
        Bitmap photo = solid(Color.BLUE);
        // y 200 falls in the lower row (160..280), so only the second cell takes the bitmap.
        collage.dropBitmap(photo, 150, 200);
        assertNull(cells.get(0).getBitmap());
        assertSame(photo, cells.get(1).getBitmap());
    }

    @Test
    public void aDropInTheBorderFillsNoCellButMakesAFreeItemThatTheNextDropHits() {
        CollageLayoutView collage = twoRows(20);
        // The rows are 20..140 and 160..280: 150 lies in the border between them.
        Bitmap photo = solid(Color.BLUE), next = solid(Color.RED);
        collage.dropBitmap(photo, 150, 150);
        for (PhotoItem cell : children(collage, PhotoItem.class)) {
            assertNull(cell.getBitmap());
        }
        List<BackgroundItem> free = children(collage, BackgroundItem.class);
        assertEquals(1, free.size());
        assertSame(photo, free.get(0).getBitmap());
        // Lets the free item be laid out before the second drop at the same point is tested
        // against it.
        layout();
        collage.dropBitmap(next, 150, 150);
        assertEquals(1, children(collage, BackgroundItem.class).size());
        // The second drop swaps the bitmap of the existing free item instead of adding another.
        assertSame(next, free.get(0).getBitmap());
    }

    @Test
    public void aDragOutlinesTheCellItWouldLandOnUntilTheDrop() {
        CollageLayoutView collage = twoRows(20);
        // The drag gets the finger's y in the editor, the collage's top (40) still in it: the
        // upper row (20..140) is the one under the finger.
        collage.moveDrag(150, 170);
        // The pixel at y 141, just past the upper row's bottom at 140, shows the outline colour
        // during the drag.
        assertEquals(ItemView.EDGE.getColor(), drawn(collage).getPixel(150, 141));
        collage.dropFrameItem(new CanvasItem(2, solid(Color.GREEN), null), 150, 100);
        // After the drop the same pixel is back to white, the layout colour between the cells.
        assertEquals(Color.WHITE, drawn(collage).getPixel(150, 141));
    }

    @Test
    public void aTemplateGivesEmptyLayersAndAPreviewShowsUntilAFullBackgroundIsPicked() {
        LayerItem template = new LayerItem(1, new float[][]{{0, 0, 0.5f, 0.5f}});
        DrawingCanvas canvas = show(new FrameLayout(activity), new DrawingCanvas(template, activity, 0, 0, 300, 300));
        BackgroundItem layer = children(canvas, BackgroundItem.class).get(0);
        // The layer's rectangle is given as fractions of the canvas: 0.5 × 300 = 150 px wide.
        assertEquals(150, layer.getWidth());
        assertNull(layer.getBitmap());
        canvas.applyBackground(solid(Color.RED), -1);
        // Index -1 and index 3 are applied one after the other; the checks below show the index-3
        // image at (160, 160) while the index -1 image still shows at (250, 250).
        canvas.applyBackground(solid(Color.BLUE), 3);
        Bitmap image = drawn(canvas);
        assertEquals(Color.BLUE, image.getPixel(160, 160));
        assertEquals(Color.RED, image.getPixel(250, 250));
        // The template layer covers 0..150 and, with no picture, draws the empty colour over any
        // background.
        assertEquals(PictureItem.EMPTY, image.getPixel(50, 50));
        canvas.applyBackground(solid(Color.GREEN), -1);
        // A new index -1 background replaces the index-3 image at (160, 160).
        assertEquals(Color.GREEN, drawn(canvas).getPixel(160, 160));
    }

    @Test
    public void aFrameOrCoverHasAPhotoCellAtEachSlotOfItsRecord() {
        // Slots read as x, y, width, height in the 400 × 600 image, scaled by 0.5 to the 200 × 300
        // canvas.
        ImageLayer layer = new Gson().fromJson("{\"id\":7,\"image\":\"covers/7.png\",\"width\":400,\"height\":600,"
                + "\"slots\":[[20,30,160,200],[220,300,150,250]]}", ImageLayer.class);
        LayoutCanvas canvas = show(new FrameLayout(activity), new LayoutCanvas(activity, layer, 10, 0, 200, 300, 0.5f));
        List<PhotoItem> cells = children(canvas, PhotoItem.class);
        assertEquals(2, cells.size());
        // First slot: 20 × 0.5 = 10 left, 30 × 0.5 = 15 top, 160 × 0.5 = 80 wide, 200 × 0.5 = 100
        // high; cell positions are relative to the canvas.
        assertEquals(10, cells.get(0).getLeft());
        assertEquals(15, cells.get(0).getTop());
        assertEquals(80, cells.get(0).getWidth());
        assertEquals(100, cells.get(0).getHeight());
        // Second slot: 220 × 0.5 = 110 left and 250 × 0.5 = 125 high.
        assertEquals(110, cells.get(1).getLeft());
        assertEquals(125, cells.get(1).getHeight());
        assertEquals(10, canvas.getLeft());
    }

    @Test
    public void aTouchedItemIsSelectedAndItsButtonsSendTheirActions() {
        CollageLayoutView collage = twoRows(20);
        List<PhotoItem> cells = children(collage, PhotoItem.class);
        // A tap at y 200 falls in the lower cell and selects it.
        tap(collage, 150, 200);
        assertSame(cells.get(1), CurrentSelection.selected);
        assertTrue(cells.get(1).isActive());
        layout();
        List<String> words = new ArrayList<String>();
        // The last child added to the collage holds the selected item's buttons; each is clicked
        // in turn, so the text list and the action list pair up by position.
        for (Button button : children((ViewGroup) collage.getChildAt(collage.getChildCount() - 1), Button.class)) {
            words.add(button.getText().toString());
            button.performClick();
        }
        assertEquals("[FILTER, CROP, CAMERA, GALLERY, FRAMES]", words.toString());
        assertEquals("[SHOWFILTER, EDITCROP, CAMERA, SHOWGALLERY, SHOWFRAMES]", actions.toString());

        // A tap in the upper row moves the selection there and deactivates the lower cell.
        tap(collage, 150, 50);
        assertFalse(cells.get(1).isActive());
        assertSame(cells.get(0), CurrentSelection.selected);
        // y 150 is in the 20 px border between rows: no cell is hit, the upper cell is deactivated
        // and the canvas listener fires.
        tap(collage, 150, 150);
        assertFalse(cells.get(0).isActive());
        assertTrue(actions.contains("canvas"));
    }

    @Test
    public void theFingerMovesAFreeItemButOnlyThePhotoInsideACell() {
        // Border 0 splits the 300 px into rows 0..150 and 150..300.
        CollageLayoutView collage = twoRows(0);
        PhotoItem cell = children(collage, PhotoItem.class).get(0);
        cell.setBitmap(solid(Color.BLUE));
        collage.addBitmap(solid(Color.RED), 75, 225);
        layout();
        BackgroundItem free = children(collage, BackgroundItem.class).get(0);
        int left = free.getLeft();
        // Pressing near where the free item was added and moving 20 px right drags the item
        // itself.
        touch(collage, 80, 230, MotionEvent.ACTION_DOWN);
        touch(collage, 100, 230, MotionEvent.ACTION_MOVE);
        layout();
        assertEquals(left + 20, free.getLeft());

        // Inside the upper cell the same gesture leaves the cell in place and moves only its
        // photo.
        touch(collage, 150, 75, MotionEvent.ACTION_DOWN);
        touch(collage, 250, 75, MotionEvent.ACTION_MOVE);
        layout();
        assertEquals(0, cell.getLeft());
        // The photo moved 100 px right: the layout colour shows in the cell's left part.
        assertEquals(Color.WHITE, drawn(collage).getPixel(50, 75));
        assertEquals(Color.BLUE, drawn(collage).getPixel(200, 75));
    }

    @Test
    public void aMaskCutsTheItemUnderItAndAFrameIsDrawnOverItsItem() {
        CollageLayoutView collage = twoRows(0);
        PhotoItem cell = children(collage, PhotoItem.class).get(1);
        cell.setBitmap(solid(Color.BLUE));
        // The mask keeps the left half of what it masks.
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // A fresh bitmap starts fully transparent, so only this left pixel is opaque.
        mask.setPixel(0, 0, Color.BLACK);
        collage.addMask(new CanvasItem(1, mask, null), 150, 225);
        Bitmap image = drawn(collage);
        // x 50 lies in the kept half and x 250 in the cut half, where white shows through.
        assertEquals(Color.BLUE, image.getPixel(50, 225));
        assertEquals(Color.WHITE, image.getPixel(250, 225));

        collage.dropFrameItem(new CanvasItem(2, solid(Color.GREEN), null), 150, 75);
        // The frame is drawn over its item out to the corner pixel (10, 10), and dropping it adds
        // no free item.
        assertEquals(Color.GREEN, drawn(collage).getPixel(10, 10));
        assertEquals(0, children(collage, BackgroundItem.class).size());
    }

    @Test
    public void theEffectCoversTheCanvasUntilItIsClearedWithNull() {
        CollageLayoutView collage = twoRows(0);
        collage.applyEffect(solid(Color.RED));
        assertEquals(Color.RED, drawn(collage).getPixel(150, 200));
        // Null removes the effect and the empty cell colour shows again.
        collage.applyEffect(null);
        assertEquals(PictureItem.EMPTY, drawn(collage).getPixel(150, 200));
    }

    @Test
    public void aRatioPresetResizesTheCollageAndItsCellsInAFrameLayoutEditor() {
        CollageLayoutView collage = show(new FrameLayout(activity), new CollageLayoutView(activity, 2, 0, 40, 300, 300));
        collage.setViewBounds(collage, 0, 10, 300, 420);
        collage.setSize(300, 420);
        layout();
        // In a FrameLayout editor the top of 10 from setViewBounds replaces the top margin of 40
        // given at construction.
        assertEquals(10, collage.getTop());
        assertEquals(420, collage.getHeight());
        // The lower cell's top follows the new height: 420 / 2 = 210.
        assertEquals(210, children(collage, PhotoItem.class).get(1).getTop());
    }
}
