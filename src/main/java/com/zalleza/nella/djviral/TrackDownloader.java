package com.zalleza.nella.djviral;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads tracks into the audio cache: binds AudioCacheService, keeps its index in one cache
 * file, and tells each download's listener how it ended.
 */
public class TrackDownloader implements CacheStatusListener.CacheStatusCallback, ServiceConnection {
    static final String CACHE_FILENAME = "audio.cache";

    public interface DownloadListener {
        void onDownloaded(DownloadResult result);

        void onStatus(String message, int code);
    }

    private final Context context;
    /**
     * One listener per URL: a second download of the same URL replaces the first one's listener.
     */
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    private final List<Runnable> waiting = new ArrayList<>();
    private AudioCacheService service;

    public TrackDownloader(Context context) {
        this.context = context;
        // Binding is asynchronous. Downloads asked for before onServiceConnected wait in waiting.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        service.setStatusCallback(this);
        // The index file is set before any waiting download runs.
        service.setCurrentFilename(CACHE_FILENAME);
        // service is already set, so these calls go through instead of queueing again.
        for (Runnable download : waiting) {
            download.run();
        }
        waiting.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later downloads queue until the service reconnects. Registered listeners are kept.
        service = null;
    }

    /**
     * Reports code -3 when offline; a file already cached succeeds at once.
     */
    public void download(final String url, final DownloadListener listener) {
        if (service == null) {
            waiting.add(() -> download(url, listener));
        } else if (!service.downloadFile(url, false, false, null)) {
            listener.onStatus(context.getString(R.string.no_network), -3);
            listener.onDownloaded(new DownloadResult(false, ""));
        } else if (service.getCacheItem(url).status == CacheItem.Status.READY) {
            listener.onDownloaded(new DownloadResult(true, service.getFilePath(url)));
        } else {
            listeners.put(url, listener);
        }
    }

    /**
     * Reports code -1 for a download that failed and -2 for one that was cancelled.
     */
    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
        DownloadListener listener = listeners.get(key);
        if (listener == null) {
            return;
        }
        if (status == CacheItem.Status.DOWNLOADED) {
            // Removed before the call, so the listener may start a new download of the same URL.
            listeners.remove(key);
            listener.onDownloaded(new DownloadResult(true, service.getFilePath(key)));
        } else if (status == CacheItem.Status.ERROR || status == CacheItem.Status.CANCELLED) {
            listeners.remove(key);
            boolean failed = status == CacheItem.Status.ERROR;
            // The message string takes the URL as its format argument.
            listener.onStatus(context.getString(failed ? R.string.download_failed : R.string.download_cancelled, key), failed ? -1 : -2);
            listener.onDownloaded(new DownloadResult(false, ""));
        }
    }

    /**
     * On success the item's path becomes the cached file's and a toast names the file; on failure
     * a toast shows the message.
     */
    static void showResult(Context context, AudioItem item, DownloadResult result, String failureMessage) {
        if (result.success) {
            // This changes the caller's item in place.
            item.path = result.path;
            Toast.makeText(context, context.getString(R.string.downloaded_as, new File(result.path).getName()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
        }
    }

    public void close() {
        if (service != null) {
            // Listeners still registered get no further calls after this.
            service.setStatusCallback(null);
        }
        // Call close once; unbinding a connection that is no longer bound throws
        // IllegalArgumentException.
        context.unbindService(this);
    }
}
