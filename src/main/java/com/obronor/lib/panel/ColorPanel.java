/*
 * Shows one strip of large swatches from AssetStrip.COLORS, and each tap passes that swatch's
 * colour to onColorChanged.
 */
package com.obronor.lib.panel;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ToolListener;

/**
 * A row of colour swatches; a tap sends the text colour.
 */
public class ColorPanel extends PanelHolder {
    public ColorPanel(Context context, RelativeLayout host, final ToolListener listener) {
        super(context, host);
        AssetStrip swatches = new AssetStrip(context, 46, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the colour Integer stored by addColors.
                listener.onColorChanged((Integer) v.getTag());
            }
        });
        swatches.addColors(AssetStrip.COLORS);
        root.addView(swatches);
    }
}
