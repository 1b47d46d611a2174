/*
 * Runs each test twice, once against each of the two cover editors. Every case starts with `open`
 * or an explicit start that first stores a tapped cover in the static
 * `MagCoverActivity.selectedFrame`. The test then drives the screen by pressing labelled buttons,
 * tapping cells and dragging onto slots. Results are judged by sampling pixels of the drawn
 * canvas, a slot's middle or an exported image. Because `selectedFrame` is static and read when
 * the editor is created, each test sets it before starting. Setting it to null checks that the
 * editor then finishes.
 */
package com.obronor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.MagCoverActivity;
import com.obronor.photogrid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The cover editors, each started as MagCoverActivity starts it: the tapped cover of the photo
 * server's list in MagCoverActivity.selectedFrame, with its picture and its list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainCoverTest extends EditorScreenTestCase {

    /**
     * The name pattern `{0}` labels each run with the editor class, so a failure shows which of
     * the two editors broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> editors() {
        // Each inner array is one constructor argument list, so these two rows make JUnit run
        // every test once per editor.
        return Arrays.asList(new Object[][] {{MainCover11Activity.class}, {MainCoverActivity.class}});
    }

    /**
     * Corner colour of cover index 2, sampled at pixel (2, 2) by the fitted, share and save tests.
     */
    private static final int TEAL = Color.rgb(30, 160, 160);

    /**
     * The runner passes one row's class here, and the superclass keeps it in `editor`, which
     * `open` and the recreation test start.
     */
    public MainCoverTest(Class<? extends Activity> editor) {
        super(editor);
    }

    @Test
    public void theCoverOpensFittedWithItsPhotoSlots() throws Exception {
        open(2);
        LayoutCanvas canvas = fitted(2, MagCoverActivity.selectedFrame);
        assertColor(TEAL, drawn(canvas).getPixel(2, 2));
        List<PhotoItem> slots = all(canvas, PhotoItem.class);
        assertEquals(2, slots.size());
        for (PhotoItem slot : slots) {
            // Each slot's top is expected at 80/400 of the canvas height, within 1 px for the
            // integer division; a 1000 px canvas gives a top of 200.
            assertEquals(80 * canvas.getHeight() / 400, slot.getTop(), 1);
            // Light grey in a slot's middle is how these tests recognise an empty slot.
            assertColor(Color.LTGRAY, middleOf(drawn(canvas), slot));
        }
    }

    @Test
    public void layoutPanelAndArrowsChangeTheCoverAndCarryThePhotosThatFit() throws Exception {
        open(2);
        photo(0, Color.RED);
        photo(1, Color.BLUE);
        press("Layout");
        // The second layout cell switches to cover index 1, which has a single slot; the red photo
        // from slot 0 is carried over.
        change(cells().get(1), 1);
        assertEquals(1, all(canvas(), PhotoItem.class).size());
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        // The ">" arrow steps on to index 2; red is still in slot 0.
        change(button(decor(), ">"), 2);
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        // the blue photo found no slot in the one-photo cover
        assertColor(Color.LTGRAY, middleOf(drawn(canvas()), slot(1)));
        // The "<" arrow steps back to index 1; its corner purple is the same one the email test
        // expects from `open(1)`.
        change(button(decor(), "<"), 1);
        assertColor(Color.rgb(150, 50, 170), drawn(canvas()).getPixel(2, 2));
    }

    @Test
    public void galleryPicturesMasksFramesAndStickersGoOnByTapAndByDrag() throws Exception {
        picture("blue.jpg", Color.BLUE);
        picture("red.jpg", Color.RED);
        open(1);
        // the slot is picked first: the tool panel would lie over its middle
        PhotoItem slot = slot(0);
        // Selecting the slot first makes the following gallery tap fill it.
        tap(slot);
        tap(tab(0).get(0));
        // Cells from index 4 on are the gallery pictures; the first four are skipped.
        List<View> pictures = cells().subList(4, cells().size());
        tap(pictures.get(0));
        assertColor(Color.BLUE, middleOf(drawn(canvas()), slot));
        drag(pictures.get(1), slot);
        assertColor(Color.RED, middleOf(drawn(canvas()), slot));
        // After a drop the drag image must be hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.imgDrag).getVisibility());

        tap(selectedTab(2).get(0));
        // inside the edge of the selected slot
        assertEquals(0, Color.alpha(drawn(slot).getPixel(6, 6)));
        int frame = Color.rgb(240, 150, 60);
        tap(selectedTab(1).get(0));
        assertColor(frame, drawn(slot).getPixel(6, 6));
        drag(tab(2).get(1), slot);
        // The dragged second mask leaves the corner at (1, 1) transparent.
        assertEquals(0, Color.alpha(drawn(slot).getPixel(1, 1)));
        dropOutlined(tab(1).get(0), slot);
        assertColor(frame, drawn(slot).getPixel(1, 1));

        tap(tab(3).get(0));
        BackgroundItem sticker = items().get(0);
        // A tapped sticker is centred horizontally: left plus half its width equals half the
        // canvas width, within 1 px.
        assertEquals(canvas().getWidth() / 2, sticker.getLeft() + sticker.getWidth() / 2, 1);
        BackgroundItem dropped = dropSticker(tab(3).get(2), slot);
        assertColor(Color.rgb(70, 120, 230), middleOf(drawn(canvas()), dropped));
    }

    @Test
    public void aSelectedPhotoIsFilteredCroppedRetakenAndOpensTheGalleryAndFrames() throws Exception {
        open(2);
        PhotoItem slot = photo(1, Color.rgb(0, 200, 255));
        press("FILTER");
        tap(cells().get(4));
        // Filter cell 4 turns (0, 200, 255) into about (0, 157, 100); `assertColor` allows up to
        // 19 per channel.
        assertColor(Color.rgb(0, 157, 100), middleOf(drawn(canvas()), slot));
        crop(slot, Color.GREEN);
        assertColor(Color.GREEN, middleOf(drawn(canvas()), slot));
        camera(Color.YELLOW);
        assertColor(Color.YELLOW, middleOf(drawn(canvas()), slot));
        // the other slot stays empty
        assertColor(Color.LTGRAY, middleOf(drawn(canvas()), slot(0)));

        galleryAndFramesOpen();
    }

    @Test
    public void newTextIsWhiteWithABlackShadowAndItsTextFontColourAndShadowChange() throws Exception {
        open(0);
        TextItem text = write("Cover");
        assertTrue(count(drawn(text), Color.WHITE) > 0);
        assertTrue(count(drawn(text), Color.BLACK) > 0);
        rewrite(text, "Mag");
        restyle(text);
        assertEquals(0, count(drawn(text), Color.WHITE));
    }

    @Test
    public void anEffectLiesOverTheCoverAndNoneTakesItOff() throws Exception {
        open(0);
        press("Effect");
        tap(cells().get(1));
        // Expected effect blend per channel is base × 165/255 + (255, 140, 0) × 90/255 on the base
        // (230, 190, 30). Red gives (37950 + 22950) / 255 = 238, green 43950 / 255 = 172 and blue
        // 4950 / 255 = 19.
        assertColor(Color.rgb((230 * 165 + 255 * 90) / 255, (190 * 165 + 140 * 90) / 255, 30 * 165 / 255),
                drawn(canvas()).getPixel(2, 2));
        tap(cells().get(0));
        // Effect cell 0 removes the effect, so the plain corner colour of cover 0 returns.
        assertColor(Color.rgb(230, 190, 30), drawn(canvas()).getPixel(2, 2));
    }

    @Test
    public void bothSharesShowTheCoverOnTheShareScreenAndSaveWritesItIntoTheGallery() throws Exception {
        open(2);
        photo(1, Color.RED);
        // The image from the menu share already holds the red photo in slot 1.
        assertColor(Color.RED, middleOf(sharedFromMenu(), slot(1)));
        press("Share");
        assertColor(TEAL, shared().getPixel(2, 2));
        Bitmap image = saved();
        assertColor(Color.RED, middleOf(image, slot(1)));
        assertColor(TEAL, image.getPixel(2, 2));
    }

    @Test
    public void emailSendsTheImageToTheMailAppAndFacebookAsksToInstallIt() throws Exception {
        open(1);
        Uri image = email().getParcelableExtra(Intent.EXTRA_STREAM);
        // The email's `EXTRA_STREAM` is a file URI; its decoded picture must show cover 1's corner
        // colour.
        assertColor(Color.rgb(150, 50, 170), BitmapFactory.decodeFile(image.getPath()).getPixel(2, 2));
        facebook();
    }

    @Test
    public void anExportThatCannotWriteClosesItsDialogAndSaysSo() throws Exception {
        open(0);
        exportsFail();
    }

    @Test
    public void backClosesThePanelThenTheSelectionThenLeavesOnTheSecondPress() throws Exception {
        open(0);
        PhotoItem slot = photo(0, Color.RED);
        press("FILTER");
        backThrough(slot);
    }

    @Test
    public void aTapBesideTheCoverClosesThePanelAndTheSelection() throws Exception {
        open(0);
        press("Text");
        tapBeside(photo(0, Color.RED));
    }

    @Test
    public void theMenuRatesTheAppAndOpensAbout() throws Exception {
        open(0);
        rate();
        about();
    }

    @Test
    public void aRecreatedEditorKeepsItsCoverAndLayoutPanelAndOneWithNoCoverCloses() throws Exception {
        MagCoverActivity.selectedFrame = tapped("covers", 2);
        // Covers the editor surviving recreation with cover 2 still fitted, and the layout panel
        // still switching it.
        openedAndRecreated();
        fitted(2, MagCoverActivity.selectedFrame);
        press("Layout");
        change(cells().get(1), 1);

        // With no cover stored, a freshly started editor must finish at once.
        MagCoverActivity.selectedFrame = null;
        activity = start(editor, new Intent(RuntimeEnvironment.getApplication(), editor));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolsTappedBeforeTheCoverIsPlacedDoNothing() throws Exception {
        MagCoverActivity.selectedFrame = tapped("covers", 0);
        // Tool clicks made before set-up must leave cover 0 fitted as usual.
        clicksBeforeTheSetUp();
        fitted(0, MagCoverActivity.selectedFrame);
    }

    /**
     * `selectedFrame` must be set before `start`, because the editor reads it while being created.
     */
    private void open(int index) throws Exception {
        MagCoverActivity.selectedFrame = tapped("covers", index);
        activity = start(editor, new Intent(RuntimeEnvironment.getApplication(), editor));
    }
}
