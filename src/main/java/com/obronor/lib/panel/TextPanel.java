package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ToolListener;
import com.obronor.canvas.TextItem;

public class TextPanel extends PanelHolder {
    public TextPanel(Context context, ViewGroup host, ToolListener listener) {
    // skeleton: body to be written
    }

    public void bindTextItem(TextItem item) {
    // skeleton: body to be written
    }

    public void reset() {
    // skeleton: body to be written
    }
}
