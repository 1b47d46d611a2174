package com.obronor.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obronor.lib.model.FrameList;

public class FrameAdapter extends BaseAdapter {
    public FrameAdapter(Context context, FrameList list, String baseUrl) {
    // skeleton: body to be written
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
