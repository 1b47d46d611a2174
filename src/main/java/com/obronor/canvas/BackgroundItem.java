package com.obronor.canvas;

import android.content.Context;

/**
 * A free picture layer (photo, sticker, masked or framed item): moved and resized with the
 * finger.
 */
public class BackgroundItem extends PictureItem {
    public BackgroundItem(Context context) {
        // The action ids its canvas shows as buttons while it is selected.
        super(context, "SHOWFILTER", "SHOWGALLERY", "SHOWFRAMES");
    }
}
