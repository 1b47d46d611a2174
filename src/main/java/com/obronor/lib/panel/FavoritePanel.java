package com.obronor.lib.panel;

import android.content.Context;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;

/**
 * The free-art templates picked before, the most picked first; a tap sends its LayerItem.
 */
public class FavoritePanel extends TemplatePanel {
    public FavoritePanel(Context context, RelativeLayout host, ItemListener listener) {
        // Only the key "PICKS" sets this panel apart from its TemplatePanel base.
        super(context, host, listener, "PICKS");
    }
}
