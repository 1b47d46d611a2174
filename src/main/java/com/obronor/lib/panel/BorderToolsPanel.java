package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.BorderCallback;

public class BorderToolsPanel extends PanelHolder {
    public BorderToolsPanel(Context context, ViewGroup host, BorderCallback callback) {
    // skeleton: body to be written
    }
}
