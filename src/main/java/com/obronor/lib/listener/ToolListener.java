/*
 * Receives one call for each edit made in the text-style panels, carrying just the new value.
 */
package com.obronor.lib.listener;

/**
 * Text-style panels report their edits.
 */
public interface ToolListener {
    void onTextChanged(String text);

    void onFontChanged(String fontAssetPath);

    void onColorChanged(int textColor);

    void onSizeChanged(int thickness);

    void onShadowColorChanged(int color);
}
