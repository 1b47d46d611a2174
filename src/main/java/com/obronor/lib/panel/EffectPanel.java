package com.obronor.lib.panel;

import android.content.Context;
import android.view.ViewGroup;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.model.CanvasItem;

/**
 * Effect overlays from assets/effects; a tap sends (item, its picture), "None" sends (null, null).
 */
public class EffectPanel extends AssetPanel {
    public EffectPanel(Context context, ViewGroup host, ItemListener listener) {
        super(context, host, "effects", listener);
    }

    @Override
    void onTap(CanvasItem item) {
        // Effects go only through onItemChanged, never onItemSelected.
        listener.onItemChanged(item, item == null ? null : item.bitmap);
    }
}
