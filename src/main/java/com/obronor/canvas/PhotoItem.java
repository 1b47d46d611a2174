package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;

public class PhotoItem extends ItemView {
    public PhotoItem(Context context) {
        super(context);
    }

    public Bitmap getBitmap() {
        return null;
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public Bitmap getFilteredBitmap() {
        return null;
    }

    public void setFilteredBitmap(Bitmap bitmap) {
    }
}
