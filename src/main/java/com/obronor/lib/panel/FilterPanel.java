package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;

public class FilterPanel extends PanelHolder {
    public FilterPanel(Context context, RelativeLayout strip, ItemListener listener) {
    // skeleton: body to be written
    }

    public Bitmap blend(Bitmap base, Bitmap overlay) {
        return null;
    }

    public Bitmap applyFilter(int filterId, Bitmap base) {
        return null;
    }
}
