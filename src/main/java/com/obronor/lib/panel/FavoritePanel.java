package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.obronor.lib.listener.ItemListener;

public class FavoritePanel extends PanelHolder {
    public FavoritePanel(Context context, RelativeLayout host, ItemListener listener) {
    // skeleton: body to be written
    }
}
