/*
 * A background service that loads, expands, saves and cancels playlists on request by intent, and
 * reports each result as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so the static status queries work from any context
 * without a service instance. A loaded or expanded playlist is kept in the static currentPlaylist.
 * EXPAND takes its input from there and SAVE writes it out, so both depend on an earlier
 * successful LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * so it can flag the loader and expander while the worker thread is busy with another intent.
 */
package com.zalleza.nella.djviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593242207_c7f5b69541_PlaylistManager extends IntentService {
    /**
     * Set to true only by a CANCEL in onStartCommand. It is volatile because the worker thread in
     * onHandleIntent reads it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save. It is kept so that onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service for
     * as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.zalleza.nella.djviral.Audioplayer_1593242207_c7f5b69541.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.zalleza.nella.djviral.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PREF_PREFIX = "com.zalleza.nella.djviral.Audioplayer_1593242207_c7f5b69541.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1593242207_c7f5b69541_PlaylistManager() { super("Audioplayer_1593242207_c7f5b69541_PlaylistManager"); }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist. Without this
     * extra, onHandleIntent uses 86400000 ms (24 hours) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593242207_c7f5b69541_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, on load failure, on a stale file or on an I/O error, setting the
     * matching status first. FRESH is set only when the file loads within its age. Example: with
     * maxAge 86400000 and a file changed 2 hours ago, delta is 7200000, which is within the limit.
     * A lastModified in the future gives a negative delta and counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        try {
            // Takes the time before loading, so time spent reading the file is not counted as age.
            final long nowMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled loader leaves the status at LOADING here. onHandleIntent then changes it
            // to CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                return null;
            }
            final long deltaMillis = nowMillis - this.loader.lastModified;
            if (maxAgeMillis > 0 &&
                    (deltaMillis < 0 || deltaMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            final Playlist playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a new loader that replaces this.loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(prefKey, status.name());
        editor.commit();
    }

    /**
     * The STATUS extra is read from the current status, so callers must call setStatus before
     * broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day when the extra is absent. createLoadIntent always sends 0,
            // which disables the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                ,86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a CANCEL that arrives during the load wins. A playlist
                // that loaded anyway is dropped.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    setCurrentPlaylist(playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    // The STATUS extra carries the reason set by loadPlaylist: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static field once, so the expansion works on one consistent input.
            final Playlist incompletePlaylist = currentPlaylist;
            if (incompletePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = incompletePlaylist.playlistId;
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because "".equals(null) is false. savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename)))
                && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false));
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Assigned to the field before the arrays are read, so a CANCEL arriving
                    // during expansion can reach it.
                    this.expander = new Playlist.PlaylistExpander( playlistId, incompletePlaylist.title);
                    // The four arrays are handed to expand together, in matching order.
                    final String[] files
                            = resources.getStringArray(filesResId);
                    final String[] titles
                            = resources.getStringArray(titlesResId);
                    final String[] descriptions
                            = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes
                            = resources.getStringArray(trackTypesResId);
                    final Playlist.PlaylistExpander activeExpander = this.expander;
                    activeExpander.author = incompletePlaylist.author;
                    activeExpander.description = incompletePlaylist.description;
                    activeExpander.baseUrl = incompletePlaylist.baseUrl;
                    activeExpander.imageUrl = incompletePlaylist.imageUrl;
                    expandedPlaylist = activeExpander.expand(
                                    files, titles, descriptions, trackTypes).build();
                }
            }
            // A cancel during expand discards any result it built.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the incomplete playlist before currentPlaylist is
                // replaced by the expanded one.
                AudioService.onPlaylistExpanded(incompletePlaylist);
                setCurrentPlaylist(expandedPlaylist);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                this.broadcastManager.sendBroadcast(broadcast);
                // The save runs after the EXPANDED broadcast, so listeners hear of the expansion
                // before any SAVED or error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it works without a live service. It returns UNKNOWN if no
     * status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS
                    ,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Uses the persisted status, which keeps its last value after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Does not cancel the loader while the status is SAVING, so an unfinished save is not
     * interrupted. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
}
