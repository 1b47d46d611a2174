package com.obronor.lib.panel;

import android.view.ViewGroup;
import com.obronor.lib.listener.ItemListener;

/**
 * Border patterns from assets/patterns: a tap sends the CanvasItem whose bitmap is the pattern,
 * "None" sends null.
 */
public class BackgroundTools extends AssetPanel {
    public BackgroundTools(BorderToolsPanel owner, ViewGroup host, ItemListener listener) {
        // Only the owner's context is used; the strip goes into host.
        super(owner.getContext(), host, "patterns", listener);
    }
}
