package com.obronor.menu;

import android.content.Context;

/**
 * The frames under src/main/assets/frames as CanvasItems, each with its mask (the file of the
 * same name under frame_masks) as overlay.
 */
public class FramePanel extends StripPanel {
    public FramePanel(Context context, float x, float y, float w, float h) {
        super(context, x, y, w, h);
        // Each frame's mask must have the same file name, or opening the overlay throws.
        addAssets("frames", "frame_masks");
    }
}
