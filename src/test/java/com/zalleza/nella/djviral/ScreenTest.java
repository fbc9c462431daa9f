/*
 * Tests two audio player screens, each run with the screen class and the resource array of titles
 * it ships with. Each test gets its own Phone with a bindable AudioCacheService and reads the
 * playlist file name from the screen's static PLAYLIST_FILENAME. startWith saves a playlist under
 * that name before the screen starts, so the screen loads it, while start() alone leaves the
 * shipped tracks to be expanded. tap() clicks a row or a button in it and then runs Phone, so the
 * work the click starts is finished before the checks.
 */
package com.zalleza.nella.djviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each audio player screen as the app starts it, with its playlist manager and the audio cache.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(
                new Object[]{Audioplayer_1593241660_b9526b297a.class, R.array.audioplayer_1593241660_b9526b297a_titles},
                new Object[]{Audioplayer_1593242207_c7f5b69541.class, R.array.audioplayer_1593242207_c7f5b69541_titles});
    }

    final Class<? extends Activity> screenClass;
    final int shippedTitles;
    final Phone phone = new Phone();
    String playlistFile;

    public ScreenTest(Class<? extends Activity> screenClass, int shippedTitles) {
        this.screenClass = screenClass;
        this.shippedTitles = shippedTitles;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Reuses the server of AudioCacheServiceTest; the download tests build their URLs from its
        // base.
        AudioCacheServiceTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AudioCacheServiceTest.stopServer();
    }

    @Before
    public void setUp() {
        phone.bindable(AudioCacheService.class);
        // Each screen names its own playlist file; setUp reads the name from a static field.
        playlistFile = ReflectionHelpers.getStaticField(screenClass, "PLAYLIST_FILENAME");
    }

    Activity start() {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        phone.run();
        return screen;
    }

    /** Starts the screen on a saved playlist of the given tracks, each titled by its path. */
    Activity startWith(String... paths) throws IOException {
        // Saves the tracks, each titled by its path, under the screen's file name before the
        // screen starts.
        new Playlist.PlaylistLoader(PlaylistManagerTest.playlist(paths)).save(phone.app, playlistFile);
        return start();
    }

    void tap(Activity screen, int row, int button) {
        View item = ((ViewGroup) screen.findViewById(R.id.track_list)).getChildAt(row);
        (button == 0 ? item : item.findViewById(button)).performClick();
        phone.run();
    }

    static String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the empty string once the latest dialog has been dismissed.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void theFirstStartExpandsSavesAndListsTheShippedTracksALaterStartLoadsTheSavedOnes() throws IOException {
        Activity screen = start();
        // With no saved file, the listed titles are the shipped titles in their given order, and
        // the file is written.
        assertEquals(Arrays.asList(phone.app.getResources().getStringArray(shippedTitles)), ScreenRun.titles(screen));
        assertTrue(phone.app.getFileStreamPath(playlistFile).exists());

        // Overwriting the file with a saved playlist makes the next start list those tracks
        // instead.
        assertEquals(List.of("/music/saved.mp3"), ScreenRun.titles(startWith("/music/saved.mp3")));
    }

    @Test
    public void aTapPlaysTheTrack() throws IOException {
        // Only the second track gets media info, since only that track is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/b.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(startWith("/music/a.mp3", "/music/b.mp3"), 1, 0);
        MediaPlayer player = ReflectionHelpers.getField(phone.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource("/music/b.mp3"), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void downloadCachesTheTrackOrShowsWhyItFailed() throws IOException {
        String song = AudioCacheServiceTest.base + "track.mp3";
        String page = AudioCacheServiceTest.base + "page.mp3";
        // Rows 0 and 1 hold the same audio URL; row 2 returns HTML.
        Activity screen = startWith(song, song, page);
        tap(screen, 0, R.id.track_download);
        assertEquals(phone.app.getString(R.string.downloaded_as, "track.mp3"), ShadowToast.getTextOfLatestToast());
        AudioCacheService cache = phone.service(AudioCacheService.class);
        assertTrue(new File(cache.getFilePath(song)).exists());

        // Resetting the toasts means the next check needs a new toast.
        ShadowToast.reset();
        // The same URL on another row gives the same message.
        tap(screen, 1, R.id.track_download);
        assertEquals(phone.app.getString(R.string.downloaded_as, "track.mp3"), ShadowToast.getTextOfLatestToast());
        tap(screen, 2, R.id.track_download);
        assertEquals(phone.app.getString(R.string.download_failed, page), ShadowToast.getTextOfLatestToast());
        // The downloads leave the cache index file in private storage.
        assertTrue(phone.app.getFileStreamPath(TrackDownloader.CACHE_FILENAME).exists());
    }

    @Test
    @Config(shadows = AudioCacheServiceTest.Offline.class, instrumentedPackages = "com.zalleza.nella.djviral.NetworkUtils")
    public void downloadOfflineSaysSo() throws IOException {
        // With the network shadowed off, the download button only shows the no-network message.
        tap(startWith(AudioCacheServiceTest.base + "track.mp3"), 0, R.id.track_download);
        assertEquals(phone.app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheFallbackOrTheFailure() throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/a.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/a.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        // The third track makes the metadata lookup throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/c.mp3"), new IllegalArgumentException());
        Activity screen = startWith("/music/a.mp3", "/music/b.mp3", "/music/c.mp3");
        tap(screen, 0, R.id.track_info);
        assertTrue(shownTrackInfo(), shownTrackInfo().startsWith("Artist: The Artist\nAlbum: The Album\n"));

        // No answer in time: the fallback shows the dialog without tags, and a late answer is dropped.
        ShadowDialog.getLatestDialog().dismiss();
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are stored instead of run, so no answer arrives within TIMEOUT_MILLIS.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        tap(screen, 0, R.id.track_info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TrackInfo.Lookup.TIMEOUT_MILLIS));
        assertTrue(shownTrackInfo(), shownTrackInfo().startsWith("Artist: \nAlbum: \n"));
        // The stored lookup runs only now, after the fallback has already shown the dialog.
        lookups.get(0).run();
        phone.run();
        assertTrue(shownTrackInfo(), shownTrackInfo().startsWith("Artist: \nAlbum: \n"));

        ShadowDialog.getLatestDialog().dismiss();
        // Restores the immediate executor that the Phone constructor set.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tap(screen, 2, R.id.track_info);
        // A failed lookup shows a toast and no dialog.
        assertEquals(phone.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("", shownTrackInfo());
    }
}
