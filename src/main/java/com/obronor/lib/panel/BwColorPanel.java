/*
 * Splits its width evenly between the thickness slider and a column of two swatch strips, since
 * each gets zero width and weight 1. Both strips hold the same COLORS, so only which strip is
 * tapped decides whether a colour goes to the text or to the shadow.
 */
package com.obronor.lib.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ToolListener;

/**
 * A thickness slider (onSizeChanged, 0 to 10) beside two rows of swatches: the upper one sends
 * the text colour (onColorChanged), the lower one the shadow colour (onShadowColorChanged).
 */
public class BwColorPanel extends PanelHolder {
    public BwColorPanel(Context context, RelativeLayout host, final ToolListener listener) {
        super(context, host);
        root.addView(slider("Size", 10, 1, new SliderChange() {
            @Override
            void onChange(int value) {
                listener.onSizeChanged(value);
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        AssetStrip textColors = new AssetStrip(context, 20, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the colour Integer that addColors stored on the cell, unboxed here.
                listener.onColorChanged((Integer) v.getTag());
            }
        });
        AssetStrip shadowColors = new AssetStrip(context, 20, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShadowColorChanged((Integer) v.getTag());
            }
        });
        // Each strip builds its own swatch cells, because one view can sit in only one parent.
        textColors.addColors(AssetStrip.COLORS);
        shadowColors.addColors(AssetStrip.COLORS);
        LinearLayout rows = new LinearLayout(context);
        // Vertical, so the text colour strip sits above the shadow colour strip.
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.addView(textColors);
        rows.addView(shadowColors);
        root.addView(rows, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
}
