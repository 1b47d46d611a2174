package com.obronor.lib.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import com.obronor.lib.listener.ItemListener;
import com.obronor.canvas.CollageLayoutView;

/**
 * One preview per collage layout of CollageLayoutView.LAYOUTS, drawn from its cells; a tap sends
 * the layout number (Integer). Next and previous step from the current layout, round the ends.
 */
public class LayoutToolsPanel extends PanelHolder {
    final ItemListener listener;
    final int[]        layouts = CollageLayoutView.LAYOUTS;
    /**
     * Stays -1 when the canvas's layout is not in LAYOUTS.
     */
    int                current = -1;

    public LayoutToolsPanel(Context context, CollageLayoutView source, ViewGroup host,
                            ItemListener listener) {
        super(context, host);
        this.listener = listener;
        AssetStrip previews = new AssetStrip(context, 46, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the index into LAYOUTS, not the layout number; select sends the
                // number.
                select((Integer) v.getTag());
            }
        });
        for (int i = 0; i < layouts.length; i++) {
            previews.addCells(CollageLayoutView.cells(layouts[i]), i);
            if (layouts[i] == source.getLayout()) {
                current = i;
            }
        }
        root.addView(previews);
    }

    private void select(int index) {
        current = index;
        // For example index 2 sends LAYOUTS[2], whatever number that holds.
        listener.onItemSelected(layouts[index]);
    }

    public void nextLayout() {
        select((current + 1) % layouts.length);
    }

    public void prevLayout() {
        select((current + layouts.length - 1) % layouts.length);
    }
}
