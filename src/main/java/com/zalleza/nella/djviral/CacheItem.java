package com.zalleza.nella.djviral;

/**
 * One cached URL: where its file is, how big it is, whether the file is complete and the status of
 * its download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public String path = "";
    public int size;
    public boolean complete;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
