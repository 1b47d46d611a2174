package com.obronor.main;

import static com.obronor.fotosart.ServerTestCase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.obronor.canvas.BackgroundItem;
import com.obronor.canvas.CurrentSelection;
import com.obronor.canvas.LayoutCanvas;
import com.obronor.canvas.PhotoItem;
import com.obronor.canvas.TextItem;
import com.obronor.fotosart.AboutActivity;
import com.obronor.fotosart.ServerTestCase.Condition;
import com.obronor.fotosart.ShareActivity;
import com.obronor.lib.adapter.FrameAdapter;
import com.obronor.lib.model.FrameList;
import com.obronor.lib.model.ImageLayer;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.lib.utils.AppUtils;
import com.obronor.lib.utils.LoadingDialog;
import com.obronor.menu.FramePanel;
import com.obronor.menu.GalleryPanel;
import com.obronor.menu.ToolPanel;
import com.obronor.photogrid.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests of the frames, cover and free-art editors share: the editor's buttons and the
 * panel shown last, taps and drags through the window, and the colours that are drawn.
 */
public abstract class EditorScreenTestCase extends EditorTestCase {

    /** The editor under test, one of a pair: the newer device's and the older device's. */
    final Class<? extends Activity> editor;
    /**
     * Every helper that reaches the window reads this, so it stays null, and they fail, until a
     * test or one of the openers here sets it.
     */
    Activity activity;
    /** The photo server's list, as the frames or covers screen holds it. */
    FrameList frames;

    EditorScreenTestCase(Class<? extends Activity> editor) {
        this.editor = editor;
    }

    /**
     * The photo server's frames or covers of the data folder as their screen holds them; returns
     * the one at index, tapped, with its picture.
     */
    ImageLayer tapped(String folder, int index) throws Exception {
        // The path is relative, so it resolves against the directory the tests are run from.
        File data = new File("stubs/server/data").getAbsoluteFile();
        frames = new FrameList();
        frames.baseUrl = "file://" + data + "/";
        frames.frames = new ArrayList<ImageLayer>();
        // The folder holds entries 1.json to 3.json, so index must be 0, 1 or 2.
        for (int id = 1; id <= 3; id++) {
            byte[] json = Files.readAllBytes(new File(data, folder + "/" + id + ".json").toPath());
            frames.frames.add(new Gson().fromJson(new String(json, "UTF-8"), ImageLayer.class));
        }
        // The adapter is built over the list as the screen builds it; the instance itself is not
        // kept.
        new FrameAdapter(RuntimeEnvironment.getApplication(), frames, frames.baseUrl);
        ImageLayer tapped = frames.frames.get(index);
        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
        // layer without a picture.
        tapped.setBitmap(BitmapFactory.decodeFile(new File(data, tapped.getImagePath()).getPath()));
        return tapped;
    }

    LayoutCanvas canvas() {
        // Fails with none or with several canvases, as while one layout replaces another.
        List<LayoutCanvas> found = all(decor(), LayoutCanvas.class);
        assertEquals(1, found.size());
        return found.get(0);
    }

    PhotoItem slot(int i) {
        // Slots are counted in layout order; an index past the last slot throws.
        return all(canvas(), PhotoItem.class).get(i);
    }

    /** A photo of one colour in the slot, and the slot selected. */
    PhotoItem photo(int i, int color) {
        PhotoItem slot = slot(i);
        slot.setBitmap(solid(color));
        // Tapping the slot is what selects it.
        tap(slot);
        return slot;
    }

    /**
     * The canvas of the layout at index, fitted into the editor area by its height and centred;
     * the list screen's hand-off is taken.
     */
    LayoutCanvas fitted(int index, ImageLayer handOff) {
        LayoutCanvas canvas = canvas();
        View area = activity.findViewById(R.id.mLayoutEditor);
        assertSame(frames.frames.get(index), canvas.getLayer());
        // The caller passes the hand-off as it stands after set-up; it must be gone by now.
        assertNull(handOff);
        assertEquals(area.getHeight(), canvas.getHeight());
        // The canvas keeps a 300 by 400 ratio, within 1 px of rounding: a height of 800 gives a
        // width of 600.
        assertEquals(canvas.getHeight() * 300 / 400, canvas.getWidth(), 1);
        // Centred across the area: an area 1080 wide with a canvas 600 wide puts its left edge at
        // 240.
        assertEquals((area.getWidth() - canvas.getWidth()) / 2, canvas.getLeft(), 1);
        return canvas;
    }

    /**
     * Taps a layout of the layout panel, or an arrow, and waits for the new layout at index (the
     * editor ignores a change within 500 ms of the last).
     */
    void change(View tapped, int index) throws Exception {
        // Kept so the wait below can see the change by identity.
        final ImageLayer before = canvas().getLayer();
        // Real time rather than looper time, since the 500 ms between changes passes on the wall
        // clock, which idle does not move.
        Thread.sleep(500);
        tap(tapped);
        waitFor(new Condition() {
            public boolean holds() {
                // Identity, not equality: the editor sets one of the list's own layer objects.
                return canvas().getLayer() != before;
            }
        });
        // Lets the main looper finish the change before the layer is checked.
        idle(300);
        // Must be the very object at index in the list, not a copy.
        assertSame(frames.frames.get(index), canvas().getLayer());
    }

    /** The editor opened, then made again as on a rotation: its state saved, a new one restored. */
    void openedAndRecreated() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor)).setup();
        idle(1500);
        // recreate saves the state, ends this instance and restores it into a new one; only the
        // new one is kept.
        activity = controller.recreate().get();
        idle(1500);
    }

    /** Text, < and > clicked before the delayed set-up has placed the hand-off, which then comes. */
    void clicksBeforeTheSetUp() {
        // No idle after set-up, so the clicks below land before the delayed set-up runs.
        activity = Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor)).setup().get();
        for (String word : new String[] {"Text", "<", ">"}) {
            // performClick rather than tap, because tap idles the looper and could let the set-up
            // run first.
            button(decor(), word).performClick();
        }
        idle(1500);
    }

    /** The ToolPanel's tab (gallery, frame, mask, sticker) and its cells. */
    List<View> tab(int button) {
        press("Photos");
        return panelTab(button);
    }

    /** The tab of the tool panel that the selected item's GALLERY opens, the item still selected. */
    List<View> selectedTab(int button) {
        press("GALLERY");
        return panelTab(button);
    }

    private List<View> panelTab(int button) {
        ToolPanel panel = all(decor(), ToolPanel.class).get(0);
        // The first four shown cells are the tab buttons, so button picks one of them.
        tap(cells(panel).get(button));
        // Read again after the tap, since the tab's content has changed.
        List<View> found = cells(panel);
        // Drops the four tab buttons; fewer than four shown cells makes this throw.
        return found.subList(4, found.size());
    }

    /** The free items on the canvas shown. */
    List<BackgroundItem> items() {
        return all(decor(), BackgroundItem.class);
    }

    /** Drags the sticker cell to the slot's corner; returns the new item, under the finger. */
    BackgroundItem dropSticker(View cell, View slot) {
        // This is the slot's middle; the checks below move from it to 8 px inside the top right
        // corner.
        int[] corner = center(slot);
        drag(cell, slot);
        // The new item is the last one in layout order.
        BackgroundItem dropped = items().get(items().size() - 1);
        // For a slot 200 by 100 whose middle is (300, 400), the item must land at (392, 358),
        // within 2 px.
        assertEquals(corner[0] + slot.getWidth() / 2 - 8, center(dropped)[0], 2);
        assertEquals(corner[1] - slot.getHeight() / 2 + 8, center(dropped)[1], 2);
        return dropped;
    }

    /** Drags the frame cell over the slot, which is outlined while the frame would land on it. */
    void dropOutlined(View cell, View slot) {
        // The finger is still down here, so the outline is checked while the drag goes on.
        int[] at = dragOver(cell, slot);
        // The slot's left and top are relative to its parent, read here as canvas coordinates, so
        // the slot must be a child of the canvas.
        assertColor(Color.rgb(255, 140, 0), drawn(canvas()).getPixel(slot.getLeft() + 1, slot.getTop() + 30));
        // Lifting at the same point finishes the drop.
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** The selected item, of rgb(0, 200, 255): FILTER, then a grey filter, then an amber overlay. */
    void filter(View item, View canvas) {
        press("FILTER");
        List<View> filters = cells();
        // The first filter turns the blue-green item grey.
        tap(filters.get(0));
        assertColor(Color.rgb(146, 146, 146), middleOf(drawn(canvas), item));
        // The fifth cell lays the amber over the original colour, not over the grey.
        tap(filters.get(4));
        assertColor(Color.rgb(0, 157, 100), middleOf(drawn(canvas), item));
    }

    /** The crop editor gets the slot's photo and answers with one of the colour. */
    void crop(PhotoItem slot, int color) {
        press("CROP");
        // Reads the next launch that waits for a result, so an earlier unread launch would be
        // taken instead.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainEditorActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The editor hands the photo over through the static field, as this same instance.
        assertSame(slot.getBitmap(), MainEditorActivity.sharedBitmap);
        // The result intent below is empty, so the answer travels only through this field, which
        // must be set before the result.
        MainEditorActivity.sharedBitmap = solid(color);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /** The camera app writes a photo of the colour where the editor asks. */
    void camera(int color) throws Exception {
        press("CAMERA");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The editor names the file the camera must write.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // getPath assumes a file URI.
        FileOutputStream out = new FileOutputStream(output.getPath());
        solid(color).compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // No data comes back, so the editor can only read the file it named.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    EditText textField() {
        // The first EditText of the text tools panel.
        return all(activity.findViewById(R.id.mViewTools50), EditText.class).get(0);
    }

    /** Words written in the text panel with no text selected: the new text item, selected, returned. */
    TextItem write(String words) {
        press("Text");
        textField().setText(words);
        idle(10);
        List<TextItem> texts = all(decor(), TextItem.class);
        // Exactly one: no text existed before and the words made one.
        assertEquals(1, texts.size());
        assertEquals(words, texts.get(0).getText());
        // The new text is the selection.
        assertSame(texts.get(0), CurrentSelection.selected);
        return texts.get(0);
    }

    /** The selected text's TEXT shows its words in the field, where they are changed. */
    void rewrite(TextItem text, String words) {
        String before = text.getText();
        press("TEXT");
        assertTrue(textField().isShown());
        // The field starts with the text's words.
        assertEquals(before, textField().getText().toString());
        textField().setText(words);
        // The same item changes in place; the count below proves none was added.
        assertEquals(words, text.getText());
        assertEquals(1, all(decor(), TextItem.class).size());
    }

    /** The selected text's font, colour, and outline colour and thickness, each seen drawn. */
    void restyle(TextItem text) {
        Bitmap before = drawn(text);
        press("FONT");
        tap(cells().get(1));
        assertFalse(before.sameAs(drawn(text)));

        press("COLOR");
        // Needs a text with no red in it before the colour is picked.
        assertEquals(0, count(drawn(text), Color.RED));
        tap(cells().get(2));
        assertTrue(count(drawn(text), Color.RED) > 0);

        press("BWCOLOR");
        List<View> swatches = cells();
        // Counted from the middle of the swatch list, so the cell moves with its length: 30
        // swatches give index 20.
        tap(swatches.get(swatches.size() / 2 + 5));
        int outline = count(drawn(text), Color.GREEN);
        assertTrue(outline > 0);
        // A thicker outline must show strictly more green than the thinner one.
        all(decor(), SeekBar.class).get(0).setProgress(6);
        assertTrue(count(drawn(text), Color.GREEN) > outline);
    }

    /** The image the share screen shows, once the editor has saved it and opened that screen. */
    Bitmap shared() {
        // Nothing may start at once: the editor saves first.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(3000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        // Built with the editor's own intent, as the system would build it.
        Activity share = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        ImageView shown = (ImageView) share.findViewById(R.id.imageView1);
        // The cast assumes the share screen shows a BitmapDrawable.
        return ((BitmapDrawable) shown.getDrawable()).getBitmap();
    }

    /** The side menu's Share: the image shown on the share screen. */
    Bitmap sharedFromMenu() {
        press("Menu");
        tap(button(activity.findViewById(R.id.mMenu), "Share"));
        return shared();
    }

    /** Email from the side menu; returns what the editor sends to the mail app, there as on Gmail. */
    Intent email() throws Exception {
        ComponentName mail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        // A mail app registered for image sends, so the editor can find one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        press("Menu");
        press("Email");
        // Looper time alone may not end the export, so the wait below also polls until a launch
        // appears.
        idle(3000);
        final ShadowActivity shadow = shadowOf(activity);
        waitFor(new Condition() {
            public boolean holds() {
                // peek leaves the intent for the get below.
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The editor wraps its send in a chooser; the send itself is the extra.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", sent.getPackage());
        return sent;
    }

    /** Facebook from the side menu, with no Facebook app: a toast asks to install it. */
    void facebook() throws Exception {
        press("Menu");
        press("Facebook");
        idle(3000);
        waitFor(new Condition() {
            public boolean holds() {
                return "Install facebook to share your image".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Without the app, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The selected photo's GALLERY and FRAMES open those tabs of the tool panel. */
    void galleryAndFramesOpen() {
        press("GALLERY");
        ToolPanel panel = all(decor(), ToolPanel.class).get(0);
        assertTrue(panel.isPanelVisible());
        assertTrue(all(panel, GalleryPanel.class).get(0).isShown());
        press("FRAMES");
        assertTrue(all(panel, FramePanel.class).get(0).isShown());
        // FRAMES replaces the gallery in the panel rather than adding to it.
        assertFalse(all(panel, GalleryPanel.class).get(0).isShown());
    }

    /** Save in the side menu; returns the one JPEG it writes into the gallery, said by a toast. */
    Bitmap saved() {
        press("Menu");
        press("Save");
        idle(4000);
        assertEquals("Photo saved to phone storage or SD card (Pictures)", ShadowToast.getTextOfLatestToast());
        // The save folder must start empty for exactly one file to be found.
        File[] saved = new File(AppUtils.getSaveDirectory()).listFiles();
        assertEquals(1, saved.length);
        // "layout", 8 digits, 6 digits, then ".jpg".
        assertTrue(saved[0].getName().matches("layout\\d{8}\\d{6}\\.jpg"));
        return BitmapFactory.decodeFile(saved[0].getPath());
    }

    /** Share, then Email, Facebook and Save in the side menu, none able to write: each closes its dialog and says so. */
    void exportsFail() throws Exception {
        // Must run before the first export, which would otherwise make the folders.
        blockExportFolders();
        exportFails("Share", "Image can't share, Please try later");
        exportFails("Email", "Image can't share, Please try later");
        exportFails("Facebook", "Image can't share, Please try later");
        exportFails("Save", "Image can't save, Please try later");
    }

    private void exportFails(String word, String toast) {
        // Share sits in the toolbar; the other exports are in the side menu, which closes after
        // each.
        if (!word.equals("Share")) {
            press("Menu");
        }
        press(word);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loading dialog must be up right after the press.
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        idle(4100);
        // The word names the export in the failure message.
        assertFalse(word, dialog.isShowing());
        // The captured bitmap must be released even when writing fails.
        assertFalse(word, holdsDrawingCache(decor()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Rate in the side menu opens the app's store page and closes the menu. */
    void rate() {
        press("Menu");
        press("Rate");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obronor.photogrid", store.getDataString());
        // Rate also closes the side menu.
        assertEquals(View.GONE, activity.findViewById(R.id.viewMenuLeft).getVisibility());
    }

    /** The side menu slides in, and its About opens the about screen. */
    void about() {
        press("Menu");
        assertTrue(activity.findViewById(R.id.mMenu).isShown());
        press("About");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tap beside the layout, on the editor area, closes the open panel and ends the selection. */
    void tapBeside(PhotoItem slot) {
        assertTrue(PanelHolder.openPanel.isShowing());
        // (5, 5) of the window must lie on the editor area and outside the layout.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        idle(10);
        assertFalse(PanelHolder.openPanel.isShowing());
        assertFalse(slot.isActive());
    }

    /** The side menu, opened, closes on a tap on the dimmed screen beside it. */
    void menuClosesOnATapBesideIt() {
        press("Menu");
        // (300, 100) of the window must lie on the dimmed part, outside the menu.
        touch(MotionEvent.ACTION_DOWN, 300, 100);
        touch(MotionEvent.ACTION_UP, 300, 100);
        idle(10);
        assertEquals(View.GONE, activity.findViewById(R.id.viewMenuLeft).getVisibility());
    }

    /**
     * Back closes the open panel, then ends the selection of the slot, then asks to be pressed
     * again; a second press leaves.
     */
    void backThrough(PhotoItem slot) {
        assertTrue(PanelHolder.openPanel.isShowing());
        back();
        assertFalse(PanelHolder.openPanel.isShowing());
        // The first Back closes only the panel; the slot stays selected.
        assertTrue(slot.isActive());
        back();
        assertFalse(slot.isActive());
        back();
        // With nothing open, the third Back only warns.
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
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
        // Depth-first in layout order, the first match wins; the text must match exactly, so
        // "Text" and "TEXT" are different buttons.
        for (Button b : all(root, Button.class)) {
            if (b.getText().toString().equals(word)) {
                return b;
            }
        }
        // A missing button fails the test with its word.
        throw new AssertionError("no button " + word);
    }

    /** Presses the button with the word: the toolbar's, the side menu's, or the canvas's. */
    void press(String word) {
        tap(button(decor(), word));
    }

    /** The taps of the panel shown last, which lies on top of the editor area. */
    List<View> cells() {
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.mainDemo);
        // The last child of the main view is the panel shown last, drawn on top.
        return cells(main.getChildAt(main.getChildCount() - 1));
    }

    static List<View> cells(View panel) {
        List<View> found = new ArrayList<View>();
        for (View v : all(panel, View.class)) {
            // Only views that are clickable and shown now count, so the list follows what is
            // visible at the moment.
            if (v.hasOnClickListeners() && v.isShown()) {
                found.add(v);
            }
        }
        return found;
    }

    /** The middle of the view in the window, once it is scrolled into sight. */
    static int[] center(View v) {
        // Scrolled into sight first, so the middle is a point on screen that a touch can reach.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle(10);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Integer halves: a view 41 wide at x 100 gives 120.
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
        // The editors lift the item 45 dp above the finger, so the finger goes that far lower: a
        // middle at y 400, a height of 100 and density 1.5 give 400 + 67 - 50 + 8 = 425.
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

    /** A press of Back, stamped with the time on the device's clock as a real key event is. */
    void back() {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    static Bitmap drawn(View v) {
        // createBitmap throws for a width or height of 0, so v must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour of the middle of the slot in the image. */
    int middleOf(Bitmap image, View slot) {
        // The slot's left and top are relative to its parent, so image must be drawn from that
        // parent.
        return image.getPixel(slot.getLeft() + slot.getWidth() / 2, slot.getTop() + slot.getHeight() / 2);
    }

    static void assertColor(int expected, int actual) {
        // The sum of the four channel differences, alpha included, must stay under 24: (150, 140,
        // 146) against (146, 146, 146), both opaque, is 10.
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) + Math.abs(Color.alpha(expected) - Color.alpha(actual));
        assertTrue(String.format("#%08x, not #%08x", actual, expected), off < 24);
    }

    /** How many pixels of the image are near the colour. */
    static int count(Bitmap image, int color) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int p = image.getPixel(x, y);
                // Colour must be within 30 summed over red, green and blue, and the pixel fully
                // opaque, so half-covered edge pixels never count.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 30 && Color.alpha(p) == 255) {
                    n++;
                }
            }
        }
        return n;
    }
}
