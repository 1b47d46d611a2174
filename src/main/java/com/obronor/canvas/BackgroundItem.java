package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;

public class BackgroundItem extends ItemView {
    public BackgroundItem(Context context) {
        super(context);
    }

    public Bitmap getBitmap() {
        return null;
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void setFilteredBitmap(Bitmap bitmap) {
    }

    public void setLayers(int id, Bitmap frame, Bitmap mask) {
    }
}
