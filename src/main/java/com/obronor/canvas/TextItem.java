package com.obronor.canvas;

import android.content.Context;
import android.graphics.Typeface;

public class TextItem extends ItemView {
    public TextItem(Context context, String text, float x, float y, float w, float h) {
        super(context);
    }

    public String getText() {
        return null;
    }

    public void setText(String text) {
    }

    public void setFont(Typeface face, String fontAssetPath) {
    }

    public void setTextColor(int color) {
    }

    public void setShadowColor(int color) {
    }

    public void setTextSize(int thickness) {
    }

    public void refresh() {
    }
}
