/*
 * Drives the online frames and magazine covers screens against the photo server. tab clicks a tab
 * by its word and waits until the grid holds a new adapter and every cell has a drawable, then ids
 * reads the list as one string of ImageLayer ids, so "321" means ids 3, 2 and 1 in grid order.
 * Some tests stop PhotoServer to see the refresh view and start it again in a finally block, so
 * the server is running again when they end.
 */
package com.obronor.fotosart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obronor.lib.model.ImageLayer;
import com.obronor.main.MainCover11Activity;
import com.obronor.main.MainFrames11Activity;
import com.obronor.photogrid.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import photoserver.PhotoServer;

public class FramesActivityTest extends ServerTestCase {
    Activity screen;

    GridView grid() {
        return (GridView) screen.findViewById(R.id.mGridFrames);
    }

    /** Taps the tab with this word (none: the first list) and returns the ids the grid then shows. */
    String tab(String word) throws Exception {
        // With no word the previous adapter counts as null, so the wait ends at the first list the
        // screen loads.
        final ListAdapter before = word == null ? null : grid().getAdapter();
        if (word != null) {
            click(word);
        }
        // the grid holds the new list and every cell shows its image
        waitFor(new Condition() {
            public boolean holds() {
                // The same adapter object means the tab's reply has not arrived yet.
                if (grid().getAdapter() == before || grid().getChildCount() != grid().getAdapter().getCount()) {
                    return false;
                }
                for (int i = 0; i < grid().getChildCount(); i++) {
                    if (((ImageView) grid().getChildAt(i)).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        return ids();
    }

    /** The ids of the list the grid holds. */
    String ids() {
        String ids = "";
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            ids += ((ImageLayer) grid().getAdapter().getItem(i)).getId();
        }
        return ids;
    }

    void click(String word) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // When several views carry the word, the last one found is clicked.
        found.get(found.size() - 1).performClick();
    }

    boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tabsShowServersFramesAndTappedOneOpensInEditor() throws Exception {
        screen = Robolectric.buildActivity(FramesActivity.class).setup().get();
        assertEquals("321", tab(null));
        assertEquals("123", tab("Top View"));
        assertEquals("132", tab("Favorite"));
        assertEquals("321", tab("Top New"));

        ImageLayer tapped = (ImageLayer) grid().getAdapter().getItem(1);
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        // The started editor is read only once the shadow has recorded a start; the tapped frame
        // must then be the static selectedFrame with its bitmap loaded.
        waitFor(new Condition() {
            public boolean holds() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });

        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainFrames11Activity.class.getName(), editor.getComponent().getClassName());
        assertSame(tapped, FramesActivity.selectedFrame);
        assertNotNull(tapped.getBitmap());
    }

    @Test
    public void coversShowServersCoversAndTappedOneOpensInEditor() throws Exception {
        screen = Robolectric.buildActivity(MagCoverActivity.class).setup().get();
        assertEquals("321", tab(null));

        ImageLayer tapped = (ImageLayer) grid().getAdapter().getItem(2);
        grid().performItemClick(grid().getChildAt(2), 2, 2);
        // Covers are read without waiting: the start must be recorded right after the tap.
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainCover11Activity.class.getName(), editor.getComponent().getClassName());
        assertSame(tapped, MagCoverActivity.selectedFrame);
        assertNotNull(tapped.getBitmap());
    }

    @Test
    public void aLateReplyForATabLeftDoesNotReplaceTheShownTab() throws Exception {
        screen = Robolectric.buildActivity(FramesActivity.class).setup().get();
        assertEquals("321", tab(null));
        click("Top View");
        // its reply waits on the main thread while Top New is tapped again, with the server down
        Thread.sleep(2000);
        // With the server down, the Top New request fails and shows the refresh view.
        PhotoServer.stop();
        try {
            click("Top New");
            waitFor(new Condition() {
                public boolean holds() {
                    return shows(R.id.mViewRefresh);
                }
            });
        } finally {
            // Restarted even if the wait fails, so later tests have a server.
            PhotoServer.start();
        }
        assertEquals("Top New", ((TextView) screen.findViewById(R.id.txtCaption)).getText().toString());
        // The caption names Top New and the grid still holds the first "321" list, not Top View's
        // "123".
        assertEquals("321", ids());
    }

    /** A finger's tap in the middle of the screen. */
    void tapScreen() {
        View root = screen.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // The events go to the decor view, so whichever view lies at the centre receives the tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, root.getWidth() / 2, root.getHeight() / 2, 0));
    }

    @Test
    public void serverDownShowsRefreshViewWhoseTapRetries() throws Exception {
        PhotoServer.stop();
        try {
            screen = Robolectric.buildActivity(FramesActivity.class).setup().get();
            waitFor(new Condition() {
                public boolean holds() {
                    return shows(R.id.mViewRefresh);
                }
            });
            tapScreen();
            // The connecting view shows as soon as the tap retries, before the request fails
            // again.
            assertTrue(shows(R.id.mConnecting));
            waitFor(new Condition() {
                public boolean holds() {
                    return shows(R.id.mViewRefresh);
                }
            });
        } finally {
            PhotoServer.start();
        }
        tapScreen();
        // With the server back, one more tap reloads the first list.
        assertEquals("321", tab(null));
    }
}
