/*
 * Builds one strip with one "Abc" cell for each file in the fonts asset folder, each drawn in its
 * own typeface. A tap passes the cell's asset path to onFontChanged.
 */
package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ToolListener;

/**
 * The fonts shipped under assets/fonts, each shown in its own face; a tap sends the asset path.
 */
public class FontPanel extends PanelHolder {
    static final String FOLDER = "fonts";

    public FontPanel(Context context, RelativeLayout host, final ToolListener listener) {
        super(context, host);
        AssetStrip fonts = new AssetStrip(context, 46, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFontChanged((String) v.getTag());
            }
        });
        // The paths come back sorted by name, each written as the folder, a slash, then the file
        // name.
        for (String path : AssetStrip.listAssets(context, FOLDER)) {
            // The typeface is used only to draw this cell; the tag keeps the path that the click
            // handler sends.
            fonts.addText("Abc", Typeface.createFromAsset(context.getAssets(), path), path);
        }
        root.addView(fonts);
    }
}
