package com.obronor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.FramesActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.lib.utils.AppUtils;
import com.obronor.menu.FramePanel;
import com.obronor.menu.GalleryPanel;
import com.obronor.menu.ToolPanel;
import com.obronor.photogrid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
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
        return Arrays.asList(new Object[][] {{MainFrames11Activity.class}, {MainFramesActivity.class}});
    }

    private final Class<? extends Activity> editor;

    public MainFramesTest(Class<? extends Activity> editor) {
        this.editor = editor;
    }

    private void open(int index) throws Exception {
        FramesActivity.selectedFrame = tapped("frames", index);
        activity = start(editor, new Intent(RuntimeEnvironment.getApplication(), editor));
    }

    @Test
    public void theFrameOpensFittedWithItsPhotoSlots() throws Exception {
        open(2);
        LayoutCanvas canvas = canvas();
        View area = activity.findViewById(R.id.mLayoutEditor);
        assertSame(frames.frames.get(2), canvas.getLayer());
        assertNull(FramesActivity.selectedFrame);
        assertEquals(area.getHeight(), canvas.getHeight());
        assertEquals(canvas.getHeight() * 300 / 400, canvas.getWidth(), 1);
        assertEquals((area.getWidth() - canvas.getWidth()) / 2, canvas.getLeft(), 1);
        assertEquals(4, all(canvas, PhotoItem.class).size());
        Bitmap shown = drawn(canvas);
        assertColor(Color.rgb(60, 80, 200), shown.getPixel(2, 2));
        assertColor(Color.LTGRAY, middleOf(shown, slot(3)));
        assertEquals(slot(3).getLeft(), 155 * canvas.getWidth() / 300, 1);
    }

    @Test
    public void layoutPanelPicksAndTheArrowsStepWithThePhotosCarriedOver() throws Exception {
        open(0);
        photo(0, Color.RED);
        press("Layout");
        assertTrue(PanelHolder.openPanel.isShowing());
        final List<View> thumbnails = cells();
        assertEquals(3, thumbnails.size());
        change(new Runnable() {
            public void run() {
                tap(thumbnails.get(2));
            }
        });
        assertSame(frames.frames.get(2), canvas().getLayer());
        assertEquals(4, all(canvas(), PhotoItem.class).size());
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        change(new Runnable() {
            public void run() {
                press(">");
            }
        });
        assertSame(frames.frames.get(0), canvas().getLayer());
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        change(new Runnable() {
            public void run() {
                press("<");
            }
        });
        assertSame(frames.frames.get(2), canvas().getLayer());
        assertColor(Color.RED, middleOf(drawn(canvas()), slot(0)));
        // the photo selected before is gone with its frame: a gallery pick lands on the canvas
        picture("blue.jpg", Color.BLUE);
        tap(tab(0).get(0));
        tap(cells().get(4));
        assertColor(Color.BLUE, middleOf(drawn(canvas()), items().get(0)));
    }

    @Test
    public void galleryPicturesGoIntoSlotsByTapAndByDrag() throws Exception {
        picture("blue.jpg", Color.BLUE);
        open(2);
        press("Photos");
        ToolPanel panel = all(decor(), ToolPanel.class).get(0);
        assertTrue(panel.isPanelVisible());
        tap(cells().get(0));
        List<View> folders = cells().subList(4, cells().size());
        assertEquals(1, folders.size());
        tap(folders.get(0));
        tap(slot(0));
        tap(cells().get(4));
        assertColor(Color.BLUE, middleOf(drawn(canvas()), slot(0)));
        drag(cells().get(4), slot(1));
        assertColor(Color.BLUE, middleOf(drawn(canvas()), slot(1)));
        assertEquals(View.GONE, activity.findViewById(R.id.imgDrag).getVisibility());
    }

    @Test
    public void stickersGoOnTheCanvasByTapAndByDrag() throws Exception {
        open(1);
        List<View> stickers = tab(3);
        tap(stickers.get(0));
        BackgroundItem tapped = items().get(0);
        assertEquals(canvas().getWidth() / 2, tapped.getLeft() + tapped.getWidth() / 2, 1);
        assertColor(Color.rgb(230, 70, 70), middleOf(drawn(canvas()), tapped));
        int[] corner = center(slot(1));
        drag(tab(3).get(2), slot(1));
        BackgroundItem dropped = items().get(1);
        assertEquals(corner[0] + slot(1).getWidth() / 2 - 8, center(dropped)[0], 2);
        assertEquals(corner[1] - slot(1).getHeight() / 2 + 8, center(dropped)[1], 2);
        assertColor(Color.rgb(70, 120, 230), middleOf(drawn(canvas()), dropped));
    }

    @Test
    public void masksGoOnSlotsByTapAndByDrag() throws Exception {
        open(1);
        assertColor(Color.LTGRAY, drawn(slot(0)).getPixel(1, 1));
        tap(tab(2).get(0));
        assertEquals(0, Color.alpha(drawn(slot(0)).getPixel(1, 1)));
        assertColor(Color.LTGRAY, middleOf(drawn(slot(0)), slot(0)));
        drag(tab(2).get(1), slot(1));
        assertEquals(0, Color.alpha(drawn(slot(1)).getPixel(1, 1)));
    }

    @Test
    public void framesGoOnSlotsByTapAndByDrag() throws Exception {
        open(1);
        tap(tab(1).get(0));
        assertColor(Color.rgb(240, 150, 60), drawn(slot(0)).getPixel(1, 1));
        int[] at = dragOver(tab(1).get(0), slot(1));
        // the slot it would land on is outlined
        assertColor(Color.rgb(255, 140, 0), drawn(canvas()).getPixel(slot(1).getLeft() + 1, slot(1).getTop() + 30));
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        assertColor(Color.rgb(240, 150, 60), drawn(slot(1)).getPixel(1, 1));
    }

    @Test
    public void aSelectedPhotoIsFilteredCroppedRetakenAndOpensTheGalleryAndFrames() throws Exception {
        open(1);
        PhotoItem slot = photo(0, Color.rgb(0, 200, 255));
        press("FILTER");
        List<View> filters = cells();
        tap(filters.get(0));
        assertColor(Color.rgb(146, 146, 146), middleOf(drawn(canvas()), slot));
        tap(filters.get(4));
        assertColor(Color.rgb(0, 157, 100), middleOf(drawn(canvas()), slot));

        press("CROP");
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainEditorActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertSame(slot.getBitmap(), MainEditorActivity.sharedBitmap);
        MainEditorActivity.sharedBitmap = solid(Color.GREEN);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertColor(Color.GREEN, middleOf(drawn(canvas()), slot));

        press("CAMERA");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(output.getPath());
        solid(Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertColor(Color.YELLOW, middleOf(drawn(canvas()), slot));

        press("GALLERY");
        ToolPanel panel = all(decor(), ToolPanel.class).get(0);
        assertTrue(panel.isPanelVisible());
        assertTrue(all(panel, GalleryPanel.class).get(0).isShown());
        press("FRAMES");
        assertTrue(all(panel, FramePanel.class).get(0).isShown());
        assertFalse(all(panel, GalleryPanel.class).get(0).isShown());
    }

    @Test
    public void textIsWrittenAndItsFontColourAndOutlineChanged() throws Exception {
        open(1);
        press("Text");
        EditText field = all(activity.findViewById(R.id.mViewTools50), EditText.class).get(0);
        field.setText("Hello");
        TextItem text = all(canvas(), TextItem.class).get(0);
        assertEquals("Hello", text.getText());
        assertSame(text, CurrentSelection.selected);

        press("TEXT");
        assertTrue(field.isShown());
        assertEquals("Hello", field.getText().toString());
        field.setText("Bye");
        assertEquals("Bye", text.getText());
        assertEquals(1, all(canvas(), TextItem.class).size());

        Bitmap before = drawn(text);
        press("FONT");
        tap(cells().get(1));
        assertFalse(before.sameAs(drawn(text)));

        press("COLOR");
        assertEquals(0, count(drawn(text), Color.RED));
        tap(cells().get(2));
        assertTrue(count(drawn(text), Color.RED) > 0);

        press("BWCOLOR");
        List<View> swatches = cells();
        tap(swatches.get(swatches.size() / 2 + 5));
        int outline = count(drawn(text), Color.GREEN);
        assertTrue(outline > 0);
        all(decor(), SeekBar.class).get(0).setProgress(6);
        assertTrue(count(drawn(text), Color.GREEN) > outline);
    }

    @Test
    public void anEffectLiesOverTheFrameAndNoneTakesItOff() throws Exception {
        open(1);
        int plain = drawn(canvas()).getPixel(2, 2);
        press("Effect");
        List<View> effects = cells();
        tap(effects.get(1));
        int warm = drawn(canvas()).getPixel(2, 2);
        assertColor(Color.rgb((40 * 165 + 255 * 90) / 255, (150 * 165 + 140 * 90) / 255, 70 * 165 / 255), warm);
        tap(effects.get(0));
        assertColor(plain, drawn(canvas()).getPixel(2, 2));
    }

    @Test
    public void saveWritesTheFrameAsAJpegIntoTheGallery() throws Exception {
        open(2);
        photo(0, Color.RED);
        press("Menu");
        press("Save");
        idle(4000);
        File[] saved = new File(AppUtils.getSaveDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("layout\\d{8}\\d{6}\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertColor(Color.RED, middleOf(image, slot(0)));
        assertColor(Color.rgb(60, 80, 200), image.getPixel(2, 2));
        assertEquals("Photo saved to phone storage or SD card (Pictures)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheShareScreenWithTheSavedImage() throws Exception {
        open(2);
        photo(0, Color.RED);
        press("Share");
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(3000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        Activity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        ImageView shown = (ImageView) share.findViewById(R.id.imageView1);
        assertColor(Color.RED, middleOf(((BitmapDrawable) shown.getDrawable()).getBitmap(), slot(0)));

        press("Menu");
        tap(button(activity.findViewById(R.id.mMenu), "Share"));
        idle(3000);
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailSendsTheImageToTheMailAppAndFacebookAsksToInstallIt() throws Exception {
        ComponentName mail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        open(2);
        press("Menu");
        press("Email");
        idle(3000);
        final ShadowActivity shadow = shadowOf(activity);
        waitFor(new Until() {
            public boolean done() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", sent.getPackage());
        assertEquals(Uri.fromFile(new File(AppUtils.savedPath)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(AppUtils.savedPath).isFile());

        press("Menu");
        press("Facebook");
        idle(3000);
        waitFor(new Until() {
            public boolean done() {
                return "Install facebook to share your image".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        open(0);
        press("Menu");
        press("Rate");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obronor.photogrid", store.getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.viewMenuLeft).getVisibility());
    }

    @Test
    public void menuSlidesInAndAboutOpens() throws Exception {
        open(0);
        assertEquals(View.GONE, activity.findViewById(R.id.viewMenuLeft).getVisibility());
        press("Menu");
        assertTrue(activity.findViewById(R.id.mMenu).isShown());
        press("About");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnTheScreenClosesWhatIsOpen() throws Exception {
        open(0);
        press("Effect");
        PhotoItem slot = photo(0, Color.RED);
        assertTrue(PanelHolder.openPanel.isShowing());
        // beside the frame, on the editor area
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        idle(10);
        assertFalse(PanelHolder.openPanel.isShowing());
        assertFalse(slot.isActive());
        press("Menu");
        // on the dimmed screen beside the menu
        touch(MotionEvent.ACTION_DOWN, 300, 100);
        touch(MotionEvent.ACTION_UP, 300, 100);
        idle(10);
        assertEquals(View.GONE, activity.findViewById(R.id.viewMenuLeft).getVisibility());
    }

    @Test
    public void backClosesWhatIsOpenThenLeavesOnTheSecondPress() throws Exception {
        open(0);
        PhotoItem slot = photo(0, Color.RED);
        assertTrue(PanelHolder.openPanel.isShowing());
        back();
        assertFalse(PanelHolder.openPanel.isShowing());
        assertTrue(slot.isActive());
        back();
        assertFalse(slot.isActive());
        // a press within 2 s of the frame being shown would count as the first of the two
        Thread.sleep(2000);
        back();
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
