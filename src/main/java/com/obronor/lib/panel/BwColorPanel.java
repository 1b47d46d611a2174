package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ToolListener;

public class BwColorPanel extends PanelHolder {
    public BwColorPanel(Context context, RelativeLayout strip, ToolListener listener) {
    // skeleton: body to be written
    }
}
