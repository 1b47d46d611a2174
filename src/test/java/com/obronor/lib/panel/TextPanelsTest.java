/*
 * Tests the text-related panels through PanelTestCase's recorded calls. The first test shows that
 * showing a second panel hides the first and takes its place in PanelHolder.openPanel. The text
 * panel test separates what the panel displays, through bindTextItem and reset, which must send
 * nothing, from what a user types and taps, then checks the exact sequence of calls and values.
 * The font and colour tests tap cells and check the asset path or colour each one sends.
 */
package com.obronor.lib.panel;

import static com.obronor.main.EditorTestCase.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obronor.canvas.TextItem;

import org.junit.Test;

import java.util.Arrays;

public class TextPanelsTest extends PanelTestCase {

    @Test
    public void showingAPanelHidesTheOneOpenBefore() {
        TextPanel text = new TextPanel(activity, strip(50), this);
        ColorPanel colors = new ColorPanel(activity, strip(50), this);
        // A newly built panel is not showing.
        assertFalse(text.isShowing());

        text.show();
        assertSame(text, PanelHolder.openPanel);
        assertTrue(text.isShowing());

        colors.show();
        assertSame(colors, PanelHolder.openPanel);
        assertFalse(text.isShowing());
        assertTrue(colors.isShowing());

        colors.hide();
        // hide on its own also stops the panel showing.
        assertFalse(colors.isShowing());
    }

    @Test
    public void textPanelSendsEditsAndButtonStepsButNotWhatItShows() {
        RelativeLayout host = strip(50);
        TextPanel panel = new TextPanel(activity, host, this);
        EditText field = all(host, EditText.class).get(0);

        // Showing an item's text or clearing the field must not reach the editor, which would
        // make a new text item of it.
        panel.bindTextItem(new TextItem(activity, "Hello", 0, 0, 200, 50));
        assertEquals("Hello", field.getText().toString());
        panel.reset();
        assertEquals("", field.getText().toString());
        assertTrue(calls.isEmpty());

        // A setText made after binding counts as an edit and is sent.
        field.setText("Hi");
        assertEquals("onTextChanged", lastCall());
        assertEquals("Hi", last());

        for (int i = 0; i < 4; i++) {
            // The first four tappable views each step one property: font, text colour, shadow
            // colour and size, in that order.
            tap(host, i);
        }
        assertEquals(Arrays.asList("onTextChanged", "onFontChanged", "onColorChanged",
                                   "onShadowColorChanged", "onSizeChanged"), calls);
        // The first step of each sends these values: the light font, black, red and thickness 2.
        assertEquals(Arrays.asList("Hi", "fonts/light.ttf", Color.BLACK, Color.RED, 2), values);
    }

    @Test
    public void fontPanelSendsAssetPathsThatLoad() {
        RelativeLayout host = strip(50);
        new FontPanel(activity, host, this).show();

        // taps(host) is worked out again each round, so the bound is the count of tappable views
        // at that moment.
        for (int i = 0; i < taps(host).size(); i++) {
            tap(host, i);
            // Each sent path must load as a Typeface from the app's assets, so a path with no
            // matching asset fails here.
            assertNotNull(Typeface.createFromAsset(activity.getAssets(), (String) last()));
        }
        assertEquals(Arrays.<Object>asList("fonts/light.ttf", "fonts/mono.ttf", "fonts/serif.ttf"),
                     values);
    }

    @Test
    public void colorPanelsSendTheSwatchColours() {
        RelativeLayout host = strip(50);
        new ColorPanel(activity, host, this);
        // Swatch index 2 sends red.
        tap(host, 2);
        assertEquals("onColorChanged", lastCall());
        assertEquals(Color.RED, last());

        // BwColorPanel: the thickness slider, then a row of text colours over a row of shadow
        // colours.
        host = strip(50);
        new BwColorPanel(activity, host, this);
        all(host, SeekBar.class).get(0).setProgress(4);
        assertEquals("onSizeChanged", lastCall());
        assertEquals(4, last());
        // Text colours start at tap index 0 and shadow colours follow the full row of COLORS, so
        // COLORS.length + 1 is the second shadow swatch.
        tap(host, 0);
        assertEquals("onColorChanged", lastCall());
        assertEquals(Color.WHITE, last());
        tap(host, AssetStrip.COLORS.length + 1);
        assertEquals("onShadowColorChanged", lastCall());
        assertEquals(Color.BLACK, last());
    }
}
