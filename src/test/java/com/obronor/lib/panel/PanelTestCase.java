/*
 * Base for the panel tests: each test gets a freshly built plain Activity whose content view is a
 * RelativeLayout, and the test itself is the listener the panels call. Every callback goes through
 * got, which appends the method name to calls and its main argument to values at the same index.
 * lastCall and last therefore read the newest pair, and whole lists can be compared in order.
 * strip adds host views sized in dp at the bottom of main, while taps and tap find and press the
 * views with a click listener under a host.
 */
package com.obronor.lib.panel;

import static com.obronor.main.EditorTestCase.all;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obronor.lib.listener.BorderCallback;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.listener.ToolListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity whose content is a RelativeLayout, like the editors' mainDemo, and a listener that
 * records every call the panels make.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTestCase implements ItemListener, ToolListener, BorderCallback {
    Activity       activity;
    RelativeLayout main;
    /**
     * calls and values grow together, one entry per callback, and the shown code never clears them
     * within a test.
     */
    final List<String> calls  = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();
    /**
     * Only onItemChanged sets data, to its second argument; the other callbacks leave the last
     * value in place.
     */
    Object             data;

    @Before
    public void setUpActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        main = new RelativeLayout(activity);
        activity.setContentView(main);
        // openPanel is static and outlives a test, so it is cleared before each one to keep a
        // panel opened earlier from affecting the next test.
        PanelHolder.openPanel = null;
    }

    /** A strip at the bottom of main, as the editors add for the font, colour and filter panels. */
    RelativeLayout strip(int heightDp) {
        RelativeLayout strip = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (heightDp * activity.getResources().getDisplayMetrics().density));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        main.addView(strip, params);
        return strip;
    }

    /** The views under v that take a tap, in layout order. */
    static List<View> taps(View v) {
        List<View> found = new ArrayList<View>();
        // all walks the tree in layout order, so index i of the result is the i-th tappable view;
        // views that are not shown are kept, unlike in the editor tests' cells.
        for (View view : all(v, View.class)) {
            if (view.hasOnClickListeners()) {
                found.add(view);
            }
        }
        return found;
    }

    static void tap(View host, int index) {
        // An index at or past the number of tappable views throws instead of tapping.
        taps(host).get(index).performClick();
    }

    String lastCall() {
        // Both readers fail with an index exception if nothing has been recorded yet.
        return calls.get(calls.size() - 1);
    }

    Object last() {
        return values.get(values.size() - 1);
    }

    private void got(String call, Object value) {
        calls.add(call);
        values.add(value);
    }

    public void onItemSelected(Object item) {
        got("onItemSelected", item);
    }

    public void onItemChanged(Object item, Object data) {
        got("onItemChanged", item);
        // values gets the item, while data keeps only the latest second argument.
        this.data = data;
    }

    public void onTextChanged(String text) {
        got("onTextChanged", text);
    }

    public void onFontChanged(String fontAssetPath) {
        got("onFontChanged", fontAssetPath);
    }

    public void onColorChanged(int textColor) {
        got("onColorChanged", textColor);
    }

    public void onSizeChanged(int thickness) {
        got("onSizeChanged", thickness);
    }

    public void onShadowColorChanged(int color) {
        got("onShadowColorChanged", color);
    }

    public void onPatternClick(PanelHolder panel) {
        got("onPatternClick", panel);
    }

    public void onColorClick(PanelHolder panel) {
        got("onColorClick", panel);
    }

    public void onCornerChanged(int px) {
        got("onCornerChanged", px);
    }

    public void onBorderWidth(int px) {
        got("onBorderWidth", px);
    }

    public void onLayoutColorChanged(int color) {
        got("onLayoutColorChanged", color);
    }

    public void onRatioChanged(int preset) {
        got("onRatioChanged", preset);
    }
}
