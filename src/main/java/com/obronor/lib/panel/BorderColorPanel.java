package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;

public class BorderColorPanel extends PanelHolder {
    public BorderColorPanel(BorderToolsPanel owner, ViewGroup host, ItemListener listener) {
    // skeleton: body to be written
    }
}
