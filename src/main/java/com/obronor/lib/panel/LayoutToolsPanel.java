package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;
import com.obronor.canvas.CollageLayoutView;

public class LayoutToolsPanel extends PanelHolder {
    public LayoutToolsPanel(Context context, CollageLayoutView source, ViewGroup host, ItemListener listener) {
    // skeleton: body to be written
    }

    public void nextLayout() {
    // skeleton: body to be written
    }

    public void prevLayout() {
    // skeleton: body to be written
    }
}
