package com.obronor.widget;

import android.content.Context;
import android.widget.ImageView;

public class ToolButton extends ImageView {
    public ToolButton(Context context, float x, float y, float w, float h, int iconRes, int style) {
        super(context);
    }

    public void setIcon(int iconRes) {
    }

    public void activate() {
    }
}
