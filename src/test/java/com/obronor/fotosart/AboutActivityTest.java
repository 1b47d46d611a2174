/*
 * Checks that five taps on each of the about screen's app-name and Version texts flip
 * StartActivity's static flags once Back is pressed, and that four taps on the first leave them as
 * they were.
 */
package com.obronor.fotosart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Taps the two words of the about screen so many times each, then presses Back. */
    static void tapAndLeave(int taps1, int taps2) {
        // The flags are static and survive between tests, so both are set to known values before
        // each run.
        StartActivity.firstLaunch = true;
        StartActivity.adPending = false;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ArrayList<View> name = new ArrayList<View>();
        ArrayList<View> version = new ArrayList<View>();
        View root = about.getWindow().getDecorView();
        root.findViewsWithText(name, about.getString(com.obronor.photogrid.R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        root.findViewsWithText(version, "Version", View.FIND_VIEWS_WITH_TEXT);
        for (int i = 0; i < taps1; i++) {
            // Only the first view found with each text is tapped.
            name.get(0).performClick();
        }
        for (int i = 0; i < taps2; i++) {
            version.get(0).performClick();
        }
        // The test reads the flags after Back, which must also finish the activity.
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void fiveTapsOnEachSwitchStartFlagsOnBack() {
        tapAndLeave(5, 5);
        assertFalse(StartActivity.firstLaunch);
        assertTrue(StartActivity.adPending);
    }

    @Test
    public void fourTapsOnOneLeaveFlags() {
        tapAndLeave(4, 5);
        assertTrue(StartActivity.firstLaunch);
        assertFalse(StartActivity.adPending);
    }
}
