package com.obronor.menu;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mylib.gallery.GalleryListener;

public class GalleryPanel extends RelativeLayout {
    public GalleryPanel(Context context, float x, float y, float w, float h) {
        super(context);
    }

    public void show() {
    }

    public void setGalleryListener(GalleryListener listener) {
    }

    public boolean canGoBack() {
        return false;
    }

    public void goBack() {
    }
}
