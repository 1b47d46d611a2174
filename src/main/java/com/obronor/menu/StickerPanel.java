/*
 * Lists the sticker PNG assets as strip cells, each a CanvasItem with no overlay, to tap or drag.
 */
package com.obronor.menu;

import android.content.Context;

/**
 * The stickers under src/main/assets/stickers, as CanvasItems.
 */
public class StickerPanel extends StripPanel {
    public StickerPanel(Context context, float x, float y, float w, float h) {
        super(context, x, y, w, h);
        addAssets("stickers", null);
    }
}
