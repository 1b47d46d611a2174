package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;
import com.obronor.canvas.LayoutCanvas;

public class LayoutPanel extends PanelHolder {
    public LayoutPanel(Context context, LayoutCanvas source, ViewGroup host, ItemListener listener) {
    // skeleton: body to be written
    }

    public void nextLayout() {
    // skeleton: body to be written
    }

    public void prevLayout() {
    // skeleton: body to be written
    }
}
