package com.obronor.lib.model;

import android.graphics.Bitmap;

/**
 * An asset from the panels: a sticker, mask, frame, pattern, tint, effect or background.
 */
public class CanvasItem {
    /**
     * Asset items use their index in the folder as id, with bitmap and overlay holding the same
     * picture.
     */
    public int    id;
    public Bitmap bitmap;
    public Bitmap overlay;

    public CanvasItem(int id, Bitmap bitmap, Bitmap overlay) {
        this.id = id;
        this.bitmap = bitmap;
        this.overlay = overlay;
    }
}
