package com.obronor.lib.model;

import android.graphics.Bitmap;

/**
 * A frame or cover record from the photo server: its image, size and photo slots, each slot
 * {left, top, width, height} in image pixels.
 */
public class ImageLayer {
    private int              id;
    private String           image;
    private int              width;
    private int              height;
    private int[][]          slots;
    /**
     * Transient fields are skipped when the record is serialised; they are filled in at run time,
     * group by FrameAdapter.
     */
    private transient Bitmap bitmap;
    private transient FrameList group;

    public int getId() {
        return id;
    }

    public String getImagePath() {
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the array itself; e.g. the slot {10, 20, 300, 400} ends at x 310, y 420.
     */
    public int[][] getSlots() {
        return slots;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The list this record was shown in, so an editor can step to its neighbours. */
    public FrameList getGroup() {
        return group;
    }

    public void setGroup(FrameList group) {
        this.group = group;
    }
}
