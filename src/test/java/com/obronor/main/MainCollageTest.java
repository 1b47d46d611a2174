/*
 * Runs each collage test twice through the parameterized runner, once for each editor class,
 * always on an editor started with a red then a blue picture. The inherited @Before clears the
 * statics, then startEditor builds the editor and lets its delayed set-up run. Helpers find views
 * by walking the window's decor view. Buttons are clicked by their text, and fingers are faked by
 * sending MotionEvents to the decor view, so normal hit-testing picks the target. Colours are
 * compared per channel with a tolerance. Looper time is moved with idle, but later() sleeps for
 * real, because the editors time layout changes by the wall clock.
 */
package com.obronor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CollageLayoutView;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.menu.FramePanel;
import com.obronor.menu.GalleryPanel;
import com.obronor.menu.MaskPanel;
import com.obronor.menu.StickerPanel;
import com.obronor.photogrid.R;
import com.obronor.widget.ToolButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The collage editors' jobs, each run in both editors, started as the menu starts them: with a
 * red and a blue picture in "all_path".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainCollageTest extends EditorTestCase {

    /**
     * With the name pattern "{0}", each reported test name carries the editor class it ran
     * against.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> editors() {
        // Each row is the single constructor argument for one run, so there are two rows and every
        // test runs once per editor.
        return Arrays.asList(new Object[][] {{MainCollage11Activity.class}, {MainCollageActivity.class}});
    }

    private final Class<? extends Activity> type;
    /**
     * Set by startEditor and replaced by the tests that restart the editor, so the helpers always
     * look at the latest one.
     */
    private Activity editor;

    public MainCollageTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void startEditor() throws Exception {
        editor = start();
    }

    private Activity start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Both files are written again on each start, under fixed names in the Pictures folder.
        // The red one comes first, which is why the tests expect cell 0 to be red and cell 1 to be
        // blue.
        intent.putExtra("all_path", new String[] {picture("a.jpg", Color.RED), picture("b.jpg", Color.BLUE)});
        // Resolves to the inherited static start(Class, Intent), which sets the activity up and
        // then idles the main looper for 1500 ms.
        return start(type, intent);
    }

    /** The editors take no layout change within 500 ms of wall-clock time after the last. */
    private static void later() throws InterruptedException {
        // 500 ms plus a 10 ms margin. idle moves the looper's clock but not the wall clock, so
        // only a real sleep clears this window.
        Thread.sleep(510);
    }

    private View decor() {
        return editor.getWindow().getDecorView();
    }

    private CollageLayoutView collage() {
        List<CollageLayoutView> found = all(decor(), CollageLayoutView.class);
        // Exactly one collage must exist in the window, so a second or missing CollageLayoutView
        // fails here rather than being picked silently.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private List<PhotoItem> cells() {
        return all(collage(), PhotoItem.class);
    }

    /** The colour of the middle of a cell's photo. */
    private static int photo(PhotoItem cell) {
        // The filtered bitmap is preferred, so filter results are what gets measured; otherwise
        // the unfiltered source bitmap is used.
        Bitmap b = cell.getFilteredBitmap() != null ? cell.getFilteredBitmap() : cell.getBitmap();
        // Samples the centre, e.g. (100, 75) for a 200×150 bitmap, well away from any border.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** What the view shows. */
    private static Bitmap shot(View v) {
        // The view must already be laid out, since Bitmap.createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour the collage shows at a point of a cell, as fractions of the cell. */
    private int seen(int cell, float fx, float fy) {
        PhotoItem c = cells().get(cell);
        // Fractions become collage pixels through the cell's left and top. For example, a cell at
        // left 20 with width 300 and fx .5 gives x = 170.
        return shot(collage()).getPixel((int) (c.getLeft() + fx * c.getWidth()), (int) (c.getTop() + fy * c.getHeight()));
    }

    private static void near(int expected, int actual) {
        // A tolerance of 12 per channel absorbs JPEG and blending rounding. Alpha is not compared.
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }

    /** Clicks the shown button with this word. */
    private void tap(String word) {
        tap(word, 0);
    }

    /** Clicks the n-th shown button or cell with this word. */
    private void tap(String word, int n) {
        for (TextView button : shown(TextView.class)) {
            // The && short-circuits, so n counts down only on buttons whose text matches.
            // tap("Abc", 1) therefore skips the first "Abc" and clicks the second.
            if (word.equals(button.getText().toString()) && n-- == 0) {
                button.performClick();
                // Lets whatever the click posts run before the caller checks the result.
                idle(100);
                return;
            }
        }
        // fail throws, so a missing button ends the test here.
        fail("no button " + word);
    }

    /** The shown views of a type. */
    private <T extends View> List<T> shown(Class<T> type) {
        List<T> found = all(decor(), type);
        // The list is walked backwards, so removing an item never shifts an index that is still to
        // be checked.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (!found.get(i).isShown()) {
                found.remove(i);
            }
        }
        return found;
    }

    /** The shown colour swatch of this colour, the n-th one. */
    private View swatch(int color, int n) {
        for (View v : all(decor(), View.class)) {
            // A swatch is recognised by its ColorDrawable background plus an Integer tag. As in
            // tap, n counts only matching swatches, so swatch(GREEN, 1) is the second green swatch
            // shown.
            if (v.isShown() && v.getBackground() instanceof ColorDrawable && v.getTag() instanceof Integer
                    && ((ColorDrawable) v.getBackground()).getColor() == color && n-- == 0) {
                return v;
            }
        }
        throw new AssertionError("no swatch");
    }

    /** The i-th cell of a tool panel's strip. */
    private static View strip(ViewGroup panel, int i) {
        // Relies on a fixed nesting: the panel's first child, then that view's first child, then
        // the strip's i-th cell.
        return ((ViewGroup) ((ViewGroup) panel.getChildAt(0)).getChildAt(0)).getChildAt(i);
    }

    /** Opens the tool panel with its button "Photos" and the content of its n-th tool button. */
    private <T extends ViewGroup> T tools(int button, Class<T> content) {
        tap("Photos");
        // The index counts every ToolButton in the window in layout order, not only the ones that
        // are shown.
        all(decor(), ToolButton.class).get(button).performClick();
        idle(100);
        // Returns the first view of the content class found anywhere in the window.
        return all(decor(), content).get(0);
    }

    private static int[] at(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy;
    }

    /** A finger pressed on the middle of v, moved up or down first, and lifted at (x, y) of the window. */
    private void touch(View v, float x, float y) {
        // Lets pending posted work run before the gesture begins.
        idle(10);
        int[] xy = at(v);
        // Start point in window coordinates, matching the coordinates the decor view receives.
        float x0 = xy[0] + v.getWidth() / 2f, y0 = xy[1] + v.getHeight() / 2f;
        send(MotionEvent.ACTION_DOWN, x0, y0);
        // A plain tap sends only DOWN and UP. A drag first moves vertically at the start x, then
        // moves to the target.
        if (x != x0 || y != y0) {
            send(MotionEvent.ACTION_MOVE, x0, y);
            send(MotionEvent.ACTION_MOVE, x, y);
        }
        send(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /** A tap on the middle of v. */
    private void touch(View v) {
        int[] xy = at(v);
        touch(v, xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f);
    }

    /** Drags v so the editor's lifted point (45 dp above the finger) lands on a cell's point. */
    private void drag(View v, int cell, float fy) {
        // Example: a cell with top 20 and height 300 at fy .05 gives a finger y of 20 + 15 + 45 =
        // 80, plus the window offset from at. The 45 is added in pixels.
        PhotoItem c = cells().get(cell);
        int[] xy = at(c);
        touch(v, xy[0] + c.getWidth() / 2f, xy[1] + fy * c.getHeight() + 45);
    }

    private void send(int action, float x, float y) {
        // Down time and event time are both the current uptime, with meta state 0.
        long now = SystemClock.uptimeMillis();
        decor().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The fifth preview gives layout 54 with four cells. The two pictures keep cells 0 and 1, and
     * the rest stay empty. ">" then moves to 66 and "<" moves back to 54.
     */
    @Test
    public void picturesFillTheCellsAndCarryOverThroughTheLayouts() throws Exception {
        List<PhotoItem> cells = cells();
        assertEquals(2, cells.size());
        near(Color.RED, photo(cells.get(0)));
        near(Color.BLUE, photo(cells.get(1)));
        near(Color.BLUE, seen(1, .5f, .5f));

        tap("Layout");
        ViewGroup previews = (ViewGroup) shown(ImageView.class).get(0).getParent();
        // Waits out the change window before picking a layout. The same wait comes before each ">"
        // and "<" below.
        later();
        previews.getChildAt(4).performClick();
        idle(600);
        assertEquals(54, collage().getLayout());
        assertEquals(4, cells().size());
        near(Color.RED, photo(cells().get(0)));
        near(Color.BLUE, photo(cells().get(1)));
        // Only two pictures were given, so the third cell holds no bitmap.
        assertNull(cells().get(2).getBitmap());

        later();
        tap(">");
        idle(600);
        assertEquals(66, collage().getLayout());
        near(Color.BLUE, photo(cells().get(1)));
        later();
        tap("<");
        idle(600);
        assertEquals(54, collage().getLayout());
        near(Color.RED, photo(cells().get(0)));
        near(Color.BLUE, seen(1, .5f, .5f));

        // A start without "all_path" is checked to open layout 5 with its fourth cell empty.
        editor = start(type, new Intent(RuntimeEnvironment.getApplication(), type));
        assertEquals(5, collage().getLayout());
        assertNull(cells().get(3).getBitmap());
    }

    @Test
    public void borderToolsChangeTheCollageAndTheNextOneStartsWithThem() throws Exception {
        tap("Border");
        List<SeekBar> sliders = shown(SeekBar.class);
        // With the first slider at 0 and the second at 20, the first cell sits 20 px from the
        // collage's left edge.
        sliders.get(0).setProgress(0);
        sliders.get(1).setProgress(20);
        idle(100);
        assertEquals(20, cells().get(0).getLeft());
        swatch(Color.GREEN, 0).performClick();
        idle(100);
        // Pixel (10, 2) lies in the border band, while the cell's own corner, checked next, stays
        // red.
        near(Color.GREEN, shot(collage()).getPixel(10, 2));
        near(Color.RED, seen(0, 0, 0));

        tap("6");
        idle(100);
        assertEquals(372, collage().getHeight());
        tap("Pattern");
        shown(ImageView.class).get(1).performClick();
        idle(100);
        near(Color.rgb(255, 215, 0), shot(collage()).getPixel(10, 2));
        tap("Border");
        tap("Color");
        shown(ImageView.class).get(0).performClick();
        idle(100);
        near(Color.rgb(212, 175, 55), shot(collage()).getPixel(10, 2));

        // The restarted editor is checked to keep the border width, the collage height of 372 and
        // green at (10, 2).
        editor = start();
        assertEquals(0, collage().getTop());
        assertEquals(372, collage().getHeight());
        assertEquals(20, cells().get(0).getLeft());
        near(Color.GREEN, shot(collage()).getPixel(10, 2));
    }

    @Test
    public void aGalleryPictureGoesIntoTheSelectedCellOrTheCellItIsDroppedOn() throws Exception {
        picture("c.jpg", Color.GREEN);
        // Touching cell 0 selects it, so the gallery clicks below fill that cell.
        touch(cells().get(0));
        tap("GALLERY");
        GalleryPanel gallery = all(decor(), GalleryPanel.class).get(0);
        strip(gallery, 0).performClick();
        strip(gallery, 2).performClick();
        idle(100);
        near(Color.GREEN, photo(cells().get(0)));

        // Strip cell 0 holds the red picture, as the drop onto cell 1 shows. fy .05 aims near that
        // cell's top.
        drag(strip(gallery, 0), 1, .05f);
        near(Color.RED, photo(cells().get(1)));
    }

    @Test
    public void stickersGoOnTheCollageByTapAndByDrag() {
        StickerPanel stickers = tools(3, StickerPanel.class);
        strip(stickers, 0).performClick();
        drag(strip(stickers, 1), 1, .05f);
        List<BackgroundItem> items = all(collage(), BackgroundItem.class);
        assertEquals(2, items.size());
        near(Color.rgb(230, 70, 70), items.get(0).getBitmap().getPixel(32, 32));
        near(Color.rgb(80, 190, 90), items.get(1).getBitmap().getPixel(32, 32));
        PhotoItem cell = cells().get(1);
        // The dragged sticker's centre must be within 2 px of the cell top plus a twentieth of its
        // height, i.e. the .05 point, e.g. 15 px down on a 300 px cell.
        assertEquals(cell.getTop() + cell.getHeight() / 20, (items.get(1).getTop() + items.get(1).getBottom()) / 2, 2);
    }

    @Test
    public void masksAndFramesGoOnTheCellsByTapAndByDrag() {
        MaskPanel masks = tools(2, MaskPanel.class);
        strip(masks, 0).performClick();
        drag(strip(masks, 0), 1, .05f);
        // The mask is a round shape: the collage shows through above it.
        near(Color.WHITE, seen(0, .5f, .02f));
        near(Color.WHITE, seen(1, .5f, .02f));
        near(Color.RED, seen(0, .5f, .5f));

        FramePanel frames = tools(1, FramePanel.class);
        strip(frames, 0).performClick();
        drag(strip(frames, 1), 1, .05f);
        near(Color.rgb(240, 150, 60), seen(0, .5f, .01f));
        near(Color.rgb(60, 190, 190), seen(1, .5f, .01f));
    }

    @Test
    public void aSelectedPhotoIsFilteredCroppedOrTakenAnew() throws Exception {
        touch(cells().get(0));
        tap("FILTER");
        List<ImageView> filters = shown(ImageView.class);
        filters.get(0).performClick();
        int grey = photo(cells().get(0));
        // A grey result has equal red and blue within 2, and the second check rules out plain
        // black.
        assertEquals(Color.red(grey), Color.blue(grey), 2);
        assertNotEquals(Color.red(grey), 0);
        filters.get(filters.size() - 1).performClick();
        near(Color.rgb(200, 0, 0), photo(cells().get(0)));

        tap("CROP");
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainEditorActivity.class.getName(), crop.getComponent().getClassName());
        Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.YELLOW);
        // The crop result travels through the static sharedBitmap rather than the intent, so it is
        // set before the result is delivered.
        MainEditorActivity.sharedBitmap = cropped;
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);
        // Bitmap does not override equals, so this asserts the cell holds that very bitmap.
        assertEquals(cropped, cells().get(0).getBitmap());

        tap("CAMERA");
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String out = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Bitmap taken = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.MAGENTA);
        // Writes the photo to the path the capture intent named, as a camera app would, before
        // reporting success.
        FileOutputStream file = new FileOutputStream(out);
        taken.compress(Bitmap.CompressFormat.JPEG, 95, file);
        file.close();
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        near(Color.MAGENTA, photo(cells().get(0)));

        tap("GALLERY");
        assertTrue(all(decor(), GalleryPanel.class).get(0).isShown());
        tap("FRAMES");
        assertTrue(all(decor(), FramePanel.class).get(0).isShown());
    }

    @Test
    public void textItemsTakeTheirTextFontColourAndShadow() {
        tap("Text");
        shown(EditText.class).get(0).setText("Hello");
        List<TextItem> texts = all(collage(), TextItem.class);
        assertEquals(1, texts.size());
        TextItem text = texts.get(0);
        assertEquals("Hello", text.getText());

        touch(text);
        tap("TEXT");
        // Editing the selected item changes its text without adding a second TextItem.
        shown(EditText.class).get(0).setText("Hi");
        assertEquals("Hi", text.getText());
        assertEquals(1, all(collage(), TextItem.class).size());

        Bitmap before = shot(text);
        tap("FONT");
        tap("Abc", 1);
        assertFalse(before.sameAs(shot(text)));

        tap("COLOR");
        swatch(Color.RED, 0).performClick();
        tap("BWCOLOR");
        swatch(Color.GREEN, 1).performClick();
        // The slider is set after the second green swatch is chosen, and both colours must then
        // appear exactly in the drawn text.
        shown(SeekBar.class).get(0).setProgress(4);
        Bitmap seen = shot(text);
        assertTrue(has(seen, Color.RED));
        assertTrue(has(seen, Color.GREEN));
    }

    /**
     * Needs an exact pixel match with no tolerance. Scanning goes row by row and stops at the
     * first hit.
     */
    private static boolean has(Bitmap b, int color) {
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void anEffectLiesOverTheCollageUntilItIsTurnedOff() {
        tap("Effect");
        shown(ImageView.class).get(0).performClick();
        // The warm overlay is orange at 90 of 255.
        near(Color.rgb(90, 49, 165), seen(1, .5f, .5f));
        tap("None");
        near(Color.BLUE, seen(1, .5f, .5f));
    }

    @Test
    public void saveWritesTheCollageAsAJpegInTheGallery() {
        tap("Menu");
        tap("Save");
        idle(4100);
        // The gallery folder must hold exactly one file, named "layout" plus digits and ".jpg".
        File[] saved = new File(AppUtils.getSaveDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("layout\\d+\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(collage().getWidth(), jpeg.getWidth());
        // (160, 80) falls in the red cell and (160, 240) in the blue one, at the JPEG's own scale,
        // whose width matches the collage.
        near(Color.RED, jpeg.getPixel(160, 80));
        near(Color.BLUE, jpeg.getPixel(160, 240));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Photo saved"));
    }

    @Test
    public void shareOpensTheShareScreenWithTheSavedCollage() {
        tap("Share");
        idle(3100);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                editor.getString(R.string.saveSdcard) + "/layout.jpg").getPath(), AppUtils.savedPath);
        Bitmap jpeg = BitmapFactory.decodeFile(AppUtils.savedPath);
        near(Color.BLUE, jpeg.getPixel(160, 240));
    }

    @Test
    public void mailAndFacebookSendTheCollageToTheirAppOrSayItIsMissing() throws Exception {
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        // Only ACTION_SEND of image/jpeg resolves to the mail package. No resolve info is added
        // for Facebook, which leads to the missing-app toast.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), gmail);
        share("Email");
        // The mail intent is read from the EXTRA_INTENT of the started intent, not from the
        // started intent itself.
        Intent target = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", target.getPackage());
        assertEquals(AppUtils.savedPath, ((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new File(AppUtils.savedPath).exists());

        share("Facebook");
        assertEquals("Install facebook to share your image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    /** Taps a share entry of the menu and waits for its task, which works a second in the background. */
    private void share(String app) throws InterruptedException {
        tap("Menu");
        tap(app);
        // Covers the export's own delays before the dialog is checked.
        idle(3100);
        // Up to 100 rounds of a 50 ms real sleep plus 10 ms of idle, about five seconds of real
        // time. The sleep lets the background work finish, and the idle delivers its result to the
        // main thread.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            idle(10);
        }
    }

    @Test
    public void theMenuSlidesInAndOpensAboutAndTheStorePage() {
        tap("Menu");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.viewMenuLeft).getVisibility());
        tap("Rate");
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.obronor.photogrid", store.getDataString());
        assertEquals(View.GONE, editor.findViewById(R.id.viewMenuLeft).getVisibility());
        tap("Menu");
        tap("About");
        assertEquals(AboutActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnTheScreenOrBackClosesWhatIsOpenAndBackTwiceLeaves() throws Exception {
        tap("Border");
        touch(cells().get(0));
        assertTrue(cells().get(0).isActive());
        // A click on the editor area clears the selection and closes the border panel.
        editor.findViewById(R.id.mLayoutEditor).performClick();
        assertFalse(cells().get(0).isActive());
        assertEquals(0, shown(SeekBar.class).size());

        tap("Border");
        // The first back only closes the open panel. The second warns with a toast, and only the
        // third finishes the editor.
        back();
        assertEquals(0, shown(SeekBar.class).size());
        assertFalse(editor.isFinishing());
        back();
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        back();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backRightAfterALayoutChangeAsksToBePressedAgain() throws Exception {
        later();
        tap(">");
        // Even with nothing open, a back inside the change window gets the warning and does not
        // leave.
        back();
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void anExportThatCannotWriteItsFileClosesItsDialogAndSaysSo() throws Exception {
        // Plain files now occupy both export folder paths, so every export below fails to write.
        blockExportFolders();
        failed("Share", "Image can't share, Please try later");
        // Share is a button on the screen, while the other three exports sit in the menu, so the
        // menu is opened before each of them.
        tap("Menu");
        failed("Email", "Image can't share, Please try later");
        tap("Menu");
        failed("Facebook", "Image can't share, Please try later");
        tap("Menu");
        failed("Save", "Image can't save, Please try later");
    }

    /** Taps the export, lets it run and sees its dialog closed, the captured image let go and the toast. */
    private void failed(String export, String toast) {
        tap(export);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is taken right after the tap, while the export is still running, so it must
        // be the loading dialog.
        assertTrue(dialog instanceof LoadingDialog);
        idle(4100);
        assertFalse(dialog.isShowing());
        // The export name is the failure message, so a failing run shows which export kept its
        // drawing cache.
        assertFalse(export, holdsDrawingCache(decor()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolsTappedBeforeTheCollageIsBuiltDoNotStopTheEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Built without the inherited start, so no idle runs and the clicks below land before the
        // delayed set-up.
        editor = Robolectric.buildActivity(type, intent).setup().get();
        // clicked at once, before the collage is built 500 ms after onCreate
        for (TextView button : shown(TextView.class)) {
            if (Arrays.asList("Text", "Layout", "<", ">").contains(button.getText().toString())) {
                button.performClick();
            }
        }
        // Now the delayed set-up runs, and the editor must still answer a later "Text" tap with a
        // single text field.
        idle(1500);
        tap("Text");
        assertEquals(1, shown(EditText.class).size());
    }

    private void back() {
        // Sends both halves of a key press, down and then up, followed by idle so the handling
        // runs.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }
}
