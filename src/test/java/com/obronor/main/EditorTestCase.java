package com.obronor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obronor.canvas.CurrentSelection;
import com.obronor.lib.panel.PanelHolder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the editors' tests share: pictures on the device, an editor started as its caller starts
 * it, time that passes, and the views of a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestCase {

    @Before
    public void clearStatics() {
        PanelHolder.openPanel = null;
        CurrentSelection.selected = null;
    }

    /** A JPEG of one colour in the device's Pictures folder; returns its path. */
    static String picture(String name, int color) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // A failure to make the folder shows only when the file is written.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // A name already used is overwritten.
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file.getPath();
    }

    /** Plain files where the share folder and the gallery folder must be made: no export can write. */
    static void blockExportFolders() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file where a folder named PhotoGrid must be made, so making it fails.
        new File(pictures, "PhotoGrid").createNewFile();
        new File(Environment.getExternalStorageDirectory(), "PhotoGrid").createNewFile();
    }

    /** Starts the activity with the intent and lets its delayed set-up run. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Long enough for the set-up that runs after onCreate.
        idle(1500);
        return activity;
    }

    /** Lets time pass on the main thread. */
    static void idle(long millis) {
        // Moves only the main looper's clock and runs what falls due; real time does not pass.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Whether a view under v still holds a drawing cache, the bitmap an export captures. */
    static boolean holdsDrawingCache(View v) {
        for (View view : all(v, View.class)) {
            // Reads the View's private field by name, so the answer depends on the View class of
            // the SDK the tests run on.
            if (ReflectionHelpers.getField(view, "mUnscaledDrawingCache") != null) {
                return true;
            }
        }
        return false;
    }

    /** The views of a type under v, in layout order. */
    public static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first, v before its children, and v itself is included when it matches.
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }
}
