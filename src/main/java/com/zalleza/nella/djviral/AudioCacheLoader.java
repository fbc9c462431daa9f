/*
 * Loads a saved audio cache map from app-private storage on the IntentService worker thread and
 * registers it with AudioCacheService under the same file name. It then reports the outcome in a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries back
 * the request's file name and merge-and-delete flag, so a receiver can tell which request finished
 * and what to do next.
 */
package com.zalleza.nella.djviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the app's private file FILENAME and registers it with
 * AudioCacheService under that name; answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.zalleza.nella.djviral.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.zalleza.nella.djviral.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            // AudioCacheMap.read turns malformed lines, bad numbers and unknown status names into
            // IOException, so a corrupt file ends in ERROR, and nothing is registered unless the
            // whole file parses.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.zalleza.nella.djviral.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag is echoed as false.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
