package com.zalleza.nella.djviral;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;

    /**
     * Reads a track's tags off the main thread and hands them to the callback on the main thread;
     * a failure runs onFailure instead, and no answer within TIMEOUT_MILLIS runs onTimeout.
     * Cancelling it drops a late answer.
     */
    static final class Lookup extends AsyncTask<String, Void, TrackInfo> {
        static final long TIMEOUT_MILLIS = 5000;
        /**
         * The main looper makes onTimeout run on the main thread wherever the lookup was built.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final TrackInfoCallback callback;
        private final Runnable onFailure;
        private final Runnable onTimeout;

        Lookup(String path, TrackInfoCallback callback, Runnable onFailure, Runnable onTimeout) {
            this.callback = callback;
            this.onFailure = onFailure;
            this.onTimeout = onTimeout;
            // The timeout is posted before the task starts, so it counts from construction.
            handler.postDelayed(onTimeout, TIMEOUT_MILLIS);
            // AsyncTask requires execute on the main thread, so a Lookup must be built there.
            execute(path);
        }

        void cancelTimeout() {
            handler.removeCallbacks(onTimeout);
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Paths with "://" are opened as URLs with no extra headers. All others are file
                // paths.
                if (paths[0].contains("://")) {
                    retriever.setDataSource(paths[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(paths[0]);
                }
                TrackInfo info = new TrackInfo();
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                return info;
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // Newer platform versions declare release() to throw. Any failure here is
                    // ignored so the result still returns.
                    retriever.release();
                } catch (Exception e) {
                    // nothing more to free
                }
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            // Missing tags become empty strings, so callers never see null.
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Stops onTimeout from firing after an answer has arrived.
            cancelTimeout();
            if (info != null) {
                callback.onTrackInfo(info);
            } else {
                onFailure.run();
            }
        }
    }
}
