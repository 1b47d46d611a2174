package com.obronor.lib.panel;

/**
 * Base of every tool panel. show() makes the panel the open one.
 */
public abstract class PanelHolder {
    public static PanelHolder openPanel;

    public void show() {
    // skeleton: body to be written
    }

    public void hide() {
    // skeleton: body to be written
    }

    public boolean isShowing() {
        return false;
    }
}
