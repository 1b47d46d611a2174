package com.obronor.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * An icon button placed at x, y in a RelativeLayout. The active one of its siblings has a lighter
 * background. The style argument is taken but not used.
 */
public class ToolButton extends ImageView {

    /**
     * Background colour of the active button; every other ToolButton under the same parent gets
     * transparent.
     */
    private static final int ACTIVE = Color.rgb(0x4f, 0x8f, 0xbf);

    public ToolButton(Context context, float x, float y, float w, float h, int iconRes, int style) {
        super(context);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams((int) w, (int) h);
        lps.leftMargin = (int) x;
        lps.topMargin = (int) y;
        setLayoutParams(lps);

        // Each side is padded by an eighth of the button's size. The cast binds before the
        // division, so a 64 x 64 button pads 8 px and the icon gets 48 x 48.
        setPadding((int) w / 8, (int) h / 8, (int) w / 8, (int) h / 8);
        setIcon(iconRes);
    }

    public void setIcon(int iconRes) {
        setImageResource(iconRes);
    }

    /**
     * Highlights this button and clears the highlight of the other ToolButtons in its parent.
     */
    public void activate() {
        // Only valid once the button is added to a ViewGroup; before that getParent() is null.
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ToolButton) {
                // Only ToolButton siblings are touched; other children of the parent keep their
                // backgrounds.
                child.setBackgroundColor(child == this ? ACTIVE : Color.TRANSPARENT);
            }
        }
    }
}
