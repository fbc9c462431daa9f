/*
 * Writes the cache map that AudioCacheService holds under a given file name to the app-private
 * file of that name, on the IntentService worker thread. It then reports SAVED, CANCELLED or ERROR
 * in a local broadcast that carries the file name. Each start first puts the service in the
 * foreground with the sync notification from buildNotification, which AudioCacheUpdater also uses.
 */
package com.zalleza.nella.djviral;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of that name; answers SAVED, CANCELLED when no map is registered, or ERROR. Started in the
 * foreground, so each start enters it.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.zalleza.nella.djviral.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Posts on the audio_cache channel ID; on Android O and later that channel has to exist for
     * the notification to show.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the intent is queued for the worker thread; reusing one
        // notification ID means repeated starts update a single notification.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // CANCELLED stays the result when no map is registered under the name, and then no file is
        // touched.
        String result = "CANCELLED";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier contents, and try-with-resources closes the stream
            // after write has flushed it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.zalleza.nella.djviral.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
