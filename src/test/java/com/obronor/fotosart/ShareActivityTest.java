/*
 * Checks the share screen against a real file. setUp writes a 60 by 40 solid red PNG into the
 * app's files folder, points AppUtils.savedPath at it, and builds ShareActivity through its full
 * start, so each test works on a shown image. The tests drive the screen through click, which
 * finds a button by its text, or through lifecycle and Back calls. They then inspect the save
 * directory, the saved file, the latest dialog and the latest toast. Saving finishes after the
 * click, so the tests idle the main looper before reading the folder.
 */
package com.obronor.fotosart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.obronor.lib.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    ActivityController<ShareActivity> controller;
    ShareActivity activity;

    @Before
    public void setUp() throws Exception {
        // Solid red lets the saved copy be checked at one pixel even after JPEG compression, and
        // 60 by 40 lets the test tell width from height.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved.png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Set before the activity is built so the screen opens with this file;
        // backDeletesSavedImage later checks this same path.
        AppUtils.savedPath = file.getPath();
        controller = Robolectric.buildActivity(ShareActivity.class).setup();
        activity = controller.get();
    }

    /** Clicks the layout's button with this word, as a finger would. */
    void click(String word) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view with the word is required, so a second match or a renamed button fails
        // here rather than clicking the wrong view.
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    @Test
    public void saveWritesJpegOfShownImageIntoSaveDirectory() {
        click("Save");
        // The save completes after the click returns; two seconds of main-looper time let its
        // posted work run before the folder is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        File[] saved = new File(AppUtils.getSaveDirectory()).listFiles();
        assertEquals(1, saved.length);
        // The name is fourteen digits followed by .jpg, with no prefix.
        assertTrue(saved[0].getName().matches("\\d{14}\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap copy = BitmapFactory.decodeFile(saved[0].getPath(), options);
        // outMimeType shows the source PNG was re-encoded as JPEG and not copied as is.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(60, copy.getWidth());
        assertEquals(40, copy.getHeight());
        // JPEG is lossy, so the middle pixel is checked with margins: red above 240 and green
        // below 15 still mean the red source.
        assertTrue(Color.red(copy.getPixel(30, 20)) > 240 && Color.green(copy.getPixel(30, 20)) < 15);
    }

    @Test
    public void screenClosedWhileSavingClosesItsDialogAndStillSaves() {
        click("Save");
        // Tearing the screen down straight after the click, with no idle between, ends it while
        // the save is still pending.
        controller.pause().stop().destroy();
        // The latest dialog, the one Save opened, must already be closed by the teardown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Idling after destroy lets the pending save run, and it must still write its file.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(1, new File(AppUtils.getSaveDirectory()).listFiles().length);
    }

    @Test
    public void backDeletesSavedImage() {
        // Back removes the file at savedPath and finishes the screen.
        activity.onBackPressed();

        assertFalse(new File(AppUtils.savedPath).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareToMissingAppAsksToInstallIt() {
        // The app behind this button is not installed on the test device, so the expected answer
        // is a toast naming it.
        click("Twitter");

        assertEquals("Install Twitter to share your image", ShadowToast.getTextOfLatestToast());
    }
}
