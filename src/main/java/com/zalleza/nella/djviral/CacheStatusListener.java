package com.zalleza.nella.djviral;

/**
 * Something that reports the status changes of cached items to one attached callback.
 */
public interface CacheStatusListener {

    interface CacheStatusCallback {
        /**
         * key is the download's URL; TrackDownloader looks up its listeners by it.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusCallback(CacheStatusCallback callback);
}
