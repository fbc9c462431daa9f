package com.zalleza.nella.djviral;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track whose path it is started with (EXTRA_PATH); when a track of the kept playlist
 * ends, the next track of that playlist follows.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String EXTRA_PATH = "com.zalleza.nella.djviral.extra.PATH";

    /** The playlist last loaded by a playlist manager, on its worker thread. */
    private static volatile Playlist keptPlaylist;

    private MediaPlayer player;
    private String playingPath;

    /**
     * Written on a playlist manager's worker thread and read in onCompletion. The field is
     * volatile so that read sees the latest playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        keptPlaylist = playlist;
    }

    /**
     * The given playlist's tracks were just replaced, so it is no longer kept.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // It is cleared only if it is still the same instance, so a playlist loaded later is kept.
        if (keptPlaylist == playlist) {
            keptPlaylist = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra(EXTRA_PATH) != null) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // NOT_STICKY: once killed, the service is not restarted with a null intent. The null check
        // still covers one.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // The previous player is released first, so only one track plays at a time.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        playingPath = path;
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The field is read once into a local, because another thread may clear it while the loop
        // runs.
        Playlist playlist = keptPlaylist;
        if (playlist != null) {
            // Because of i + 1 < size, the last track has no successor and playback stops there.
            // With duplicate paths, the first match decides.
            for (int i = 0; i + 1 < playlist.tracks.size(); i++) {
                if (playlist.tracks.get(i).path.equals(playingPath)) {
                    play(playlist.tracks.get(i + 1).path);
                    return;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
