package com.zalleza.nella.djviral;

/**
 * How a track download ended: whether it succeeded, and the cached file's path when it did.
 */
public class DownloadResult {
    public final boolean success;
    /**
     * An empty string when success is false, as TrackDownloader builds failed results.
     */
    public final String path;

    public DownloadResult(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
