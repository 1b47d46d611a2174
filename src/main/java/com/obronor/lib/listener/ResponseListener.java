package com.obronor.lib.listener;

/**
 * DataLoader callbacks on the UI thread: the cached copy first, then the server reply.
 */
public interface ResponseListener {
    /**
     * Called only when a cache file exists and reads in full.
     */
    void onCacheLoaded(String body);

    void onServerLoaded(String body);

    void onError(String message);
}
