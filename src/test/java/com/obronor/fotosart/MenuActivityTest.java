/*
 * Checks where each MenuActivity button leads and how Back behaves. openMenu clears the static
 * PanelHolder.openPanel and runs the main looper for four seconds before building the menu, click
 * requires exactly one view with the word, and started reports the next started intent as its
 * class name or, with no component, as its action and data. Results from the picker and the camera
 * are fed back through the shadow activity to check the editor they open.
 */
package com.obronor.fotosart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.obronor.lib.listener.ToolListener;
import com.obronor.lib.panel.FontPanel;
import com.obronor.lib.panel.PanelHolder;
import com.obronor.main.MainCollage11Activity;
import com.obronor.main.MainCollageActivity;
import com.obronor.main.MainFreArt11Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    MenuActivity menu;

    @Before
    public void openMenu() {
        // A panel left open by an earlier test would otherwise take the first Back press.
        PanelHolder.openPanel = null;
        // the menu opens after the 4 s splash
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** Clicks the menu's button with this word, as a finger would. */
    void click(String word) {
        ArrayList<View> found = new ArrayList<View>();
        menu.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // The word is the failure message, and more than one match fails too, so each label must
        // be unique on screen.
        assertEquals(word, 1, found.size());
        found.get(0).performClick();
    }

    String started(String word) {
        click(word);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Intents without a component, such as the picker action, come back as action and data,
        // where null means no data.
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                                             : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void eachButtonStartsWhatItNames() {
        assertEquals(MainFreArt11Activity.class.getName(), started("Master collage"));
        assertEquals(FramesActivity.class.getName(), started("Online frames"));
        assertEquals(MagCoverActivity.class.getName(), started("Magazine covers"));
        assertEquals(AboutActivity.class.getName(), started("About"));
        // Both collage buttons start the picker by its action, not by a class, so any activity
        // with that filter can answer.
        assertEquals("pic.ACTION_MULTIPLE_PICK null", started("Shape collage"));
        assertEquals("pic.ACTION_MULTIPLE_PICK null", started("Collage from gallery"));
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/developer?id=ExampleDeveloper",
                     started("More apps"));
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.obronor.photogrid",
                     started("Rate"));
    }

    @Test
    public void pickedPicturesOpenCollageEditor() {
        click("Collage from gallery");
        ShadowActivity.IntentForResult picker = shadowOf(menu).getNextStartedActivityForResult();
        String[] paths = {"/sdcard/a.jpg", "/sdcard/b.jpg"};
        // The picker's paths must reach the editor unchanged in its all_path extra.
        shadowOf(menu).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));

        Intent editor = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainCollage11Activity.class.getName(), editor.getComponent().getClassName());
        assertArrayEquals(paths, editor.getStringArrayExtra("all_path"));
    }

    @Test
    public void cameraPhotoOpensCollageEditor() throws Exception {
        click("Collage from camera");
        ShadowActivity.IntentForResult camera = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        String photo = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Creates the file at the camera's output path, as a camera app would, before the OK
        // result arrives with no data.
        new FileOutputStream(new File(photo)).close();
        shadowOf(menu).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent editor = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainCollageActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the single camera path as a one-element all_path array.
        assertArrayEquals(new String[] {photo}, editor.getStringArrayExtra("all_path"));
    }

    void back(long atMillis) {
        // Key times are offsets from now written into the event; the looper clock is not advanced.
        long time = SystemClock.uptimeMillis() + atMillis;
        menu.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        back(0);
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        // 2500 ms after the first press is too late to exit.
        back(2500);
        assertFalse(menu.isFinishing());
        // 4000 ms is 1500 ms after the previous press, within two seconds, so the menu finishes.
        back(4000);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void backClosesOpenPanelFirst() {
        RelativeLayout strip = new RelativeLayout(menu);
        FontPanel panel = new FontPanel(menu, strip, (ToolListener) null);
        panel.show();
        // The first Back only closes the panel.
        back(0);
        assertFalse(panel.isShowing());
        back(100);
        // A second Back 100 ms later does not exit, so the press that closed the panel did not
        // count as the first of two.
        assertFalse(menu.isFinishing());
    }
}
