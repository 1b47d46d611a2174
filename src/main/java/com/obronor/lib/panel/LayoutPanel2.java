package com.obronor.lib.panel;

import android.content.Context;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;

/**
 * Every free-art template; a tap sends its LayerItem.
 */
public class LayoutPanel2 extends TemplatePanel {
    public LayoutPanel2(Context context, RelativeLayout host, ItemListener listener) {
        // A null rank key lists every template in TEMPLATES order, unsorted.
        super(context, host, listener, null);
    }
}
