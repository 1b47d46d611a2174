package com.obronor.lib.listener;

import com.obronor.lib.panel.PanelHolder;

/**
 * The collage border tools report their sliders and buttons.
 */
public interface BorderCallback {
    void onPatternClick(PanelHolder panel);

    void onColorClick(PanelHolder panel);

    void onCornerChanged(int px);

    void onBorderWidth(int px);

    void onLayoutColorChanged(int color);

    /**
     * preset is the size button's number, 1 to 6.
     */
    void onRatioChanged(int preset);
}
