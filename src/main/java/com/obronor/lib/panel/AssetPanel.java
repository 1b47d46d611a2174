package com.obronor.lib.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.model.CanvasItem;

/**
 * A panel that is one strip of the pictures under an assets folder, led by a "None" cell whose
 * item is null. A tap sends the item through onItemSelected unless the panel says otherwise.
 */
abstract class AssetPanel extends PanelHolder {
    final ItemListener listener;
    final AssetStrip   strip;

    AssetPanel(Context context, ViewGroup host, String folder, ItemListener listener) {
        super(context, host);
        this.listener = listener;
        // Cells are 46 dp square.
        strip = new AssetStrip(context, 46, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the CanvasItem given to addItems, or null for the "None" cell.
                onTap((CanvasItem) v.getTag());
            }
        });
        // Added first, so "None" is the leftmost cell.
        strip.addText("None", null, null);
        strip.addItems(AssetStrip.loadAssets(context, folder));
        root.addView(strip);
    }

    /**
     * Subclasses override this to preview or to send a picture instead.
     */
    void onTap(CanvasItem item) {
        listener.onItemSelected(item);
    }
}
