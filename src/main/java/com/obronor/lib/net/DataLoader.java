package com.obronor.lib.net;

import android.content.Context;

import com.obronor.lib.listener.ResponseListener;

public class DataLoader {
    public DataLoader(Context context, String cacheFile, String url, ResponseListener listener) {
    // skeleton: body to be written
    }

    public void load() {
    // skeleton: body to be written
    }
}
