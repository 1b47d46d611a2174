package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Base of every tool panel. show() makes the panel the open one.
 */
public abstract class PanelHolder {
    /**
     * Static, so at most one panel across all instances is shown by show() at a time.
     */
    public static PanelHolder openPanel;

    /** The panels' dark blue, as ToolPanel's. */
    static final int BACKGROUND = Color.rgb(0x25, 0x52, 0x71);

    final ViewGroup    host;
    final LinearLayout root;

    /**
     * Lays an empty root into the host, filling it; the panel starts hidden.
     */
    PanelHolder(Context context, ViewGroup host) {
        this.host = host;
        root = new LinearLayout(context);
        root.setBackgroundColor(BACKGROUND);
        root.setVisibility(View.GONE);
        // Filled from the start and hidden, so show() only has to toggle visibility.
        host.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Hides the panel open before, if another, and shows this one above its siblings.
     */
    public void show() {
        // Only the previous panel is hidden; calling show() again on the open panel leaves it as
        // it is.
        if (openPanel != null && openPanel != this) {
            openPanel.hide();
        }
        // The host may have been hidden or covered too, so it is shown and raised along with the
        // root.
        host.setVisibility(View.VISIBLE);
        host.bringToFront();
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        // Set last, after the previous panel was hidden through the old value.
        openPanel = this;
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return root.getVisibility() == View.VISIBLE;
    }

    Context getContext() {
        return root.getContext();
    }

    /** Pixels per dp on this screen. */
    float density() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    /** A button sharing its row evenly with the other weighted views. */
    Button addButton(LinearLayout parent, String word, View.OnClickListener tap) {
        Button button = new Button(getContext());
        button.setText(word);
        // Both minimums are cleared, the TextView one and the View one, so a button can shrink to
        // its share of a crowded row.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(tap);
        // Width 0 with weight 1 splits the row evenly among the weighted views.
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * A labelled slider from 0 to max, set to value before it reports changes.
     */
    LinearLayout slider(String label, int max, int value, SliderChange change) {
        LinearLayout row = new LinearLayout(getContext());
        TextView text = new TextView(getContext());
        text.setText(label);
        text.setTextColor(Color.WHITE);
        row.addView(text);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        // Set before the listener is attached, so the starting value is not reported as a change.
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(change);
        // The bar takes the width the label leaves.
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /** A slider listener that acts on the value alone. */
    abstract static class SliderChange implements SeekBar.OnSeekBarChangeListener {
        /**
         * Also called for changes made in code, since fromUser is ignored.
         */
        abstract void onChange(int value);

        @Override
        public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
            onChange(value);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }
}
