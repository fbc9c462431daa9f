/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step writes a status both to a field and to shared preferences,
 * which the static helpers read from any context. onHandleIntent dispatches by action. A load
 * stores its result in the static loadedPlaylist. An expand builds a new playlist from
 * string-array resources plus the loaded playlist's metadata, and may then save it. A save writes
 * loadedPlaylist to a file. Cancel intents are acted on in onStartCommand, setting flags and
 * loader or expander states that the running work checks afterwards.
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

/**
 * IntentService runs queued intents one at a time on a single worker thread, so load, expand and
 * save never run in parallel within one instance.
 */
public class Audioplayer_1593239625_8b7409bfff_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.zalleza.nella.djviral.Audioplayer_1593239625_8b7409bfff.PlaylistManager";
    /**
     * Every action and broadcast name is built from this prefix, which getActionPrefix exposes so
     * receivers can match them.
     */
    private static final String PKG_COMPONENT = "com.zalleza.nella.djviral.Audioplayer_1593239625_8b7409bfff.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.zalleza.nella.djviral.PlaylistManager.extra.";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = PKG_COMPONENT + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PKG_COMPONENT + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PKG_COMPONENT + ".action.SAVE";
    private static final String ACTION_CANCEL = PKG_COMPONENT + ".action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = PKG_COMPONENT + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PKG_COMPONENT + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PKG_COMPONENT + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PKG_COMPONENT + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PKG_COMPONENT + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so onStartCommand and onDestroy on the main thread can reach the loader or expander
     * the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the result outlives a single service instance and callers can read it through
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1593239625_8b7409bfff_PlaylistManager() {
        super("Audioplayer_1593239625_8b7409bfff_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PKG_COMPONENT + ".";
    }

    /**
     * Builds an explicit intent for this service; passing 0 as max age makes loadPlaylist accept a
     * file of any age, whereas omitting the extra would apply the 24 hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1593239625_8b7409bfff_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 disables the age check
        return intent;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the file is recent
     * enough; otherwise it returns null, and the status records why, except on cancel, which the
     * caller detects from the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        try {
            // Age is measured against the time the load started.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.isFailed()) {
                // Check age in milsecs against max age if a latter was set
                final long fileAgeMilliSecs = now - loader.lastModified;
                // Example: max age 86400000 and a file modified two hours ago gives an age of
                // 7200000, so it is FRESH; a negative age (timestamp in the future) counts as
                // STALE unless max age is 0 or less.
                if ((maxAgeMilliSecs <= 0) || ((fileAgeMilliSecs >= 0) && (fileAgeMilliSecs <= maxAgeMilliSecs))) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Any null playlist, null or empty filename, or IOException ends as ERROR_SAVING plus an error
     * broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel from onStartCommand during a save targets
            // this save loader.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } // filename

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field and preference are updated together; commit is synchronous, so other readers see the
     * new value before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so receivers can tell which step failed or was
        // cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatusPref(String prefName, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            } // editor
        } // prefs
    }

    /**
     * Falls back to UNKNOWN when the key is absent; a stored value must be a PlaylistStatus
     * constant name, which is what putStatusPref writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromPref = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS))
            statusFromPref = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return statusFromPref;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while SAVING so that destroying the service does not cut a save
        // short.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age is 86400000 ms (24 hours).
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   // Default cache age: 24 hrs
                // An empty or null name skips loading entirely and is reported as ERROR_LOADING
                // just below.
                final Playlist playlist =
                        ((filename == null) || "".equals(filename)) ? null : loadPlaylist(filename, maxAgeMilliSecs);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers calling getLoadedPlaylist see the
                    // new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    //noinspection ConstantConditions
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, for example STALE when the file exceeded
                    // the max age or NOT_FOUND when it is missing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } // playlist
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A single read of the static, so the whole expansion works on one playlist even
                // if loadedPlaylist is replaced meanwhile.
                final Playlist aPlaylist = loadedPlaylist;
                String playlistID = null;
                Playlist expandedPlaylist = null;

                if (aPlaylist != null) {
                    playlistID = aPlaylist.playlistId;

                    // Callers must supply all four string-array IDs; 0 is not a valid resource ID,
                    // and getStringArray would throw for it.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylistName = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is only requested together with a non-empty file name
                    final boolean saveAfterExpanding = !"".equals(expandedPlaylistName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts returns at once, without building
                    // an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.playlistId);
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(aPlaylist.playlistId, aPlaylist.title);

                            final String[] filenames = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // Metadata is copied from the source playlist, while the track lists
                            // come from the resource arrays.
                            expander.author = aPlaylist.author;
                            expander.description = aPlaylist.description;
                            expander.category = aPlaylist.category;
                            expander.imageUrl = aPlaylist.imageUrl;
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        } // resources
                    } // playlist

                    // Checked after expand, because a cancel can arrive while expand is running on
                    // this thread.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(aPlaylist);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced by the expanded playlist before the
                        // broadcast, so receivers read the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        //noinspection ConstantConditions
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so receivers get that first
                        // and then SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, expandedPlaylistName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } // expandedPlaylist
                } else {
                    // Expanding needs a loaded playlist; without one the error broadcast carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // aPlaylist
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again in savePlaylist; a null loadedPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist aPlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(aPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }

        } // intent
    } // onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running work instead of waiting behind it; the flag stays set for the life of this
        // instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Requests the service stop; onDestroy then cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        } // intent

        // The super call still queues the cancel intent, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
