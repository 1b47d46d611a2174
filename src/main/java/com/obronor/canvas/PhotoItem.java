package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A photo cell: the photo fills the cell, and the finger moves and zooms it inside the cell.
 */
public class PhotoItem extends PictureItem {
    /** The corner radius of the cell, set by its collage. */
    int corner = 0;
    private float zoom = 1, offsetX = 0, offsetY = 0;

    public PhotoItem(Context context) {
        super(context, "SHOWFILTER", "EDITCROP", "CAMERA", "SHOWGALLERY", "SHOWFRAMES");
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // A new photo starts centred and unzoomed.
        zoom = 1;
        offsetX = 0;
        offsetY = 0;
        super.setBitmap(bitmap);
    }

    @Override
    void moveBy(float dx, float dy) {
        // The photo moves; the cell keeps its place in the collage.
        offsetX += dx;
        offsetY += dy;
        invalidate();
    }

    @Override
    void scaleBy(float factor) {
        // Never below 1, so the photo always covers the cell.
        zoom = Math.max(1, zoom * factor);
        invalidate();
    }

    /** The photo covers the cell at zoom 1, centred, then zoomed and moved by the finger. */
    @Override
    RectF target(Bitmap picture) {
        // Example: cell 300x300, photo 600x400: scale 0.75 makes it 450x300, with left -75.
        float scale = zoom * Math.max((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
        float left = (getWidth() - picture.getWidth() * scale) / 2 + offsetX;
        float top = (getHeight() - picture.getHeight() * scale) / 2 + offsetY;
        return new RectF(left, top, left + picture.getWidth() * scale, top + picture.getHeight() * scale);
    }

    @Override
    void drawItem(Canvas canvas) {
        Path round = new Path();
        round.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), corner, corner, Path.Direction.CW);
        // Clipped to the rounded cell; corner 0 leaves it square.
        canvas.save();
        canvas.clipPath(round);
        super.drawItem(canvas);
        canvas.restore();
    }
}
