/*
 * Shows a playlist screen whose tracks come from
 * Audioplayer_1593241660_b9526b297a_PlaylistManager. onCreate registers for the manager's local
 * broadcasts and asks it to load the saved playlist file. If the file is not loaded, the receiver
 * installs a playlist built with this screen's name and title and starts an expand from the
 * bundled resource arrays, with saving afterwards. Taps from TrackListAdapter start AudioService,
 * hand the path to TrackDownloader, or start a TrackInfo.Lookup. The lookup's callbacks close the
 * progress dialog (id 3), then either fill the dialog fields and show the info dialog (id 2) or
 * show a toast.
 */
package com.zalleza.nella.djviral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

/**
 * An audio player screen: lists the tracks of its playlist, which its playlist manager loads, or
 * on the first start expands from the shipped arrays and saves; a track plays on a tap, and each
 * can be downloaded into the audio cache or have its tags shown.
 */
public class Audioplayer_1593241660_b9526b297a extends Activity implements TrackListAdapter.TrackListener {
    static final String PLAYLIST_FILENAME = "audioplayer_1593241660_b9526b297a.playlist";

    /**
     * Set by TrackDownloadListener.onStatus and passed to TrackDownloader.showResult.
     */
    String lastErrorMessage = "";
    /**
     * Text for the info dialog; onCreateDialog reads these fields when it builds dialog 2, so they
     * have to be set before showDialog(2).
     */
    String dialogTitle = "";
    String dialogArtist = "";
    String dialogAlbum = "";
    String dialogGenre = "";
    String dialogComment = "";
    String dialogPath = "";
    /**
     * Set just before the info dialog is shown and cleared by its dismiss listener.
     */
    boolean showingTrackInfo;

    private TrackListAdapter adapter;
    private TrackDownloader downloader;
    private TrackInfo.Lookup trackInfoLookup;

    /**
     * LocalBroadcastManager delivers on the main looper, so this runs on the UI thread and may
     * touch the adapter.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1593241660_b9526b297a_PlaylistManager.BROADCAST_FILE_NOT_LOADED.equals(intent.getAction())) {
                // Installs a new playlist carrying this screen's name and title before requesting
                // the expand. That request draws on four parallel resource arrays and asks the
                // manager to save the result under PLAYLIST_FILENAME.
                Audioplayer_1593241660_b9526b297a_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(
                        "audioplayer_1593241660_b9526b297a", getString(R.string.audioplayer_1593241660_b9526b297a_title)).build());
                startService(new Intent(Audioplayer_1593241660_b9526b297a_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1593241660_b9526b297a.this, Audioplayer_1593241660_b9526b297a_PlaylistManager.class)
                        .putExtra(Audioplayer_1593241660_b9526b297a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1593241660_b9526b297a_files)
                        .putExtra(Audioplayer_1593241660_b9526b297a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1593241660_b9526b297a_titles)
                        .putExtra(Audioplayer_1593241660_b9526b297a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1593241660_b9526b297a_descriptions)
                        .putExtra(Audioplayer_1593241660_b9526b297a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1593241660_b9526b297a_track_types)
                        .putExtra(Audioplayer_1593241660_b9526b297a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1593241660_b9526b297a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // Both the loaded and the expanded broadcast land here; the tracks come from the
                // manager's static playlist, not from the intent.
                adapter.setTracks(Audioplayer_1593241660_b9526b297a_PlaylistManager.getLoadedPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new TrackListAdapter(findViewById(R.id.track_list), this);
        downloader = new TrackDownloader(this);
        // The receiver is registered before the load request is started, so the result broadcast
        // cannot arrive while nothing is listening.
        IntentFilter filter = new IntentFilter(Audioplayer_1593241660_b9526b297a_PlaylistManager.BROADCAST_FILE_LOADED);
        filter.addAction(Audioplayer_1593241660_b9526b297a_PlaylistManager.BROADCAST_FILE_NOT_LOADED);
        filter.addAction(Audioplayer_1593241660_b9526b297a_PlaylistManager.BROADCAST_FILE_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1593241660_b9526b297a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means a playlist broadcast that arrives late no longer reaches this
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        super.onDestroy();
    }

    @Override
    public void onPlay(AudioItem item) {
        // Each tap restarts AudioService with this path; the service releases any current player
        // and plays the new track.
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, item.path));
    }

    @Override
    public void onDownload(AudioItem item) {
        downloader.download(item.path, new TrackDownloadListener(this, item));
    }

    @Override
    public void onTrackInfo(AudioItem item) {
        // The progress dialog is shown before the lookup starts, and each of the three callbacks
        // removes it. trackInfoLookup is replaced on every tap, and the static helpers below act
        // on the latest lookup.
        showDialog(3);
        trackInfoLookup = new TrackInfo.Lookup(item.path, new TrackInfoListener(this, item),
                new TrackInfoFailure(this), new TrackInfoFallback(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog; any other id builds the info dialog from the current dialog
        // fields.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Activity caches the dialog it gets for each id until removeDialog, which is why the
        // callbacks drop dialog 2 before showing it again.
        Dialog trackInfo = new AlertDialog.Builder(this).setTitle(dialogTitle)
                .setMessage(getString(R.string.audioplayer_1593241660_b9526b297a_track_info,
                        dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogPath))
                .setPositiveButton(android.R.string.ok, null).create();
        // Clears the flag whichever way the dialog is dismissed.
        trackInfo.setOnDismissListener(dialog -> showingTrackInfo = false);
        return trackInfo;
    }

    static void showDownloadResult(Audioplayer_1593241660_b9526b297a activity, AudioItem item, DownloadResult result) {
        // The stored error message can be left over from an earlier download, since onStatus only
        // replaces it for certain codes.
        TrackDownloader.showResult(activity, item, result, activity.lastErrorMessage);
    }

    static void dropTrackInfoDialog(Audioplayer_1593241660_b9526b297a activity) {
        activity.removeDialog(2);
    }

    static void cancelTrackInfoTimeout(Audioplayer_1593241660_b9526b297a activity) {
        activity.trackInfoLookup.cancelTimeout();
    }

    static void stopTrackInfoLookup(Audioplayer_1593241660_b9526b297a activity) {
        activity.trackInfoLookup.cancel(false);
    }

    /**
     * Ties one download to this screen and its track; the finished result goes through
     * showDownloadResult.
     */
    static final class TrackDownloadListener implements TrackDownloader.DownloadListener {
        final Audioplayer_1593241660_b9526b297a activity;
        final AudioItem audioItem;

        TrackDownloadListener(Audioplayer_1593241660_b9526b297a activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onDownloaded(DownloadResult result) {
            Audioplayer_1593241660_b9526b297a.showDownloadResult(this.activity, this.audioItem, result);
        }

        @Override
        public void onStatus(String message, int code) {
            // Only codes -3 and -1 store the message; any other code keeps the previous one.
            if (code == -3 || code == -1) {
                this.activity.lastErrorMessage = message;
            }
        }
    }

    /**
     * Receives the lookup's result; a null info leaves artist, album and genre empty, and the
     * comment field is always cleared.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1593241660_b9526b297a activity;
        final AudioItem audioItem;

        TrackInfoListener(Audioplayer_1593241660_b9526b297a activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Closes the progress dialog and stops the timeout before the fields are filled, then
            // the lookup is cancelled just before the dialog is shown.
            this.activity.removeDialog(3);
            Audioplayer_1593241660_b9526b297a.cancelTrackInfoTimeout(this.activity);
            this.activity.dialogTitle = this.audioItem.title;
            if(info != null) {
                this.activity.dialogArtist = info.artist;
                this.activity.dialogAlbum = info.album;
                this.activity.dialogGenre = info.genre;
            }
            else {
                this.activity.dialogArtist = "";
                this.activity.dialogAlbum = "";
                this.activity.dialogGenre = "";
            }

            this.activity.dialogComment = "";
            this.activity.dialogPath = this.audioItem.path;
            // Discards the cached dialog 2 so that onCreateDialog builds a new one from the values
            // just set.
            Audioplayer_1593241660_b9526b297a.dropTrackInfoDialog(this.activity);
            this.activity.showingTrackInfo = true;
            Audioplayer_1593241660_b9526b297a.stopTrackInfoLookup(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * The lookup's third callback: shows the info dialog with the track's title and path and every
     * tag field empty.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1593241660_b9526b297a activity;
        final AudioItem audioItem;

        TrackInfoFallback(Audioplayer_1593241660_b9526b297a activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            Audioplayer_1593241660_b9526b297a.cancelTrackInfoTimeout(this.activity);
            // Unlike the listener, this cancels the lookup before it fills the fields.
            Audioplayer_1593241660_b9526b297a.stopTrackInfoLookup(this.activity);
            this.activity.dialogTitle = this.audioItem.title;
            this.activity.dialogArtist = "";
            this.activity.dialogAlbum = "";
            this.activity.dialogGenre = "";
            this.activity.dialogComment = "";
            this.activity.dialogPath = this.audioItem.path;
            Audioplayer_1593241660_b9526b297a.dropTrackInfoDialog(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows a toast; no info dialog follows and the lookup is not
     * cancelled here.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1593241660_b9526b297a activity;

        TrackInfoFailure(Audioplayer_1593241660_b9526b297a activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
