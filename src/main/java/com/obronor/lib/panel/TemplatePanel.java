package com.obronor.lib.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.obronor.canvas.LayerItem;
import com.obronor.lib.listener.ItemListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A strip of free-art templates; a tap sends the LayerItem and counts the pick in the "templates"
 * prefs: COUNT (all picks), PICKS&lt;id&gt; (picks of one template) and LAST&lt;id&gt; (COUNT at
 * its latest pick). Given a rank key, the panel lists only the templates with a value under that
 * key, highest first; the list is rebuilt on each show().
 */
abstract class TemplatePanel extends PanelHolder {
    /**
     * Ids key the PICKS and LAST prefs, so they must stay unique and unchanged, or saved counts
     * attach to another template.
     */
    static final LayerItem[] TEMPLATES = {
        new LayerItem(1, new float[][] { { 0, 0, 1, 1 } }),
        new LayerItem(2, new float[][] { { 0, 0, .5f, 1 }, { .5f, 0, .5f, 1 } }),
        new LayerItem(3, new float[][] { { 0, 0, 1, .5f }, { 0, .5f, 1, .5f } }),
        new LayerItem(4, new float[][] { { 0, 0, .5f, .5f }, { .5f, 0, .5f, .5f },
                                         { 0, .5f, .5f, .5f }, { .5f, .5f, .5f, .5f } }),
        new LayerItem(5, new float[][] { { 0, 0, 1, 1 }, { .55f, .55f, .4f, .4f } }),
        new LayerItem(6, new float[][] { { 0, 0, 1 / 3f, 1 }, { 1 / 3f, 0, 1 / 3f, 1 },
                                         { 2 / 3f, 0, 1 / 3f, 1 } }) };

    final SharedPreferences prefs;
    final String            rankKey;
    final AssetStrip        strip;

    TemplatePanel(Context context, ViewGroup host, final ItemListener listener, String rankKey) {
        super(context, host);
        this.rankKey = rankKey;
        prefs = context.getSharedPreferences("templates", Context.MODE_PRIVATE);
        strip = new AssetStrip(context, 100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayerItem item = (LayerItem) v.getTag();
                // A running pick number: after three picks COUNT is 3, and picking template 2 then
                // sets COUNT and LAST2 to 4.
                int count = prefs.getInt("COUNT", 0) + 1;
                prefs.edit()
                     .putInt("COUNT", count)
                     .putInt("PICKS" + item.id, prefs.getInt("PICKS" + item.id, 0) + 1)
                     .putInt("LAST" + item.id, count)
                     .commit();
                listener.onItemSelected(item);
            }
        });
        root.addView(strip);
    }

    @Override
    public void show() {
        List<LayerItem> items = new ArrayList<LayerItem>();
        for (LayerItem item : TEMPLATES) {
            // A template never picked has rank 0 under either key and is left out.
            if (rankKey == null || rank(item) > 0) {
                items.add(item);
            }
        }
        if (rankKey != null) {
            // Only nonnegative counts are compared, so the subtraction keeps the sign right.
            Collections.sort(items, new Comparator<LayerItem>() {
                @Override
                public int compare(LayerItem a, LayerItem b) {
                    return rank(b) - rank(a);
                }
            });
        }
        // Rebuilt on every show(), so picks since the last show reorder the strip.
        strip.row.removeAllViews();
        for (LayerItem item : items) {
            strip.addCells(item.layers, item);
        }
        // Called after the strip is filled, so the panel appears already up to date.
        super.show();
    }

    private int rank(LayerItem item) {
        return prefs.getInt(rankKey + item.id, 0);
    }
}
