package com.obronor.lib.panel;

import android.content.Context;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;

/**
 * The free-art templates picked before, the latest first; a tap sends its LayerItem.
 */
public class HistoryPanel extends TemplatePanel {
    public HistoryPanel(Context context, RelativeLayout host, ItemListener listener) {
        // Sorts by LAST, the COUNT value at each template's latest pick, so the most recent pick
        // comes first and templates never picked stay out.
        super(context, host, listener, "LAST");
    }
}
