package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * An item that shows a picture: its filtered copy when there is one, masked by its mask and
 * drawn under its frame. An item with no picture shows a grey area to be filled.
 */
abstract class PictureItem extends ItemView {
    static final int   EMPTY = Color.LTGRAY;
    /**
     * FILTER_BITMAP_FLAG smooths bitmaps drawn at another size.
     */
    static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    static final Paint MASK  = new Paint(Paint.FILTER_BITMAP_FLAG);

    static {
        MASK.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    private Bitmap bitmap, filtered, frame, mask;

    PictureItem(Context context, String... actions) {
        super(context, actions);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** A new picture drops the filtered copy of the old one. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Otherwise the old picture's filtered copy would still show in place of the new one.
        filtered = null;
        invalidate();
    }

    public Bitmap getFilteredBitmap() {
        return filtered;
    }

    public void setFilteredBitmap(Bitmap bitmap) {
        filtered = bitmap;
        invalidate();
    }

    /** A mask asset comes as (id, null, mask), a frame asset as (id, frame, mask). */
    public void setLayers(int id, Bitmap frame, Bitmap mask) {
        this.frame = frame;
        this.mask = mask;
        invalidate();
    }

    /** Where the picture goes in the item: the whole item. */
    RectF target(Bitmap picture) {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    @Override
    void drawItem(Canvas canvas) {
        RectF box = new RectF(0, 0, getWidth(), getHeight());
        // A layer of its own, so DST_IN cuts only the picture and not what lies under the item.
        canvas.saveLayer(box, null, Canvas.ALL_SAVE_FLAG);
        // The filtered copy wins while there is one.
        Bitmap shown = filtered != null ? filtered : bitmap;
        if (shown != null) {
            canvas.drawBitmap(shown, null, target(shown), PAINT);
        } else {
            canvas.drawColor(EMPTY);
        }
        if (mask != null) {
            // Keeps the picture only where the mask is opaque, with the mask stretched over the
            // whole item.
            canvas.drawBitmap(mask, null, box, MASK);
        }
        // Restored before the frame, so the frame is drawn whole and not masked.
        canvas.restore();
        if (frame != null) {
            canvas.drawBitmap(frame, null, box, PAINT);
        }
    }
}
