package com.zalleza.nella.djviral;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, reporting each step by local
 * broadcast. A file already at TO_PATH is never replaced, and the download is written beside it
 * first so that a cancelled or failed one leaves nothing behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Extra keys are this prefix plus a name. Each event copies the request's extras under the
     * same keys.
     */
    private static final String EXTRA_PREFIX = "com.zalleza.nella.djviral.extra.";
    private static final String BROADCAST_PREFIX = "com.zalleza.nella.djviral.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.zalleza.nella.djviral.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the latest CANCEL of each URL; a download of that URL asked for no later
     * than it stops. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here, on the main thread, so that it reaches a download already running;
     * the queued CANCEL intent itself does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (url != null) {
                // A CANCEL without TIMESTAMP uses the current time, so it stops every download of
                // that URL asked for up to now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded CANCEL of its URL stops it.
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier but not 1001.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // TO_PATH must be set, since File rejects a null path.
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // The part file is in the same directory, so the final rename never crosses file systems.
        File partFile = new File(file.getPath() + ".part");
        // Checked before anything is sent, so a request cancelled while queued sends only
        // CANCELLED, never DOWNLOADING.
        boolean cancelled = isCancelled(intent);
        try {
            if (!cancelled) {
                if (file.exists()) {
                    throw new IOException("A file is already at " + file);
                }
                broadcastManager.sendBroadcast(event(intent, "DOWNLOADING"));
                cancelled = download(intent, partFile);
            }
            if (cancelled) {
                // The part file may not exist when the cancel came before the download began.
                partFile.delete();
                broadcastManager.sendBroadcast(event(intent, "CANCELLED"));
            } else if (file.exists() || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            } else {
                broadcastManager.sendBroadcast(event(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Reached by HTTP errors, a refused content type, a malformed URL and write failures.
            // The partial file always goes.
            partFile.delete();
            Intent error = event(intent, "ERROR");
            // The message may be null when the exception carries none.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Writes the answer to partFile; returns true when a CANCEL stopped it.
     */
    private boolean download(Intent intent, File partFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx answers are written. For example, 304 or 404 ends as ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the length is unknown. progressBytes then never equals it, and
            // progress goes out only every 500 ms.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress event.
            long lastProgressTime = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // Checked before each write, so a cancel takes effect within one 64 KiB
                    // buffer.
                    if (isCancelled(intent)) {
                        return true;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // The chunk that reaches totalBytes always reports, so receivers see the full
                    // count despite the 500 ms throttle.
                    if (progressBytes == totalBytes || now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = event(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // A cancel that arrives after the last byte still counts as cancelled.
            return isCancelled(intent);
        } finally {
            connection.disconnect();
        }
    }

    private static Intent event(Intent request, String name) {
        Intent event = new Intent(BROADCAST_PREFIX + name);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT to match these events.
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        event.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        event.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        event.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        event.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        return event;
    }
}
