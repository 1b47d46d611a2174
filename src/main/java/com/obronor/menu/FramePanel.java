package com.obronor.menu;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mylib.gallery.GalleryListener;
import com.obronor.lib.listener.ItemListener;

public class FramePanel extends RelativeLayout {
    public FramePanel(Context context, float x, float y, float w, float h) {
        super(context);
    }

    public void show() {
    }

    public void setGalleryListener(GalleryListener listener) {
    }

    public void setItemListener(ItemListener listener) {
    }
}
