package com.obronor.canvas;

import android.content.Context;
import android.view.View;

/**
 * Common base of the items on a canvas: the one last touched is CurrentSelection.selected.
 */
public abstract class ItemView extends View {
    public ItemView(Context context) {
        super(context);
    }

    public boolean isActive() {
        return false;
    }

    public void deactivate() {
    // skeleton: body to be written
    }
}
