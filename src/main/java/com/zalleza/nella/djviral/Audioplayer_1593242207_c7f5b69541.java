/*
 * Drives a playlist screen backed by Audioplayer_1593242207_c7f5b69541_PlaylistManager. onCreate
 * listens for the manager's local broadcasts and asks it to load the saved playlist file. If
 * loading fails, the receiver installs a playlist named after this screen and requests an expand
 * from the bundled resource arrays, saving afterwards. Taps on a track either start AudioService,
 * hand the path to TrackDownloader, or begin a TrackInfo.Lookup. The lookup's callbacks remove the
 * progress dialog (id 3), then fill the info fields and show the info dialog (id 2) or show a
 * toast.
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
public class Audioplayer_1593242207_c7f5b69541 extends Activity implements TrackListAdapter.TrackListener {
    static final String PLAYLIST_FILENAME = "audioplayer_1593242207_c7f5b69541.playlist";

    /**
     * Set by TrackDownloadListener.onStatus and handed to TrackDownloader.showResult.
     */
    String lastErrorMessage = "";
    /**
     * Values that onCreateDialog formats into dialog 2; they must be in place before
     * showDialog(2).
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoGenre = "";
    String infoDescription = "";
    /**
     * Set right before the info dialog is shown; its dismiss listener clears it.
     */
    boolean trackInfoShown;

    private TrackListAdapter adapter;
    private TrackDownloader downloader;
    private TrackInfo.Lookup trackInfoLookup;

    /**
     * Delivered on the main looper by LocalBroadcastManager, so updating the adapter here is on
     * the UI thread.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1593242207_c7f5b69541_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // The new playlist is installed before the expand request, which names four
                // parallel resource arrays and asks for the result to be saved under
                // PLAYLIST_FILENAME.
                Audioplayer_1593242207_c7f5b69541_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                        "audioplayer_1593242207_c7f5b69541", getString(R.string.audioplayer_1593242207_c7f5b69541_title)).build());
                startService(new Intent(Audioplayer_1593242207_c7f5b69541_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1593242207_c7f5b69541.this, Audioplayer_1593242207_c7f5b69541_PlaylistManager.class)
                        .putExtra(Audioplayer_1593242207_c7f5b69541_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1593242207_c7f5b69541_files)
                        .putExtra(Audioplayer_1593242207_c7f5b69541_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1593242207_c7f5b69541_titles)
                        .putExtra(Audioplayer_1593242207_c7f5b69541_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1593242207_c7f5b69541_descriptions)
                        .putExtra(Audioplayer_1593242207_c7f5b69541_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1593242207_c7f5b69541_track_types)
                        .putExtra(Audioplayer_1593242207_c7f5b69541_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1593242207_c7f5b69541_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // Loaded and expanded broadcasts both end here, and the tracks are read from the
                // manager's static playlist rather than from the intent.
                adapter.setTracks(Audioplayer_1593242207_c7f5b69541_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new TrackListAdapter(findViewById(R.id.track_list), this);
        downloader = new TrackDownloader(this);
        // Registering before the load request starts keeps the result broadcast from arriving with
        // no receiver.
        IntentFilter filter = new IntentFilter(Audioplayer_1593242207_c7f5b69541_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1593242207_c7f5b69541_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1593242207_c7f5b69541_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1593242207_c7f5b69541_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // After this, late playlist broadcasts no longer reach the destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        super.onDestroy();
    }

    @Override
    public void onPlay(AudioItem item) {
        // AudioService drops any track it is playing and starts this path.
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, item.path));
    }

    @Override
    public void onDownload(AudioItem item) {
        downloader.download(item.path, new TrackDownloadListener(this, item));
    }

    @Override
    public void onTrackInfo(AudioItem item) {
        // The progress dialog goes up first and the lookup's callbacks take it down. Each tap
        // replaces trackInfoLookup, which the static helpers below use.
        showDialog(3);
        trackInfoLookup = new TrackInfo.Lookup(item.path, new TrackInfoListener(this, item),
                new TrackInfoFailure(this), new TrackInfoFallback(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 gives the progress dialog; every other id gives the info dialog built from the info
        // fields.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Activity keeps this dialog until removeDialog(2), so the callbacks remove it before each
        // new showing.
        Dialog trackInfo = new AlertDialog.Builder(this).setTitle(infoTitle)
                .setMessage(getString(R.string.audioplayer_1593242207_c7f5b69541_track_info,
                        infoArtist, infoAlbum, infoYear, infoGenre, infoDescription))
                .setPositiveButton(android.R.string.ok, null).create();
        // Any dismissal clears the flag.
        trackInfo.setOnDismissListener(dialog -> trackInfoShown = false);
        return trackInfo;
    }

    static void showDownloadResult(Audioplayer_1593242207_c7f5b69541 activity, AudioItem item, DownloadResult result) {
        // The message passed here may come from an earlier download, because onStatus replaces it
        // only for some codes.
        TrackDownloader.showResult(activity, item, result, activity.lastErrorMessage);
    }

    static void dropTrackInfoDialog(Audioplayer_1593242207_c7f5b69541 activity) {
        activity.removeDialog(2);
    }

    static void cancelTrackInfoTimeout(Audioplayer_1593242207_c7f5b69541 activity) {
        activity.trackInfoLookup.cancelTimeout();
    }

    static void stopTrackInfoLookup(Audioplayer_1593242207_c7f5b69541 activity) {
        activity.trackInfoLookup.cancel(false);
    }

    /**
     * Binds one download to this screen and track and reports its result through
     * showDownloadResult.
     */
    static final class TrackDownloadListener
        implements TrackDownloader.DownloadListener
    {
        final Audioplayer_1593242207_c7f5b69541 outer;
        final AudioItem item;

        TrackDownloadListener(Audioplayer_1593242207_c7f5b69541 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onDownloaded(final DownloadResult dlResult)
        {
            Audioplayer_1593242207_c7f5b69541.showDownloadResult(outer, item, dlResult);
        }

        @Override
        public final void onStatus(final String message, final int code)
        {
            // The message is kept only when the code is -3 or -1; any other code leaves
            // lastErrorMessage unchanged.
            if(code == -3 || code == -1)
                outer.lastErrorMessage = message;
        }
    }

    /**
     * Handles the lookup's result: a null result leaves artist, album and year empty, genre is
     * always cleared, and the description comes from the track, not its tags.
     */
    static final class TrackInfoListener
        implements TrackInfoCallback
    {
        final Audioplayer_1593242207_c7f5b69541 outer;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1593242207_c7f5b69541 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            // The progress dialog and the timeout are dealt with before the fields change; the
            // lookup itself is cancelled only just before the dialog is shown.
            outer.removeDialog(3);
            Audioplayer_1593242207_c7f5b69541.cancelTrackInfoTimeout(outer);
            outer.infoTitle = item.title;
            if(trackInfo != null)
            {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoYear = trackInfo.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoGenre = "";
            outer.infoDescription = item.description;
            // Removing the cached dialog 2 makes onCreateDialog rebuild it with these values.
            Audioplayer_1593242207_c7f5b69541.dropTrackInfoDialog(outer);
            outer.trackInfoShown = true;
            Audioplayer_1593242207_c7f5b69541.stopTrackInfoLookup(outer);
            outer.showDialog(2);
        }

    }

    /**
     * The lookup's third callback: fills only the title and description from the track, blanks
     * every tag field and shows the info dialog.
     */
    static final class TrackInfoFallback
        implements Runnable
    {
        final Audioplayer_1593242207_c7f5b69541 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1593242207_c7f5b69541 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Audioplayer_1593242207_c7f5b69541.cancelTrackInfoTimeout(outer);
            // Cancels the lookup before filling the fields, earlier than the listener does.
            Audioplayer_1593242207_c7f5b69541.stopTrackInfoLookup(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoGenre = "";
            outer.infoDescription = item.description;
            Audioplayer_1593242207_c7f5b69541.dropTrackInfoDialog(outer);
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }

    }

    /**
     * Removes the progress dialog and shows a toast; it neither cancels the lookup nor opens the
     * info dialog.
     */
    static final class TrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1593242207_c7f5b69541 outer;

        TrackInfoFailure(Audioplayer_1593242207_c7f5b69541 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
