/*
 * Runs each test twice, once against each of the two frames editors, after storing a tapped frame
 * in the static `FramesActivity.selectedFrame`. Each test drives one feature: layout changes with
 * photos carried over, gallery pictures, masks, slot frames and stickers placed by tap and by
 * drag, and a selected photo filtered, cropped and retaken. Others cover text, effects, save,
 * share, email and failed exports, recreation, the menu, and closing by back or by a tap beside.
 * Outcomes are read as colours sampled from the drawn canvas, a slot or an exported image.
 */
package com.obronor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.FramesActivity;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.lib.utils.AppUtils;
import com.obronor.menu.ToolPanel;
import com.obronor.photogrid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The frames editors, each started as FramesActivity starts it: the tapped frame of the photo
 * server's list in FramesActivity.selectedFrame, with its picture and its list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainFramesTest extends EditorScreenTestCase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> editors() {
        // Two rows make JUnit run every test once per frames editor; `{0}` names each run by its
        // class.
        return Arrays.asList(new Object[][] {{MainFrames11Activity.class}, {MainFramesActivity.class}});
    }

    public MainFramesTest(Class<? extends Activity> editor) {
        super(editor);
    }

    /**
     * The frame must be stored before `start`, since the editor reads it while being created;
     * without it the editor finishes.
     */
    private void open(int index) throws Exception {
        FramesActivity.selectedFrame = tapped("frames", index);
        activity = start(editor, new Intent(RuntimeEnvironment.getApplication(), editor));
    }

    @Test
    public void toolsTappedBeforeTheFrameIsPlacedDoNothing() throws Exception {
        FramesActivity.selectedFrame = tapped("frames", 0);
        // Tool clicks made before set-up must leave frame 0 fitted as usual.
        clicksBeforeTheSetUp();
        fitted(0, FramesActivity.selectedFrame);
    }

    @Test
    public void theFrameOpensFittedWithItsPhotoSlots() throws Exception {
        open(2);
        LayoutCanvas canvas = fitted(2, FramesActivity.selectedFrame);
        // Frame index 2 has four photo slots; its corner is the blue checked next.
        assertEquals(4, all(canvas, PhotoItem.class).size());
        Bitmap shown = drawn(canvas);
        assertColor(Color.rgb(60, 80, 200), shown.getPixel(2, 2));
        assertColor(Color.LTGRAY, middleOf(shown, slot(3)));
        // Slot 3 starts at 155/300 of the canvas width, within 1 px; a 600 px canvas gives 310.
        assertEquals(slot(3).getLeft(), 155 * canvas.getWidth() / 300, 1);
    }

    @Test
    public void layoutPanelPicksAndTheArrowsStepWithThePhotosCarriedOver() throws Exception {
        open(0);
        photo(0, Color.RED);
        press("Layout");
        // `PanelHolder.openPanel` holds the panel the Layout button opened.
        assertTrue(PanelHolder.openPanel.isShowing());
        List<View> thumbnails = cells();
        assertEquals(3, thumbnails.size());
        // The third thumbnail switches to frame 2 with four slots, and the red photo moves into
        // slot 0.
        change(thumbnails.get(2), 2);
        assertEquals(4, all(canvas(), PhotoItem.class).size());
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        // From the last frame, ">" wraps to frame 0; from frame 0, "<" wraps back to frame 2; red
        // follows each step.
        change(button(decor(), ">"), 0);
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        change(button(decor(), "<"), 2);
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        // the photo selected before is gone with its frame: a gallery pick lands on the canvas
        picture("blue.jpg", Color.BLUE);
        tap(tab(0).get(0));
        // Cell 4 is the first gallery picture, the four cells before it being skipped.
        tap(cells().get(4));
        assertColor(Color.BLUE, middleOf(drawn(canvas()), items().get(0)));
    }

    @Test
    public void galleryPicturesGoIntoSlotsByTapAndByDrag() throws Exception {
        picture("blue.jpg", Color.BLUE);
        open(2);
        press("Photos");
        ToolPanel panel = all(decor(), ToolPanel.class).get(0);
        // Photos opens the tool panel that holds the gallery.
        assertTrue(panel.isPanelVisible());
        tap(cells().get(0));
        List<View> folders = cells().subList(4, cells().size());
        // With a single picture stored there is exactly one folder after the first four cells.
        assertEquals(1, folders.size());
        tap(folders.get(0));
        // Selecting slot 0 first makes the picture tap fill that slot.
        tap(slot(0));
        tap(cells().get(4));
        assertColor(Color.BLUE, middleOf(drawn(canvas()), slot(0)));
        drag(cells().get(4), slot(1));
        assertColor(Color.BLUE, middleOf(drawn(canvas()), slot(1)));
        // After the drop the drag image must be hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.imgDrag).getVisibility());
    }

    @Test
    public void stickersGoOnTheCanvasByTapAndByDrag() throws Exception {
        open(1);
        List<View> stickers = tab(3);
        tap(stickers.get(0));
        BackgroundItem tapped = items().get(0);
        // A tapped sticker is centred horizontally on the canvas, within 1 px.
        assertEquals(canvas().getWidth() / 2, tapped.getLeft() + tapped.getWidth() / 2, 1);
        assertColor(Color.rgb(230, 70, 70), middleOf(drawn(canvas()), tapped));
        BackgroundItem dropped = dropSticker(tab(3).get(2), slot(1));
        assertColor(Color.rgb(70, 120, 230), middleOf(drawn(canvas()), dropped));
    }

    @Test
    public void masksGoOnSlotsByTapAndByDrag() throws Exception {
        open(1);
        // Before a mask the slot's corner is the empty grey.
        assertColor(Color.LTGRAY, drawn(slot(0)).getPixel(1, 1));
        tap(tab(2).get(0));
        assertEquals(0, Color.alpha(drawn(slot(0)).getPixel(1, 1)));
        // The mask clears the corner but leaves the slot's middle grey, so it cuts only the edge.
        assertColor(Color.LTGRAY, middleOf(drawn(slot(0)), slot(0)));
        drag(tab(2).get(1), slot(1));
        assertEquals(0, Color.alpha(drawn(slot(1)).getPixel(1, 1)));
    }

    @Test
    public void framesGoOnSlotsByTapAndByDrag() throws Exception {
        open(1);
        tap(tab(1).get(0));
        // The slot frame's orange is drawn at the slot's corner pixel.
        assertColor(Color.rgb(240, 150, 60), drawn(slot(0)).getPixel(1, 1));
        dropOutlined(tab(1).get(0), slot(1));
        assertColor(Color.rgb(240, 150, 60), drawn(slot(1)).getPixel(1, 1));
    }

    @Test
    public void aSelectedPhotoIsFilteredCroppedRetakenAndOpensTheGalleryAndFrames() throws Exception {
        open(1);
        PhotoItem slot = photo(0, Color.rgb(0, 200, 255));
        filter(slot, canvas());

        crop(slot, Color.GREEN);
        assertColor(Color.GREEN, middleOf(drawn(canvas()), slot));

        camera(Color.YELLOW);
        assertColor(Color.YELLOW, middleOf(drawn(canvas()), slot));

        galleryAndFramesOpen();
    }

    @Test
    public void textIsWrittenAndItsFontColourAndOutlineChanged() throws Exception {
        open(1);
        TextItem text = write("Hello");
        rewrite(text, "Bye");
        restyle(text);
    }

    @Test
    public void anEffectLiesOverTheFrameAndNoneTakesItOff() throws Exception {
        open(1);
        // The plain corner is kept so removing the effect can be compared with it.
        int plain = drawn(canvas()).getPixel(2, 2);
        press("Effect");
        List<View> effects = cells();
        tap(effects.get(1));
        int warm = drawn(canvas()).getPixel(2, 2);
        // Same blend as the cover editors: base (40, 150, 70) × 165/255 + (255, 140, 0) × 90/255
        // gives 29550 / 255 = 115, 37350 / 255 = 146 and 11550 / 255 = 45.
        assertColor(Color.rgb((40 * 165 + 255 * 90) / 255, (150 * 165 + 140 * 90) / 255, 70 * 165 / 255), warm);
        tap(effects.get(0));
        assertColor(plain, drawn(canvas()).getPixel(2, 2));
    }

    @Test
    public void saveWritesTheFrameAsAJpegIntoTheGallery() throws Exception {
        open(2);
        photo(0, Color.RED);
        Bitmap image = saved();
        assertColor(Color.RED, middleOf(image, slot(0)));
        // The saved JPEG keeps both the photo and frame 2's corner colour.
        assertColor(Color.rgb(60, 80, 200), image.getPixel(2, 2));
    }

    @Test
    public void shareOpensTheShareScreenWithTheSavedImage() throws Exception {
        open(2);
        photo(0, Color.RED);
        press("Share");
        assertColor(Color.RED, middleOf(shared(), slot(0)));
        // Sharing through the menu is checked as well as through the Share button.
        sharedFromMenu();
    }

    @Test
    public void emailSendsTheImageToTheMailAppAndFacebookAsksToInstallIt() throws Exception {
        open(2);
        Intent sent = email();
        // The email's stream is the file URI of the last saved path, and that file must exist.
        assertEquals(Uri.fromFile(new File(AppUtils.savedPath)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(AppUtils.savedPath).isFile());
        facebook();
    }

    @Test
    public void anExportThatCannotWriteClosesItsDialogAndSaysSo() throws Exception {
        open(2);
        exportsFail();
    }

    @Test
    public void aRecreatedEditorKeepsItsFrameAndOneWithNoFrameCloses() throws Exception {
        FramesActivity.selectedFrame = tapped("frames", 1);
        openedAndRecreated();
        // `assertSame` requires the canvas layer to be the very object at entry 1 of
        // `frames.frames`, not an equal one.
        assertSame(frames.frames.get(1), canvas().getLayer());
        press("Layout");
        change(cells().get(2), 2);
        // With no frame stored, the next start must finish at once.
        FramesActivity.selectedFrame = null;
        activity = start(editor, new Intent(RuntimeEnvironment.getApplication(), editor));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        open(0);
        rate();
    }

    @Test
    public void menuSlidesInAndAboutOpens() throws Exception {
        open(0);
        // The left menu starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.viewMenuLeft).getVisibility());
        about();
    }

    @Test
    public void aTapOnTheScreenClosesWhatIsOpen() throws Exception {
        open(0);
        press("Effect");
        tapBeside(photo(0, Color.RED));
        // After the panel and selection close, the slid-in menu must also close on a tap beside
        // it.
        menuClosesOnATapBesideIt();
    }

    @Test
    public void backClosesWhatIsOpenThenLeavesOnTheSecondPress() throws Exception {
        open(0);
        // A selected photo gives back something to close before the second press leaves.
        backThrough(photo(0, Color.RED));
    }
}
