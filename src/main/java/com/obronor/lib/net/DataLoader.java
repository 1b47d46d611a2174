package com.obronor.lib.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obronor.lib.listener.ResponseListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One HTTP GET, run by HttpConnection. When a cache file is named, its earlier copy
 * goes to onCacheLoaded first and the server's reply replaces it. Callbacks run on the main
 * thread; the listener may be null.
 */
public class DataLoader {
    private final File cache;
    private final String url;
    private final ResponseListener listener;

    public DataLoader(Context context, String cacheFile, String url, ResponseListener listener) {
        // An empty name means no cache: nothing is read before the request or written after it.
        this.cache = cacheFile.length() == 0 ? null : new File(context.getFilesDir(), cacheFile);
        this.url = url;
        this.listener = listener;
    }

    public void load() {
        // The cache is read synchronously on the thread that calls load, before the request is
        // queued, so onCacheLoaded always comes before onServerLoaded or onError.
        if (cache != null && cache.exists() && listener != null) {
            try {
                // The buffer is sized from the file length; readFully throws if the file yields
                // fewer bytes.
                byte[] data = new byte[(int) cache.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(cache));
                in.readFully(data);
                in.close();
                listener.onCacheLoaded(new String(data, "UTF-8"));
            } catch (IOException e) {
                // an unreadable cache is skipped; the server's reply follows
            }
        }
        // message 0 = started (nothing to do), 1 = the exception, 2 = the body
        new HttpConnection(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // An error leaves the cache as it was.
                if (msg.what == 1 && listener != null) {
                    listener.onError(String.valueOf(msg.obj));
                } else if (msg.what == 2) {
                    // The cache is overwritten before the listener sees the reply, so the next
                    // load starts from this body.
                    save((String) msg.obj);
                    if (listener != null) {
                        listener.onServerLoaded((String) msg.obj);
                    }
                }
            }
        }).get(url, 0);
    }

    private void save(String body) {
        if (cache == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(cache);
            out.write(body.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            // the reply still goes to the listener
        }
    }
}
