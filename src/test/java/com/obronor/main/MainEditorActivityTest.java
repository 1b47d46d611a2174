/*
 * Tests `MainEditorActivity`, the crop and turn editor, in its two start modes. In the first, a
 * photo is handed in through the static `sharedBitmap`; Done returns the crop through that same
 * field with `RESULT_OK` and finishes. In the second, no photo is given, so the editor starts a
 * picker for a result and Done saves a JPEG, shows a toast and stays open. The helpers build a
 * four-colour bitmap with known quarters, answer the picker, click buttons by their text and drag
 * a finger. `clearEditor` resets the shared statics before each test.
 */
package com.obronor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.obronor.fotosart.StartActivity;
import com.obronor.lib.utils.AppUtils;
import com.obronor.photogrid.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainEditorActivityTest extends EditorTestCase {

    /**
     * Resets all three statics so no state leaks between tests. `sharedBitmap` picks the start
     * mode, `adLoaded` decides whether the ad follows a save, and `savedPath` holds the file of
     * the last save.
     */
    @Before
    public void clearEditor() {
        MainEditorActivity.sharedBitmap = null;
        StartActivity.adLoaded = false;
        AppUtils.savedPath = null;
    }

    /** 200 x 100: red, blue on top; green, yellow below. */
    static Bitmap quarters() {
        // `ARGB_8888` keeps each `setPixel` colour exact for the later checks.
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            // `i / 2` picks the row half and `i % 2` the column half; for example, i = 3 (yellow)
            // fills x 100 to 199 and y 50 to 99.
            for (int y = i / 2 * 50; y < i / 2 * 50 + 50; y++) {
                for (int x = i % 2 * 100; x < i % 2 * 100 + 100; x++) {
                    b.setPixel(x, y, colors[i]);
                }
            }
        }
        return b;
    }

    /** As an editor's EDITCROP starts it: the photo handed in through sharedBitmap. */
    static MainEditorActivity editing(Bitmap photo) {
        MainEditorActivity.sharedBitmap = photo;
        // The intent carries nothing; the photo arrives only through the static field.
        return start(MainEditorActivity.class, new Intent());
    }

    /** As started with no photo: the picker opens and answers with the picture at path. */
    static MainEditorActivity picking(String path) {
        MainEditorActivity activity = start(MainEditorActivity.class, new Intent());
        // The first pick always uses request code 0.
        pick(activity, 0, path);
        return activity;
    }

    /** Answers the picker the activity started last, with request code, picture, or cancel (null). */
    static void pick(Activity activity, int request, String path) {
        // Takes the next start-for-result recorded on the activity and checks it is the picker
        // with the expected request code.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("pic.ACTION_PICK", picker.intent.getAction());
        assertEquals(request, picker.requestCode);
        // A null path answers `RESULT_CANCELED` with no data; otherwise `RESULT_OK` with the path
        // under `"single_path"`.
        shadowOf(activity).receiveResult(picker.intent, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                path == null ? null : new Intent().putExtra("single_path", path));
        idle(100);
    }

    static void click(Activity activity, String word) {
        // Clicks the first button whose text matches exactly, then idles so its work runs; fails
        // if no button has that text.
        for (Button b : all(activity.getWindow().getDecorView(), Button.class)) {
            if (word.equals(b.getText().toString())) {
                b.performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no button " + word);
    }

    /** Done on a handed-in photo: the crop comes back through sharedBitmap. */
    static Bitmap done(MainEditorActivity activity) {
        click(activity, "Done");
        // In handed-in mode Done must set `RESULT_OK` and finish.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return MainEditorActivity.sharedBitmap;
    }

    /** Done on a picked picture: waits for the save and returns the saved JPEG. */
    static Bitmap saved(MainEditorActivity activity) throws Exception {
        click(activity, "Done");
        // The save may end on another thread, so this polls up to 60 times (sleeping 100 ms and
        // idling each time) until a toast appears.
        for (int i = 0; i < 60 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals("Photo saved on your device.", ShadowToast.getTextOfLatestToast());
        // In picked mode the editor stays open after saving.
        assertFalse(activity.isFinishing());
        return BitmapFactory.decodeFile(AppUtils.savedPath);
    }

    static void assertColor(int expected, int actual) {
        // The message is the actual colour in hex; alpha is ignored, and each channel may differ
        // from the expected one by at most 19.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 20
                && Math.abs(Color.green(expected) - Color.green(actual)) < 20
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20);
    }

    @Test
    public void rotationsTurnThePhotoByAQuarter() {
        MainEditorActivity activity = editing(quarters());
        click(activity, "Right");
        Bitmap right = done(activity);
        // A quarter turn swaps the sides, so 200 × 100 becomes 100 × 200.
        assertEquals(100, right.getWidth());
        assertEquals(200, right.getHeight());
        // Turning right moves the left column to the top: green (bottom left) now sits top left
        // and red top right.
        assertColor(Color.GREEN, right.getPixel(10, 10));
        assertColor(Color.RED, right.getPixel(90, 10));

        activity = editing(quarters());
        click(activity, "Left");
        Bitmap left = done(activity);
        assertEquals(100, left.getWidth());
        // Turning left brings blue (top right) to the top left and sends red to the bottom left.
        assertColor(Color.BLUE, left.getPixel(10, 10));
        assertColor(Color.RED, left.getPixel(10, 190));
    }

    @Test
    public void flipsMirrorThePhoto() {
        MainEditorActivity activity = editing(quarters());
        click(activity, "Flip H");
        Bitmap mirrored = done(activity);
        // A horizontal flip swaps columns: blue moves to the top left and yellow to the bottom
        // left.
        assertColor(Color.BLUE, mirrored.getPixel(10, 10));
        assertColor(Color.YELLOW, mirrored.getPixel(10, 90));

        activity = editing(quarters());
        click(activity, "Flip V");
        Bitmap upsideDown = done(activity);
        // A vertical flip swaps rows: green moves to the top left and yellow to the top right.
        assertColor(Color.GREEN, upsideDown.getPixel(10, 10));
        assertColor(Color.YELLOW, upsideDown.getPixel(190, 10));
    }

    @Test
    public void theFingerMovesAndResizesTheCropFrame() {
        MainEditorActivity activity = editing(quarters());
        CropImageView view = (CropImageView) activity.findViewById(R.id.mImageViewMainCrop);
        // The photo is fitted uniformly and centred in the view. For a 400 × 400 view: scale =
        // min(2, 4) = 2, so the image is 400 × 200 with left 0 and top 100.
        float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
        float left = (view.getWidth() - 200 * scale) / 2;
        float top = (view.getHeight() - 100 * scale) / 2;
        // the bottom-right corner to the middle, then the frame from inside 100 px to the right
        drag(view, left + 200 * scale, top + 100 * scale, left + 100 * scale, top + 50 * scale);
        drag(view, left + 50 * scale, top + 25 * scale, left + 150 * scale, top + 25 * scale);
        // After the two drags the frame covers exactly the blue top-right quarter, so the crop is
        // 100 × 50 and blue at both corners.
        Bitmap crop = done(activity);
        assertEquals(100, crop.getWidth(), 1);
        assertEquals(50, crop.getHeight(), 1);
        assertColor(Color.BLUE, crop.getPixel(5, 5));
        assertColor(Color.BLUE, crop.getPixel(crop.getWidth() - 5, crop.getHeight() - 5));
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // All events share one down time; four moves at 10 ms steps go in quarter steps, so 0 to
        // 100 passes 25, 50, 75 and 100, before an up at +50 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(100);
    }

    @Test
    public void donePicturePickedIsSavedAsItWasEdited() throws Exception {
        // `picture` returns the path of a red JPEG, which is what the picker is answered with.
        MainEditorActivity activity = picking(picture("red.jpg", Color.RED));
        click(activity, "Right");
        Bitmap saved = saved(activity);
        File file = new File(AppUtils.savedPath);
        // The save goes into the `saveSdcard` folder of external storage, with a 14-digit name
        // ending in `.jpg`.
        assertEquals(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.saveSdcard)),
                file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("\\d{14}\\.jpg"));
        // After the right turn the saved image is 150 × 200, the picked picture's sides swapped.
        assertEquals(150, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertColor(Color.RED, saved.getPixel(75, 100));
        // With `adLoaded` false the last dialog must not be showing.
        assertFalse("no ad without the start flag", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void galleryPicksAnotherPictureAndACancelledPickKeepsIt() throws Exception {
        MainEditorActivity activity = picking(picture("red.jpg", Color.RED));
        click(activity, "Gallery");
        // Picks made through Gallery use request code 1, unlike the first pick.
        pick(activity, 1, picture("blue.jpg", Color.BLUE));
        click(activity, "Gallery");
        // Cancelling a later pick keeps the blue picture and leaves the editor open.
        pick(activity, 1, null);
        assertFalse(activity.isFinishing());
        assertColor(Color.BLUE, saved(activity).getPixel(100, 75));
    }

    @Test
    public void cancellingTheFirstPickClosesTheEditor() {
        MainEditorActivity activity = start(MainEditorActivity.class, new Intent());
        // Cancelling the very first pick leaves nothing to edit, so the editor finishes.
        pick(activity, 0, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreadablePictureShowsTheDialogWhoseCloseFinishes() throws Exception {
        File notAPicture = new File(Environment.getExternalStorageDirectory(), "note.jpg");
        // An empty file named `.jpg` cannot be decoded as a picture.
        notAPicture.createNewFile();
        MainEditorActivity activity = picking(notAPicture.getPath());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Can't open pictures from SD card!", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Only the dialog's positive button finishes the editor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFullScreenAdFollowsASaveWhenTheStartFlagAllowsIt() throws Exception {
        StartActivity.adLoaded = true;
        saved(picking(picture("red.jpg", Color.RED)));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Two dialogs were shown, and the latest one, the ad, is still showing.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
