/*
 * Handles playlist loading, expanding and saving. Each LOAD, EXPAND or SAVE intent runs one at a
 * time on the IntentService worker thread. CANCEL is acted on earlier, in onStartCommand on the
 * main thread, where it raises a flag and cancels the current loader or expander. EXPAND and SAVE
 * work on the static loadedPlaylist, so a LOAD or a setLoadedPlaylist call must come first. Every
 * outcome is announced as a local broadcast. Each status change is also written to
 * SharedPreferences, so the static status queries can read it from any ContextWrapper without a
 * reference to the service.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1593241660_b9526b297a_PlaylistManager extends IntentService {
	/**
	 * Serves both as the SharedPreferences file name that holds the status and as the prefix of
	 * every ACTION_ and BROADCAST_ string.
	 */
	public static final String PACKAGE_NAME = "com.zalleza.nella.djviral.Audioplayer_1593241660_b9526b297a.PlaylistManager";
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

    public static final String EXTRA_FILENAME = "com.zalleza.nella.djviral.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalleza.nella.djviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.zalleza.nella.djviral.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zalleza.nella.djviral.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalleza.nella.djviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalleza.nella.djviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalleza.nella.djviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process that are
     * registered with that manager get them.
     */
    public static final String BROADCAST_FILE_LOADED = "com.zalleza.nella.djviral.Audioplayer_1593241660_b9526b297a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_FILE_NOT_LOADED = "com.zalleza.nella.djviral.Audioplayer_1593241660_b9526b297a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_FILE_EXPANDED = "com.zalleza.nella.djviral.Audioplayer_1593241660_b9526b297a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_FILE_SAVED = "com.zalleza.nella.djviral.Audioplayer_1593241660_b9526b297a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.zalleza.nella.djviral.Audioplayer_1593241660_b9526b297a.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.zalleza.nella.djviral.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.zalleza.nella.djviral.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status; broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loads and saves; onDestroy checks status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a destroyed service instance and is visible to
     * setLoadedPlaylist and getLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1593241660_b9526b297a_PlaylistManager() {
        super("Audioplayer_1593241660_b9526b297a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one writing the file, so it is left alone; a pending or
        // running load is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
        // the worker is busy with an earlier intent; it is still passed to super and later reaches
        // onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent for the LOAD action that loads the given playlist file
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, which only applies it when the
        // value is above zero.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593241660_b9526b297a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, in which case broadcastError leaves out the
                    // filename extra.
                    broadcastError(filename, null);
                    return;
                }

                Playlist resultPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, because a cancel arriving during the load
                // only marks state and does not stop this thread.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // This playlist still wasn't ready, but now we were asked to cancel.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On a null result, loadPlaylist has already set ERROR_LOADING, STALE or
                // NOT_FOUND, or left LOADING after a loader cancel, and EXTRA_STATUS carries that
                // status.
                if (resultPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_FILE_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast is sent, so a receiver calling
                    // getLoadedPlaylist gets the new one.
                    loadedPlaylist = resultPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_FILE_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                Playlist srcPlaylist = loadedPlaylist;
                if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured so the later error broadcasts can name the source playlist.
                String srcId = srcPlaylist.playlistId;
                // Each id defaults to 0, so callers must supply all four for getStringArray to
                // find a resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so saving can be requested without
                // a name; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist resultPlaylist = null;
                if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.playlistId);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs, so a CANCEL or onDestroy can
                        // reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.playlistId, srcPlaylist.title);
                        String[] audioFiles = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.baseUrl = srcPlaylist.baseUrl;
                        expander.author = srcPlaylist.author;
                        expander.sourceId = srcPlaylist.sourceId;
                        expander.description = srcPlaylist.description;
                        resultPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked after expanding, since a cancel can arrive while expand runs.
                if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcId);
                    return;
                }
                if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not the expanded result.
                    AudioService.onPlaylistExpanded(srcPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_FILE_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = resultPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);

                    // Listeners therefore see EXPANDED first, then SAVED or ERROR.
                    if (saveAfterExpanding)
                        savePlaylist(resultPlaylist, filename);
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcId);
                }
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist srcPlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(srcPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it reflects the last status any
     * instance wrote, even after the service is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = getStatus(contextWrapper);
        if (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = getStatus(contextWrapper);
        if (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        try {
            // now is taken before the load, so the time spent loading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            // A cancelled loader returns null without changing status, which leaves LOADING in
            // place.
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return null;
            // Example: maxAge 86400000 and lastModified 90000000 ms before now gives an age above
            // the limit, so the result is STALE. A timestamp in the future gives a negative age,
            // which is also STALE.
            long ageMillisecs = now - loader.lastModified;
            if (maxAgeMillisecs > 0) {
                if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy sees SAVING and does not
        // cancel this save.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load with one that wraps the playlist to be written.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFilename);
        } catch (IOException e1) {
            e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_FILE_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field and the stored value are updated together, so getStatus and broadcastError
        // agree.
        this.status = status;
        saveStatus("STATUS", status);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // The key matches the one passed by setStatus. valueOf throws IllegalArgumentException
            // if the stored string is not a constant name.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus ps) {
        SharedPreferences sp = this.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, ps.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns sees the new value.
                ed.commit();
            }
        }
    }

    private void broadcastError(final String playlistFilename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the error status just before calling this, so the status sent is the
        // reason for the error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant begins with this string.
        return PACKAGE_NAME + ".";
    }
}
