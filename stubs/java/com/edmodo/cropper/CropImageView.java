/*
 * Stand-in for the cropper library (skeleton).
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(Bitmap bitmap) {
    }

    public Bitmap a() {
        return null;
    }

    public void b(int degrees) {
    }

    public void b() {
    }

    public void c() {
    }
}
