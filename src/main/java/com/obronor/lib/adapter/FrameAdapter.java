/*
 * Serves the frames of one FrameList to a list or grid, reading straight from list.frames, so item
 * ids are plain positions. The constructor first points each record back at its list. getView
 * reuses a passed-in ImageView or makes one as wide as its column and 120 dp tall, then has
 * UrlImageViewHelper load the record's image into it.
 */
package com.obronor.lib.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.obronor.lib.model.FrameList;
import com.obronor.lib.model.ImageLayer;

/**
 * A grid cell per frame or cover of the list, showing its image loaded from baseUrl.
 */
public class FrameAdapter extends BaseAdapter {

    private final Context   context;
    private final FrameList list;
    private final String    baseUrl;

    public FrameAdapter(Context context, FrameList list, String baseUrl) {
        this.context = context;
        this.list = list;
        this.baseUrl = baseUrl;
        // Each record remembers its list, so an editor can step to its neighbours.
        for (ImageLayer layer : list.frames) {
            layer.setGroup(list);
        }
    }

    @Override
    public int getCount() {
        return list.frames.size();
    }

    @Override
    public Object getItem(int position) {
        return list.frames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) convertView;
        if (cell == null) {
            cell = new ImageView(context);
            // The 120 dp height becomes pixels for this screen and is cut to an int, so at density
            // 2.0 it gives 240 px.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
                                                         context.getResources()
                                                                .getDisplayMetrics());
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                              height));
        }
        // The adapter's own baseUrl and the record's path are joined exactly as given, with no
        // separator added between them.
        UrlImageViewHelper.setUrlDrawable(cell, baseUrl + list.frames.get(position).getImagePath());
        return cell;
    }
}
