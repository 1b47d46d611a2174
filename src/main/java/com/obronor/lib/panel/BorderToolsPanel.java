package com.obronor.lib.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.obronor.canvas.CollageLayoutView;
import com.obronor.lib.listener.BorderCallback;

/**
 * The collage border tools: corner and border width sliders, layout colour swatches, the size
 * presets 1 to 6, and buttons that ask for the pattern and tint panels. The values are kept in the
 * "configs" prefs, ints in px or colour, under the keys the collage editors read when they start a
 * collage: LAYOUTCONNER, LAYOUTBWIDTH, LAYOUTCOLOR, and after a preset the collage's size,
 * LAYOUTWIDTH and LAYOUTHEIGHT.
 */
public class BorderToolsPanel extends PanelHolder {
    final SharedPreferences prefs;

    public BorderToolsPanel(Context context, ViewGroup host, final BorderCallback callback) {
        super(context, host);
        root.setOrientation(LinearLayout.VERTICAL);
        // File and key names must stay exactly as the collage editors read them.
        prefs = context.getSharedPreferences("configs", Context.MODE_PRIVATE);
        // The defaults are the editors': 15 dp corner, 5 dp border.
        float dp = density();
        // Values are in px: at density 2 the 15 dp default is 30 px.
        root.addView(slider("Corner", (int) (50 * dp), prefs.getInt("LAYOUTCONNER", (int) (15 * dp)),
                            new SliderChange() {
            @Override
            void onChange(int value) {
                // Saved before the callback, so the prefs already hold the new value when the
                // editor reacts.
                save("LAYOUTCONNER", value);
                callback.onCornerChanged(value);
            }
        }));
        root.addView(slider("Border", (int) (20 * dp), prefs.getInt("LAYOUTBWIDTH", (int) (5 * dp)),
                            new SliderChange() {
            @Override
            void onChange(int value) {
                save("LAYOUTBWIDTH", value);
                callback.onBorderWidth(value);
            }
        }));

        AssetStrip colors = new AssetStrip(context, 30, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swatch tag is the boxed colour int from addColors.
                save("LAYOUTCOLOR", (Integer) v.getTag());
                callback.onLayoutColorChanged((Integer) v.getTag());
            }
        });
        colors.addColors(AssetStrip.COLORS);
        root.addView(colors);

        LinearLayout presets = new LinearLayout(context);
        View.OnClickListener preset = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs first, so the size read below is whatever it left in the
                // collage's layout params.
                callback.onRatioChanged((Integer) v.getTag());
                CollageLayoutView collage = findCollage(v.getRootView());
                // With no collage in this window the preset is still sent, but no size is saved.
                if (collage != null) {
                    save("LAYOUTWIDTH", collage.getLayoutParams().width);
                    save("LAYOUTHEIGHT", collage.getLayoutParams().height);
                }
            }
        };
        for (int i = 1; i <= 6; i++) {
            // The tag is the boxed preset number, read back as onRatioChanged's argument.
            addButton(presets, "" + i, preset).setTag(i);
        }
        root.addView(presets);

        LinearLayout buttons = new LinearLayout(context);
        addButton(buttons, "Pattern", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this panel, which BackgroundTools and BorderColorPanel take as owner.
                callback.onPatternClick(BorderToolsPanel.this);
            }
        });
        addButton(buttons, "Color", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onColorClick(BorderToolsPanel.this);
            }
        });
        root.addView(buttons);
    }

    private void save(String key, int value) {
        // commit writes synchronously on the calling thread, so each change waits for the write.
        prefs.edit().putInt(key, value).commit();
    }

    /** The collage the editor resized, if it lies in this window. */
    private static CollageLayoutView findCollage(View view) {
        // Depth-first from the given view; the first CollageLayoutView found wins, and null means
        // none.
        if (view instanceof CollageLayoutView) {
            return (CollageLayoutView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CollageLayoutView found = findCollage(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
