package com.obronor.menu;

import android.content.Context;

/**
 * The masks under src/main/assets/masks, as CanvasItems.
 */
public class MaskPanel extends StripPanel {
    public MaskPanel(Context context, float x, float y, float w, float h) {
        super(context, x, y, w, h);
        addAssets("masks", null);
    }
}
