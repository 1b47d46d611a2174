/*
 * Drives PickerActivity as the app reaches it: picture writes small image files under external
 * storage, start resolves the action through the package manager before building the activity, and
 * tap and the done button act on the grid in the activity's root layout. The tests read the result
 * code and the all_path and single_path extras back from the shadow activity. In the multiple-pick
 * layout the grid is the root's second child after the done button; in the single-pick layout it
 * is the first.
 */
package com.mylib.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /** Writes a small picture under external storage and returns its path. */
    public static String picture(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The extension picks the format, PNG for .png and JPEG at quality 90 otherwise, so the
        // file's bytes match its name.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
              .compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                                              : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    /** Starts the picker the way the app does, through the manifest's intent filter. */
    private static PickerActivity start(String action) {
        Intent intent = new Intent(action);
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                                        .resolveActivity(intent, 0).activityInfo.name;
        // Fails if the manifest's intent filter sends this action to any other activity.
        assertEquals(PickerActivity.class.getName(), name);
        PickerActivity activity = Robolectric.buildActivity(PickerActivity.class, intent)
                                             .setup().get();
        // Runs the work the activity posted to the main looper, so the grid is filled before the
        // test taps it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static LinearLayout root(Activity activity) {
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void tap(GridView grid, int position) {
        // The position doubles as the row id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void multiplePickReturnsTheTickedPathsInOrder() throws IOException {
        String a = picture("DCIM/Camera/a.jpg");
        String b = picture("Pictures/b.png");
        String c = picture("Pictures/c.png");
        PickerActivity activity = start("pic.ACTION_MULTIPLE_PICK");
        GridView grid = (GridView) root(activity).getChildAt(1);

        // Grid positions 0, 1, 2 hold a, b, c; ticking c, a, b and then a again leaves c and b
        // ticked, in that order.
        tap(grid, 2);
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 0);
        root(activity).getChildAt(0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[] {c, b},
                          shadowOf(activity).getResultIntent().getStringArrayExtra("all_path"));
        // Position 0 is a, so the result order follows the ticks rather than the grid.
        assertEquals(a, grid.getItemAtPosition(0));
    }

    @Test
    public void doneWithNothingTickedCancels() throws IOException {
        picture("Pictures/b.png");
        PickerActivity activity = start("pic.ACTION_MULTIPLE_PICK");

        root(activity).getChildAt(0).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void singlePickReturnsTheTappedPath() throws IOException {
        picture("Pictures/b.png");
        String c = picture("Pictures/c.png");
        PickerActivity activity = start("pic.ACTION_PICK");

        // Position 1 is c here, since b is at 0; a single tap both sets the result and finishes
        // the activity.
        tap((GridView) root(activity).getChildAt(0), 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(c, shadowOf(activity).getResultIntent().getStringExtra("single_path"));
        assertEquals(true, activity.isFinishing());
    }
}
