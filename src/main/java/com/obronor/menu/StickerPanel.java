package com.obronor.menu;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mylib.gallery.GalleryListener;
import com.obronor.lib.listener.ItemListener;

public class StickerPanel extends RelativeLayout {
    public StickerPanel(Context context, float x, float y, float w, float h) {
        super(context);
    }

    public void show() {
    }

    public void setGalleryListener(GalleryListener listener) {
    }

    public void setItemListener(ItemListener listener) {
    }
}
