package com.obronor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obronor.lib.model.ImageLayer;

/**
 * A frame or cover: a PhotoItem at each photo slot of the record, its image drawn over them
 * at the canvas's size; items added later lie over the image.
 */
public class LayoutCanvas extends ItemCanvas {
    private final ImageLayer layer;
    private final ImageView  frame;

    /** The slots are in image pixels; scale turns them into canvas pixels. */
    public LayoutCanvas(Context context, ImageLayer layer, float x, float y, float w, float h,
                        float scale) {
        super(context);
        this.layer = layer;
        ItemView.place(this, x, y, w, h);
        for (int[] slot : layer.getSlots()) {
            PhotoItem item = new PhotoItem(context);
            // Example: scale 0.5 turns slot {100, 200, 400, 300} into 50,100 sized 200x150.
            ItemView.place(item, slot[0] * scale, slot[1] * scale, slot[2] * scale, slot[3] * scale);
            addView(item);
        }
        // Added after the slots, so the image draws over the photos. It is no PictureItem, so
        // drops pass through it to the slot beneath.
        frame = new ImageView(context);
        frame.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLayerBitmap(layer.getBitmap());
    }

    /** What LayoutPanel picks from: this canvas, with its record. */
    public LayoutCanvas getContainer() {
        return this;
    }

    public ImageLayer getLayer() {
        return layer;
    }

    public void setLayerBitmap(Bitmap bitmap) {
        frame.setImageBitmap(bitmap);
    }
}
