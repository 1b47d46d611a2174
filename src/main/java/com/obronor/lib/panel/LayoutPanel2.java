package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;

public class LayoutPanel2 extends PanelHolder {
    public LayoutPanel2(Context context, RelativeLayout host, ItemListener listener) {
    // skeleton: body to be written
    }
}
