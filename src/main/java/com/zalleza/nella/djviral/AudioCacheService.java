/*
 * Keeps one live AudioCacheMap of downloadable audio items for the cache file named by
 * currentFilename, and drives separate downloader, saver, loader and updater services through
 * intents, reacting to their local broadcasts. Each receiver updates item statuses in the live
 * map, re-broadcasts an AudioCache event for clients, and keeps the bookkeeping fields in step:
 * savingFilename, loadingFilename and pendingFilename serialize saves and loads of one file, while
 * pendingDownloads and activeDownloads decide when the foreground download notification can go
 * away. Maps are handed between services through the static cacheMaps registry keyed by filename.
 * lastChangeTime and lastSaveTime decide whether a save is needed when the last download ends or
 * the service is destroyed. onCreate must run first, since it sets the broadcast manager and
 * registers every receiver; onDestroy unregisters them before saving.
 */
package com.zalleza.nella.djviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As the CacheStatusListener, the service lets one outside callback see every item status change
 * that cacheListener forwards.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Shared by every instance in the process and filled lazily by putCacheMap; it stays null
     * until the first put, so getCacheMap must treat a null registry as "not found". Keys are
     * always non-empty filenames, and putting a null map removes the key instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set first thing in onCreate. Every broadcast helper and receiver uses it, so none of them
     * may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The four receiver fields double as registration flags: non-null means registered. onCreate
     * registers only when a field is null, and onDestroy unregisters and then nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file a saver or non-temporary loader was started for and has not yet reported
     * on, or "" when none is in flight. The receivers act only on events whose filename equals
     * these, so stale events for other files are dropped.
     */
    private String savingFilename, loadingFilename;
    /**
     * Single outside listener, replaced by setStatusCallback; null means nobody outside is told of
     * status changes.
     */
    private CacheStatusListener.CacheStatusCallback statusListener;

    /**
     * Name under which the live cache is saved and loaded. It stays "" until setCurrentFilename or
     * switchCache runs, and each download is tagged with it so the downloader events can be
     * matched back to this cache.
     */
    private String currentFilename = "";
    /**
     * A load that startLoader deferred because the same file was being saved. The saver receiver
     * replays it once that save reports SAVED, CANCELLED or ERROR.
     */
    private String pendingFilename = "";

    private NotificationManager notificationManager;
    /**
     * URLs this service started or saw as DOWNLOADING that still await a final event. The set is
     * nulled instead of left empty, which is why isPending checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started since the notification went up, kept at zero or above. For
     * example, two downloads give 2; the first DOWNLOADED leaves 1 and stays in the foreground;
     * the second brings it to 0, which saves if changed and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds. The cache counts as unsaved while lastChangeTime is later than
     * lastSaveTime.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Taken when a saver starts and copied to lastSaveTime only on SAVED, so changes made while
     * the save ran still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Built once and reused, so the progress notifications and the foreground notification come
     * from the same builder settings.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void setStatusCallback(CacheStatusListener.CacheStatusCallback callback) {
        statusListener = callback;
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises activeDownloads by one, and each must be matched by exactly one decrement
     * in a DOWNLOADED, CANCELLED or ERROR handler. It uses the same notification id as the
     * progress updates, so those replace the foreground notification in place.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null item removes that name, and the registry is
     * created on the first call even when that call only removes.
     */
    public static void putCacheMap(String filename, AudioCacheMap item) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (item != null) {
                cacheMaps.put(filename, item);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything was ever
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap item = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            item = cacheMaps.get(filename);
        }
        return item;
    }

    /**
     * Sets a flag under the key "notfound_" followed by the filename in the private
     * "AudioCacheService" preferences file; for a file named mix the key is notfound_mix.
     * requestLoad reads the flag to skip merge loads of that file. apply() writes asynchronously.
     */
    private static void setFileNotFound(Context context, String filename) {
        if (filename != null &&  filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the saver's three outcomes for savingFilename only. Each outcome clears
     * savingFilename and then starts any load that was deferred while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalleza.nella.djviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Recording when the save started makes hasUnsavedChanges false until the
                        // next status change, and keeps changes made while it ran unsaved.
                        lastSaveTime = saveStartTime;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // savingFilename must be cleared before startLoader runs. Otherwise
                        // startLoader would see the same name still saving, defer it into
                        // pendingFilename again, and the next line would then drop that load.
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            // Cleared here as well, because startLoader leaves pendingFilename set
                            // when it skips a file that is already loading.
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.zalleza.nella.djviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // lastSaveTime is not updated on cancel or error, so hasUnsavedChanges
                        // stays true and the next saveIfChanged tries again.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.zalleza.nella.djviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves two kinds of load. Normal loads of currentFilename are tracked by loadingFilename.
     * Temporary loads, flagged MERGE_AND_DELETE by requestLoad, pull another file's entries into
     * the live cache and then delete that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean temporary = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.MERGE_AND_DELETE", false);
                    if (temporary) {
                        // A temporary load of the live file itself is ignored, since merging it
                        // into itself would be meaningless.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Uses the map registered under the loaded filename; if none is
                            // registered, the event does nothing.
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = deleteCallback;
                                newCache.cacheListener = cacheListener;
                                // The loaded map becomes the live cache and the previous live map
                                // is merged into it. It is then registered under currentFilename,
                                // so the live cache keeps the current name even though it came
                                // from another file.
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;

                                putCacheMap(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted asynchronously and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean successful) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Marks the consumed file as not found, so a later requestLoad for
                                // it does not start another merge load.
                                setFileNotFound(AudioCacheService.this, filename);

                                putCacheMap(filename, null);
                                // Stamps a change so the merged content is written under
                                // currentFilename by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load counts only if its file is still current; if the current
                        // file changed while the loader ran, the event is ignored.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under the name; when it differs from the
                            // live cache, the live cache is merged into it.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so a later startLoader for the same file is no longer
                            // treated as already loading.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
                boolean temporary = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.MERGE_AND_DELETE", false);
                // A missing temporary file is only flagged so requestLoad stops asking for it.
                // setFileNotFound ignores a null name.
                if (temporary) {
                    setFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
                boolean temporary = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.MERGE_AND_DELETE", false);
                // Errors from temporary loads are dropped without setting the flag, so requestLoad
                // may try that file again later.
                if (!temporary) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * The filename extra is the cache name the download was tagged with in downloadFile or
     * cancelDownload. An event changes the live cache when that tag equals currentFilename or when
     * the live cache already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.zalleza.nella.djviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.zalleza.nella.djviral.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrent || cache.contains(url)) {
                            String path = intent.getStringExtra("com.zalleza.nella.djviral.extra.TO_PATH");
                            cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                            // Adds the URL to the pending set without touching activeDownloads.
                            // Because pendingDownloads is a set, a URL that is already there stays
                            // a single entry.
                            addPendingDownload(url);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.DOWNLOADING");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FROM_URI", url);
                            broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            if ("com.zalleza.nella.djviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.zalleza.nella.djviral.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrent || cache.contains(url)) {
                            String path = intent.getStringExtra("com.zalleza.nella.djviral.extra.TO_PATH");
                            // Marks the item complete before setting DOWNLOADED, so the status
                            // change reported through cacheListener already sees it complete.
                            cache.setComplete(url, true);
                            cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                            boolean autoPlay = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.AUTOPLAY", false);
                            if (autoPlay) {
                                // Runs the caller's autoplay intent once the file exists. A
                                // cancelled PendingIntent is skipped silently.
                                PendingIntent pendingIntent = intent.getParcelableExtra("com.zalleza.nella.djviral.extra.AUTOPLAY_INTENT");
                                if (pendingIntent != null) {
                                    try {
                                        pendingIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // ignore
                                    }
                                }
                            }
                            // Worked out before the URL is removed below, because the removal
                            // would make isPending false and the count would never drop.
                            boolean isActive = isCurrent || isPending(url);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(url, path);
                            // Only downloads this service counted lower activeDownloads. Once the
                            // count reaches zero, the cache is saved if changed and
                            // stopForeground(true) also removes the notification.
                            if (isActive) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // Runs whenever the tag is another file, even when the live cache also
                        // held the URL and was updated above. It needs a non-empty tag and path,
                        // and copies every original extra so autoplay data reaches the updater.
                        if (!isCurrent) {
                            // The download belongs to another cache file; let the updater record it there
                            String path = intent.getStringExtra("com.zalleza.nella.djviral.extra.TO_PATH");
                            if (filename != null && !filename.isEmpty() && path != null && !path.isEmpty()) {
                                Intent setDownloaded = new Intent(
                                        "com.zalleza.nella.djviral.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                setDownloaded.putExtras(intent.getExtras());
                                setDownloaded.putExtra("com.zalleza.nella.djviral.extra.AUDIO_CACHE_FILENAME", filename);
                                setDownloaded.putExtra("com.zalleza.nella.djviral.extra.KEY", url);
                                setDownloaded.putExtra("com.zalleza.nella.djviral.extra.PATH", path);
                                // On API 26 and later, this starts the updater as a foreground
                                // service, which the platform requires to call startForeground
                                // soon after starting.
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                            }
                        }
                    }
                }
            } else if ("com.zalleza.nella.djviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.zalleza.nella.djviral.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrent || cache.contains(url)) {
                            long progressBytes = intent.getLongExtra("com.zalleza.nella.djviral.extra.PROGRESS_BYTES", 0L);
                            long totalBytes = intent.getLongExtra("com.zalleza.nella.djviral.extra.TOTAL_BYTES", 0L);
                            String path = intent.getStringExtra("com.zalleza.nella.djviral.extra.TO_PATH");
                            // Shows only the last path segment: "/a/b/song.mp3" becomes
                            // "song.mp3". A path with no '/' is searched for '\\', and a path with
                            // neither separator is shown whole.
                            String shortenedPath = "";
                            if (path != null) {
                                int index = path.lastIndexOf('/');
                                if (index < 0) {
                                    index = path.lastIndexOf('\\');
                                }
                                shortenedPath = index >= 0 ? path.substring(index + 1) : path;
                            }
                            Notification notification = getNotificationBuilder()
                                    .setContentText(shortenedPath)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                            // Reuses the foreground notification id, so each progress event
                            // updates that one notification.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            } else if ("com.zalleza.nella.djviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.zalleza.nella.djviral.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrent || cache.contains(url)) {
                            cache.setStatus(url, CacheItem.Status.CANCELLED);
                            // The same untracking as for DOWNLOADED, so a cancelled download also
                            // counts toward leaving the foreground.
                            if (isCurrent || isPending(url)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(url);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            } else if ("com.zalleza.nella.djviral.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.zalleza.nella.djviral.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0) {
                        if (isCurrent || cache.contains(url)) {
                            cache.setStatus(url, CacheItem.Status.ERROR);
                            String message = intent.getStringExtra("com.zalleza.nella.djviral.extra.ERROR_MESSAGE");
                            // A non-empty downloader message is sent in the FILE extra. Without
                            // one, the generic error carries an empty FILE.
                            if (message != null && message.length() > 0) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.ERROR");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FILE", message);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            } else {
                                broadcastError();
                            }
                            if (isCurrent || isPending(url)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(url);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the updater's results for downloads that were forwarded because they belonged to
     * another cache file. Only keys still in pendingDownloads change activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalleza.nella.djviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zalleza.nella.djviral.extra.PATH");
                    // The downloader's DOWNLOADED event already played and reported a key of the
                    // live cache that it stopped tracking.
                    boolean reported = !isPending(key) && cache.contains(key);
                    boolean autoPlay = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.AUTOPLAY", false);
                    if (autoPlay && !reported) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zalleza.nella.djviral.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // A key that this service is not tracking still gets a DOWNLOADED broadcast,
                    // unless the live cache holds it, but leaves activeDownloads and the
                    // foreground notification alone.
                    if (isPending(key)) {
                        // isPending(key) being true guarantees that pendingDownloads is non-null
                        // here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (!reported) {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalleza.nella.djviral.extra.KEY");
                // Keys this service is not tracking are ignored on cancel and error; only tracked
                // keys release their share of the foreground count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalleza.nella.djviral.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. A successful delete broadcasts DELETED; a
     * failed one broadcasts ERROR with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is live. Each change stamps lastChangeTime, so hasUnsavedChanges
     * turns true; broadcasts STATUS_CHANGE with the status name and key; then tells
     * statusListener.
     */
    private CacheStatusListener.CacheStatusCallback cacheListener = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Field initializers run in text order, so deleteCallback is already set when this map is
     * built. cacheListener is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the platform to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers registered below and cacheListener both broadcast through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // getNotificationBuilder uses, and the channel is low importance, with no badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing cache or the EMPTY sentinel is replaced by a fresh map, so the live cache can
        // take a listener on the next line.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.cacheListener = cacheListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalleza.nella.djviral.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalleza.nella.djviral.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalleza.nella.djviral.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalleza.nella.djviral.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalleza.nella.djviral.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalleza.nella.djviral.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalleza.nella.djviral.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalleza.nella.djviral.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh registration starts with no save in flight; loadingFilename is reset the
            // same way below.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalleza.nella.djviral.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalleza.nella.djviral.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no late event touches the cache after it is
        // nulled below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set: startSaver registers the map under currentFilename,
        // which keeps it reachable by name for the saver after this service drops it.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its callbacks are detached and it no
            // longer calls back into the destroyed service.
            cache.cacheListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Both the intent and its action must be non-null. With START_NOT_STICKY, the platform
        // does not restart a killed service with a null intent.
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is created and running; onCreate has done
        // the setup.
        if (action.equals("com.zalleza.nella.djviral.AudioCache.action.START")) {
        } else if (action.equals("com.zalleza.nella.djviral.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
            // An empty filename falls back to currentFilename. If both are empty, startSaver
            // receives an empty or null name and does nothing.
            if (filename == null || filename.length() == 0) {
                filename = currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.zalleza.nella.djviral.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalleza.nella.djviral.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename;
            }
            // startLoader ignores an empty name, so a LOAD_CACHE with no filename before any
            // current file is set does nothing.
            startLoader(filename);
        } else if (action.equals("com.zalleza.nella.djviral.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalleza.nella.djviral.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.zalleza.nella.djviral.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.zalleza.nella.djviral.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalleza.nella.djviral.extra.AUTOPLAY_INTENT");
            // downloadFile's result is ignored here. A null URL simply returns false.
            downloadFile(url, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.zalleza.nella.djviral.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.zalleza.nella.djviral.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    private boolean hasUnsavedChanges() {
        // Strictly later: a change at 1000 ms followed by a save started at 1200 ms leaves nothing
        // unsaved, while a change at 1300 ms during that save does.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves the live cache under currentFilename; with no current file, startSaver does
            // nothing.
            startSaver(currentFilename, cache);
        }
    }

    private void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A second save of the file already being saved is skipped rather than queued.
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is registered under that
                // name before the saver starts.
                AudioCacheService.putCacheMap(filename, cache);
                saveIntent.putExtra("com.zalleza.nella.djviral.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamped before the saver runs, so the SAVED handler can mark exactly the changes
                // made up to this point as saved.
                saveStartTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void broadcastAlreadyCached(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE extra. broadcastErrorMessage instead puts the key in FILE and the text
     * in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String url, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalleza.nella.djviral.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.zalleza.nella.djviral.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void addPendingDownload(String url) {
        // The set is created on first use because the code elsewhere nulls it whenever it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Skips a load already in flight for the same file and defers one of a file being saved until
     * the save ends; starting the load clears a matching pendingFilename.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(savingFilename)) {
                pendingFilename = filename;
            } else if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.zalleza.nella.djviral.extra.FILENAME", filename);
                // Set before the loader starts, so a second request for the same file before its
                // result arrives is skipped.
                loadingFilename = filename;
                startService(loadIntent);
                // A load that was deferred and is now started directly no longer needs replaying
                // by the saver receiver.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * This setter and the three below it do nothing once onDestroy has nulled the cache.
     */
    public final void setItemSize(final String key, final int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(final String key, final int size, final CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemComplete(final String key, final boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
    }

    /**
     * Built once with the channel id created in onCreate. Callers set the content text on the
     * shared builder, and downloadFile resets it to "" for each new download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or a download was
     * started. Returns false with no cache, an empty URL, or while offline. A cached entry whose
     * file is gone from disk, or overwrite set, falls through to a new download.
     */
    public final boolean downloadFile(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        if (isPending(url)) {
            return true;
        }
        if (cache != null && url != null && url.length() > 0) {
            if (overwrite || !cache.hasFile(url)) {
            } else {
                String path = cache.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    // An existing file only resets the status to READY and reports
                    // ALREADY_IN_CACHE; no download or notification is started.
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyCached(url, path);
                    return true;
                }
            }
            // While offline the item's status is left unchanged and false is returned.
            if (NetworkUtils.isOnline()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // The directory must exist before the downloader writes to the generated path.
                // mkdirs returns false when it already exists, and that result is ignored.
                new File(cache.getDirectory()).mkdirs();
                final String path = cache.generatePath(url);
                // The generated path is stored in the map first and read back for the intent, so
                // the downloader and the map agree on the path.
                cache.setFilePath(url, path);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.zalleza.nella.djviral.extra.FROM_URI", url);
                downloadIntent.putExtra("com.zalleza.nella.djviral.extra.TO_PATH", cache.getFilePath(url));
                downloadIntent.putExtra("com.zalleza.nella.djviral.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zalleza.nella.djviral.extra.AUTOPLAY", autoplay);
                // Tagging the download with the current file is what lets the downloader receiver
                // forward its result to the updater if the user switches files before it ends.
                downloadIntent.putExtra("com.zalleza.nella.djviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.zalleza.nella.djviral.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("com.zalleza.nella.djviral.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the already-cached check above is skipped.
                downloadIntent.putExtra("com.zalleza.nella.djviral.extra.OVERWRITE", false);
                // Do not accept HTML files
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zalleza.nella.djviral.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a started download raises activeDownloads and enters the foreground; its
                // DOWNLOADED, CANCELLED or ERROR event lowers the count again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Recorded as pending so a repeat request returns early at the top and
                // activeDownloads is raised only once per URL.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    public final boolean download(final String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Returns "" when there is no live cache.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (cache != null) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    public final void cancelDownload(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            // Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED event
            // then updates the status and the foreground count.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "com.zalleza.nella.djviral.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.zalleza.nella.djviral.extra.FROM_URI", url);
                cancelIntent.putExtra("com.zalleza.nella.djviral.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.zalleza.nella.djviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCachedFile(final String url) {
        // Needs the network to be online and the cache to record a file. It returns true in that
        // case even when the stored path is empty and nothing is deleted.
        if (cache != null && url != null && url.length() > 0 && NetworkUtils.isOnline() && cache.hasFile(url)) {
            final String path = cache.getFilePath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                // The callback reads the cache field when it runs, so after a file
                                // switch it updates whichever map is live at that time.
                                cache.setComplete(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cache.setComplete(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * filename must be non-null. The same name does nothing. With no current file, the live cache
     * is adopted under the new name (load true). Otherwise the old map is registered and saved
     * under its own name before switching to a registered or fresh map. With no live cache, it
     * switches straight to a fresh one.
     */
    public final void setCurrentFilename(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    putCacheMap(currentFilename, cache);
                    saveCache(currentFilename);
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Asks for a merge-and-delete load of another file, handled by the temporary branch of the
     * loader receiver. It is skipped for the current file and for names flagged not found.
     * loadingFilename is not set, so cancels and errors of this load are not reported to clients.
     */
    public final void requestLoad(final String filename) {
        if (filename.length() > 0) {
            boolean shouldLoad = true;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                shouldLoad = !sharedPreferences.getBoolean("notfound_" + filename, false);
            }
            if (shouldLoad) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.zalleza.nella.djviral.extra.FILENAME", filename);
                    intent.putExtra("com.zalleza.nella.djviral.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public final CacheItem getCacheItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Returns CacheItem.empty() rather than null when there is no live cache; the accessors
        // below likewise fall back to false or "".
        return CacheItem.empty();
    }

    public final boolean containsItem(final String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean hasCachedFile(final String key) {
        if (cache != null) {
            return cache.hasFile(key);
        }
        return false;
    }

    public final String getFilePath(final String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(final String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * With no registered map for the file, the live cache (when load is set) or else an empty one
     * is registered and filled by a loader; otherwise the registered map is reused and, when load
     * is set, absorbs the live cache's entries. The callbacks are moved onto the new map in both
     * cases.
     */
    private void switchCache(String filename, boolean load) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // When load is false, a fresh map replaces the live cache. When load is true, the live
            // map itself is registered under the new name and the loader fills it.
            if (!load) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            }
            cache.cacheListener = cacheListener;
            putCacheMap(filename, cache);
            // The loader's LOADED event later calls switchCache(filename, true) again, which then
            // finds the map registered here and takes the else branch.
            startLoader(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.cacheListener = cacheListener;
            if (load && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // The LOADED handler accepts a normal load only when its filename equals currentFilename,
        // which is set here.
        currentFilename = filename;
    }

}
