package com.obronor.lib.panel;

import android.view.ViewGroup;
import com.obronor.lib.listener.ItemListener;

/**
 * Border tints from assets/tints: a tap sends the CanvasItem whose overlay is the tint, "None"
 * sends null.
 */
public class BorderColorPanel extends AssetPanel {
    public BorderColorPanel(BorderToolsPanel owner, ViewGroup host, ItemListener listener) {
        // Only the owner's context is used; the strip goes into host.
        super(owner.getContext(), host, "tints", listener);
    }
}
