package com.zalleza.nella.djviral;

/**
 * Download listener bound to one activity and one audio item; the finished result is handed back
 * to the activity together with that item.
 */
final class Audioplayer_1593241660_b9526b297a$16 implements TrackDownloader.DownloadListener {
    final Audioplayer_1593241660_b9526b297a activity;
    final AudioItem audioItem;

    Audioplayer_1593241660_b9526b297a$16(Audioplayer_1593241660_b9526b297a activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onDownloaded(DownloadResult result) {
        Audioplayer_1593241660_b9526b297a.showDownloadResult(this.activity, this.audioItem, result);
    }

    @Override
    public void onStatus(String message, int code) {
        // Only status codes -3 and -1 keep their message as the activity's last error; other codes
        // are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
