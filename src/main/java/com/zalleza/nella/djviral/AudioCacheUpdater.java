/*
 * Marks one key as fully downloaded in a named cache map and writes that map to its app-private
 * file, on the IntentService worker thread. The map is the one AudioCacheService holds under that
 * name if there is one, else one read from the file, else a new map with the default capacity. The
 * result is a local SAVED or ERROR broadcast carrying the key. SAVED also passes on the path, the
 * autoplay flag and the autoplay PendingIntent from the request. Starts with any other action only
 * bring the service to the foreground.
 */
package com.zalleza.nella.djviral;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * complete and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * saved one, else a new one) and writes that file; answers SAVED or ERROR. Started in the
 * foreground, so each start enters it.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.zalleza.nella.djviral.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a broadcast.
        if (!"com.zalleza.nella.djviral.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcastIntent = new Intent("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so its status listener, if one is set, hears
            // about the change.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the update starts a fresh map, and the write
                    // below creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The first setter inserts the key if it is absent, which can evict the map's least
            // recently used record. The status is set last, so a listener sees the path and
            // completion flag already in place.
            map.setFilePath(key, path);
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, not just this key.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            broadcastIntent.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcastIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcastIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
