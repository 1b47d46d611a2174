package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.model.CanvasItem;

/**
 * Background pictures from assets/backgrounds, in a strip along the bottom of the host so the
 * canvas above shows the preview. A tap previews the picture through onItemChanged(item,
 * picture); a second tap on the same cell picks it through onItemSelected(item), whose overlay is
 * the full picture. "None" picks null.
 */
public class BackgroundPanel extends AssetPanel {
    /**
     * The last previewed item; tapping it again picks it.
     */
    CanvasItem previewed;

    public BackgroundPanel(Context context, RelativeLayout host, ItemListener listener) {
        super(context, host, "backgrounds", listener);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setGravity(Gravity.BOTTOM);
        // The root is transparent and only the strip gets the background, so the canvas stays
        // visible above it.
        strip.setBackgroundColor(BACKGROUND);
    }

    @Override
    void onTap(CanvasItem item) {
        // Compared by identity: a cell's tag is always the same CanvasItem, so only a repeat tap
        // on that cell picks it. "None" picks at once, with no preview.
        if (item == null || item == previewed) {
            listener.onItemSelected(item);
        }
        else {
            // previewed is not cleared after a pick, so a further tap on that cell picks again.
            previewed = item;
            listener.onItemChanged(item, item.bitmap);
        }
    }
}
