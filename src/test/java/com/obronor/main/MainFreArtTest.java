/*
 * Runs every test once per editor, MainFreArt11Activity and MainFreArtActivity, through a
 * parameterized Robolectric runner that hands each class to the base-class constructor. A test
 * first calls open(), which stores the started editor in activity for the rest of the test. It
 * then drives the screen with helpers inherited from EditorScreenTestCase. Its checks read the
 * static PanelHolder.openPanel and CurrentSelection.selected, the canvas layers returned by
 * items(), and pixel colours of rendered views. Only
 * textTappedBeforeTheTemplatesOpenWritesOnTheCanvas skips open(), so that its first press lands
 * before the template list has opened.
 */
package com.obronor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.DrawingCanvas;
import com.obronor.canvas.TextItem;
import com.obronor.lib.panel.LayoutPanel2;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.menu.ToolPanel;
import com.obronor.photogrid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The free-art editors, each started as the menu's master collage starts it: a plain intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainFreArtTest extends EditorScreenTestCase {

    /**
     * The name pattern {0} labels each run with its editor class, so a failure report shows which
     * editor failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> editors() {
        // Each row is one constructor argument list, so the two rows make every test run twice.
        return Arrays.asList(new Object[][] {{MainFreArt11Activity.class}, {MainFreArtActivity.class}});
    }

    /**
     * The runner calls this once per row of editors(); open() later reads the class back through
     * the editor field.
     */
    public MainFreArtTest(Class<? extends Activity> editor) {
        super(editor);
    }

    /** Starts the editor and lets the template list open; with a template index, picks it. */
    private void open(int template) {
        // A negative template index leaves the template list open and unpicked, which open(-1)
        // callers rely on.
        activity = start(editor, new Intent(RuntimeEnvironment.getApplication(), editor));
        if (template >= 0) {
            tap(cells().get(template));
        }
    }

    /**
     * The check for exactly one DrawingCanvas makes a test fail if a second canvas appears,
     * instead of quietly testing the first one found.
     */
    private DrawingCanvas drawing() {
        List<DrawingCanvas> found = all(decor(), DrawingCanvas.class);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void theTemplatesOpenByThemselvesAndAPickBuildsTheCanvas() throws Exception {
        // The template panel is expected to be open as soon as the editor starts, without any
        // press.
        open(-1);
        assertTrue(PanelHolder.openPanel instanceof LayoutPanel2);
        assertTrue(PanelHolder.openPanel.isShowing());
        View area = activity.findViewById(R.id.mainDemo);
        // The canvas is expected to take exactly the size of the mainDemo area.
        assertEquals(area.getWidth(), drawing().getWidth());
        assertEquals(area.getHeight(), drawing().getHeight());
        assertEquals(0, items().size());
        assertEquals(6, cells().size());
        // The fourth template is the one expected to build four layers.
        tap(cells().get(3));
        assertFalse(PanelHolder.openPanel.isShowing());
        assertEquals(4, items().size());
        Bitmap shown = drawn(drawing());
        for (BackgroundItem layer : items()) {
            // A layer with no picture yet is expected to draw light grey in its middle.
            assertColor(Color.LTGRAY, middleOf(shown, layer));
        }
        // The fourth layer's top-left corner should sit at the canvas centre within 1 px: a 480 by
        // 800 canvas puts it at (240, 400).
        assertEquals(drawing().getWidth() / 2, items().get(3).getLeft(), 1);
        assertEquals(drawing().getHeight() / 2, items().get(3).getTop(), 1);
    }

    @Test
    public void aNewTemplateTakesTheNextPictureNotTheOldCanvasLayer() throws Exception {
        // The blue picture is set up before the editor starts, so the gallery can list it.
        picture("blue.jpg", Color.BLUE);
        open(3);
        BackgroundItem old = items().get(0);
        // The old canvas's first layer is selected before the layout changes, so the pick further
        // down could land on it.
        tap(old);
        assertSame(old, CurrentSelection.selected);
        press("Layout");
        assertTrue(PanelHolder.openPanel.isShowing());
        tap(cells().get(1));
        // The second template is expected to build two layers.
        assertEquals(2, items().size());
        // the layer of the old canvas, selected before, is no longer filled by a gallery pick
        tap(tab(0).get(0));
        tap(cells().get(4));
        // The old layer keeps no bitmap; the pick makes a third layer on the new canvas instead.
        assertNull(old.getBitmap());
        assertEquals(3, items().size());
        assertColor(Color.BLUE, middleOf(drawn(drawing()), items().get(2)));
    }

    @Test
    public void recentAndFavoriteReopenPickedTemplatesAndNewStartsBlank() throws Exception {
        open(3);
        // Template 3 ends up picked three times in all and template 1 once, so Recent should list
        // two distinct templates, not four entries.
        for (int template : new int[] {3, 3, 1}) {
            press("Layout");
            tap(cells().get(template));
        }
        press("Recent");
        assertEquals(2, cells().size());
        // Recent's first cell rebuilds the two-layer template 1, the last one picked.
        tap(cells().get(0));
        assertEquals(2, items().size());
        press("Favorite");
        assertEquals(2, cells().size());
        // Favorite's first cell rebuilds the four-layer template 3.
        tap(cells().get(0));
        assertEquals(4, items().size());
        press("New");
        assertEquals(0, items().size());
        // After New, a corner pixel is white, meaning no background is left.
        assertColor(Color.WHITE, drawn(drawing()).getPixel(2, 2));
    }

    @Test
    public void aBackgroundIsPreviewedThenFillsTheCanvas() throws Exception {
        open(-1);
        press("Background");
        List<View> backgrounds = cells();
        tap(backgrounds.get(2));
        Bitmap shown = drawn(drawing());
        int grass = Color.rgb(60, 160, 60);
        // After the first tap, the corner is still white while the middle shows grass: the
        // background is only previewed, and the panel stays open.
        assertColor(Color.WHITE, shown.getPixel(2, 2));
        assertColor(grass, middleOf(shown, drawing()));
        assertTrue(PanelHolder.openPanel.isShowing());
        // A second tap on the same background fills the whole canvas and closes the panel.
        tap(backgrounds.get(2));
        assertColor(grass, drawn(drawing()).getPixel(2, 2));
        assertFalse(PanelHolder.openPanel.isShowing());
    }

    @Test
    public void galleryPicturesBecomeLayersByTapAndByDrag() throws Exception {
        picture("blue.jpg", Color.BLUE);
        open(-1);
        tap(tab(0).get(0));
        tap(cells().get(4));
        BackgroundItem tapped = items().get(0);
        assertColor(Color.BLUE, middleOf(drawn(drawing()), tapped));
        // A tapped picture is centred horizontally on the canvas, within 1 px.
        assertEquals(drawing().getWidth() / 2, center(tapped)[0], 1);
        drag(cells().get(4), drawing());
        BackgroundItem dropped = items().get(1);
        // The dropped layer's centre is expected 8 px in from the right edge and 8 px down from
        // the top, within 2 px; on a 480-wide canvas that is x 472.
        assertEquals(drawing().getWidth() - 8, center(dropped)[0], 2);
        assertEquals(8, center(dropped)[1], 2);
        assertColor(Color.BLUE, middleOf(drawn(drawing()), dropped));
        // The floating drag image must be hidden once the drop is done.
        assertEquals(View.GONE, activity.findViewById(R.id.imgDrag).getVisibility());
    }

    @Test
    public void aGalleryPictureFillsTheSelectedLayer() throws Exception {
        picture("blue.jpg", Color.BLUE);
        open(1);
        BackgroundItem layer = items().get(0);
        tap(layer);
        int layers = items().size();
        tap(tab(0).get(0));
        tap(cells().get(4));
        // Filling the selected layer must not add a layer, so the count stays as it was before the
        // pick.
        assertEquals(layers, items().size());
        assertColor(Color.BLUE, middleOf(drawn(layer), layer));
    }

    @Test
    public void stickersBecomeLayersByTapAndByDrag() throws Exception {
        open(-1);
        tap(tab(3).get(0));
        BackgroundItem tapped = items().get(0);
        assertEquals(drawing().getWidth() / 2, center(tapped)[0], 1);
        // A tapped sticker is centred horizontally but sits 65 px above the vertical centre: on an
        // 800-high canvas its centre y is 335.
        assertEquals(drawing().getHeight() / 2 - 65, center(tapped)[1], 1);
        assertColor(Color.rgb(230, 70, 70), middleOf(drawn(drawing()), tapped));
        drag(tab(3).get(2), drawing());
        BackgroundItem dropped = items().get(1);
        assertEquals(drawing().getWidth() - 8, center(dropped)[0], 2);
        // The third sticker is expected to draw blue in its middle, while the first draws red.
        assertColor(Color.rgb(70, 120, 230), middleOf(drawn(drawing()), dropped));
    }

    @Test
    public void masksGoOnTheSelectedLayerOrANewOneByTapAndOnTheLayerUnderADrop() throws Exception {
        open(1);
        tap(items().get(0));
        assertSame(items().get(0), CurrentSelection.selected);
        tap(selectedTab(2).get(0));
        // inside the edge of the selected item
        assertEquals(0, Color.alpha(drawn(items().get(0)).getPixel(6, 6)));
        assertColor(Color.LTGRAY, middleOf(drawn(items().get(0)), items().get(0)));
        tap(items().get(0));
        // The second mask is dragged onto layer 1, and only that layer's corner must turn
        // transparent.
        drag(tab(2).get(1), items().get(1));
        assertEquals(0, Color.alpha(drawn(items().get(1)).getPixel(1, 1)));
        press("New");
        tap(tab(2).get(0));
        BackgroundItem masked = items().get(0);
        // With no layer left after New, a mask tap makes a new layer, centred horizontally.
        assertEquals(drawing().getWidth() / 2, center(masked)[0], 1);
        // inside the outline of the selected item
        assertEquals(0, Color.alpha(drawn(masked).getPixel(6, 6)));
    }

    @Test
    public void framesGoOnTheSelectedLayerByTapAndOnTheLayerUnderADrop() throws Exception {
        open(1);
        tap(items().get(0));
        tap(selectedTab(1).get(0));
        int frame = Color.rgb(240, 150, 60);
        // The frame paints the pixel 6 px inside the layer's corner orange.
        assertColor(frame, drawn(items().get(0)).getPixel(6, 6));
        BackgroundItem right = items().get(1);
        // dragOver keeps the finger down and returns where it is, so the outline can be checked
        // before the ACTION_UP ends the drag at that same point.
        int[] at = dragOver(tab(1).get(0), right);
        // the layer it would land on is outlined
        assertColor(Color.rgb(255, 140, 0), drawn(drawing()).getPixel(right.getLeft() + 1, right.getTop() + 30));
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        assertColor(frame, drawn(right).getPixel(1, 1));
    }

    /** A picture of one colour in the template's layer, and the layer selected. */
    private BackgroundItem layer(int i, int color) {
        // The layer gets a solid bitmap so later checks can tell its colour from the grey of an
        // empty layer.
        BackgroundItem layer = items().get(i);
        layer.setBitmap(solid(color));
        // The tap selects the layer, which filter, effect and save tests need before their first
        // press.
        tap(layer);
        return layer;
    }

    @Test
    public void aSelectedLayerIsFilteredAndOpensTheGalleryAndFrames() throws Exception {
        open(1);
        BackgroundItem layer = layer(0, Color.rgb(0, 200, 255));
        filter(layer, drawing());
        galleryAndFramesOpen();
    }

    @Test
    public void theTextToolsWriteANewTextAndSetItsFontColourAndShadow() throws Exception {
        open(-1);
        press("Text");
        // The first EditText inside the mViewTools50 panel is the field that typing goes through.
        EditText field = all(activity.findViewById(R.id.mViewTools50), EditText.class).get(0);
        assertTrue(field.isShown());
        // with no text selected, a colour makes a new text in that colour
        press("Color");
        TextItem text = all(drawing(), TextItem.class).get(0);
        assertEquals("FreArt", text.getText());
        assertSame(text, CurrentSelection.selected);
        assertEquals("FreArt", field.getText().toString());
        field.setText("Hello");
        assertEquals("Hello", text.getText());
        // Typing into the field must change the existing text, not add a second one.
        assertEquals(1, all(drawing(), TextItem.class).size());
        Bitmap before = drawn(text);
        press("Font");
        // Comparing against a copy drawn before the Font press shows that the font changed the
        // pixels.
        assertFalse(before.sameAs(drawn(text)));
        press("Color");
        assertTrue(count(drawn(text), Color.RED) > 0);
        // The green outline is only checked after the fourth Shadow press.
        for (int i = 0; i < 4; i++) {
            press("Shadow");
        }
        int outline = count(drawn(text), Color.GREEN);
        assertTrue(outline > 0);
        press("Size");
        // A larger size must give more green outline pixels than before: the outline grows with
        // the text.
        assertTrue(count(drawn(text), Color.GREEN) > outline);
    }

    @Test
    public void aSelectedTextIsRetypedRestyledAndOutlined() throws Exception {
        open(1);
        TextItem text = write("Hello");
        rewrite(text, "Bye");
        restyle(text);
    }

    @Test
    public void theTextButtonShowsTheSelectedTextWhichTypingEdits() throws Exception {
        open(-1);
        TextItem text = write("Hello");
        press("Text");
        assertEquals("Hello", textField().getText().toString());
        textField().setText("Bye");
        assertEquals("Bye", text.getText());
        assertEquals(1, all(drawing(), TextItem.class).size());
    }

    @Test
    public void afterATouchOnTheEmptyCanvasTextWritesASecondText() throws Exception {
        open(-1);
        TextItem first = write("Hello");
        int[] middle = center(drawing());
        // The touch lands 10 px in from the right edge at a quarter of the height, on empty
        // canvas: centre (240, 400) gives (470, 200).
        touch(MotionEvent.ACTION_DOWN, middle[0] * 2 - 10, middle[1] / 2);
        touch(MotionEvent.ACTION_UP, middle[0] * 2 - 10, middle[1] / 2);
        assertFalse(first.isActive());
        press("Text");
        textField().setText("World");
        List<TextItem> texts = all(drawing(), TextItem.class);
        // Text is expected to make a new item because the first one is no longer active.
        assertEquals(2, texts.size());
        assertEquals("Hello", first.getText());
        assertEquals("World", texts.get(1).getText());
    }

    @Test
    public void anEffectLiesOverTheDrawingInTheWindowAndNoneTakesItOff() throws Exception {
        open(1);
        BackgroundItem layer = layer(0, Color.RED);
        press("Effect");
        List<View> effects = cells();
        tap(effects.get(1));
        // the warm overlay is orange at 90 of 255, and the window shows it where the layer is
        int warm = Color.rgb(255, 140 * 90 / 255, 0);
        assertColor(warm, middleOf(drawn(drawing()), layer));
        int[] at = center(layer);
        // The same colour must show in the whole window's rendering at the layer's centre, not
        // only on the canvas.
        assertColor(warm, drawn(decor()).getPixel(at[0], at[1]));
        // The first effect cell removes the overlay, and the layer shows plain red again.
        tap(effects.get(0));
        assertColor(Color.RED, middleOf(drawn(drawing()), layer));
    }

    @Test
    public void saveWritesTheDrawingAsAJpegIntoTheGallery() throws Exception {
        open(1);
        layer(0, Color.RED);
        Bitmap image = saved();
        // The saved image keeps the red layer, and the empty second layer stays grey.
        assertColor(Color.RED, middleOf(image, items().get(0)));
        assertColor(Color.LTGRAY, middleOf(image, items().get(1)));
    }

    @Test
    public void shareEmailAndFacebookSendTheSavedDrawing() throws Exception {
        open(1);
        layer(0, Color.RED);
        press("Share");
        assertColor(Color.RED, middleOf(shared(), items().get(0)));
        sharedFromMenu();
        // The email intent's stream extra is decoded from its file path and must show the same red
        // layer.
        Uri image = email().getParcelableExtra(Intent.EXTRA_STREAM);
        assertColor(Color.RED, middleOf(BitmapFactory.decodeFile(image.getPath()), items().get(0)));
        facebook();
    }

    @Test
    public void anExportThatCannotWriteItsFileClosesItsDialogAndSaysSo() throws Exception {
        open(-1);
        exportsFail();
    }

    @Test
    public void textTappedBeforeTheTemplatesOpenWritesOnTheCanvas() throws Exception {
        // The editor is built directly, without open(), so the Text press below lands before the
        // template list opens.
        activity = Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor)).setup().get();
        press("Text");
        textField().setText("Hello");
        // After 1.5 s of idling, the template panel must have opened and the typed text must still
        // be the only text on the canvas.
        idle(1500);
        assertTrue(PanelHolder.openPanel instanceof LayoutPanel2);
        List<TextItem> texts = all(drawing(), TextItem.class);
        assertEquals(1, texts.size());
        assertEquals("Hello", texts.get(0).getText());
    }

    @Test
    public void theSideMenuRatesTheAppAndOpensAbout() throws Exception {
        open(-1);
        // The side menu starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.viewMenuLeft).getVisibility());
        rate();
        about();
    }

    @Test
    public void aTouchOnTheCanvasClosesThePanelsButTheBackgroundsAndTheDimmedScreenTheMenu() throws Exception {
        open(-1);
        tab(3);
        ToolPanel panel = all(decor(), ToolPanel.class).get(0);
        press("Effect");
        assertTrue(PanelHolder.openPanel.isShowing());
        // A touch at (5, 5) on the canvas closes the Effect panel.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        assertFalse(PanelHolder.openPanel.isShowing());
        press("Background");
        press("Photos");
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        // With Photos open under Background, the same touch hides the tool panel.
        assertFalse(panel.isPanelVisible());
        press("Background");
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        // With the backgrounds panel alone, the touch leaves it open.
        assertTrue(PanelHolder.openPanel.isShowing());
        menuClosesOnATapBesideIt();
    }

    @Test
    public void backClosesWhatIsOpenThenLeavesOnTheSecondPress() throws Exception {
        open(-1);
        assertTrue(PanelHolder.openPanel.isShowing());
        back();
        // The first Back closes the template panel that opened with the editor.
        assertFalse(PanelHolder.openPanel.isShowing());
        tap(tab(3).get(0));
        BackgroundItem sticker = items().get(0);
        assertTrue(sticker.isActive());
        back();
        // The next Back hides the tool panel but keeps the sticker active.
        assertFalse(all(decor(), ToolPanel.class).get(0).isPanelVisible());
        assertTrue(sticker.isActive());
        back();
        // The third Back only deactivates the sticker.
        assertFalse(sticker.isActive());
        // the last press time starts at 0: a press in the first 2 s on the clock would exit at once
        idle(2000);
        back();
        // A Back more than 2 s after start only shows this toast; the second Back right after it
        // finishes the activity.
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
