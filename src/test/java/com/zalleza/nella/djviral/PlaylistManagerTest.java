/*
 * Runs the same tests against three playlist manager services. Each parameter gives a manager
 * class, a static setter and getter for the playlist that class holds, and the name of its static
 * status method. Every action and broadcast name starts with the prefix the class returns from
 * getActionPrefix, so intents and filters are built from that prefix at run time. send() starts a
 * batch of intents, lets Phone run them, and returns the broadcasts as the last part of each
 * action followed by the STATUS extra when there is one, such as "PLAYLIST_NOT_LOADED NOT_FOUND".
 */
package com.zalleza.nella.djviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each of the three playlist managers, driven by its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All three managers share this extra-key prefix; only the action names vary by class.
     */
    static final String EXTRA = "com.zalleza.nella.djviral.PlaylistManager.extra.";

    /**
     * Each row holds a display name, the manager class, the static setter and getter of its held
     * playlist, and the name of its static status method.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                new Object[]{"8b7409bfff", Audioplayer_1593239625_8b7409bfff_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1593239625_8b7409bfff_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1593239625_8b7409bfff_PlaylistManager::getLoadedPlaylist, "readStatus"},
                new Object[]{"b9526b297a", Audioplayer_1593241660_b9526b297a_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1593241660_b9526b297a_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1593241660_b9526b297a_PlaylistManager::getLoadedPlaylist, "getStatus"},
                new Object[]{"c7f5b69541", Audioplayer_1593242207_c7f5b69541_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1593242207_c7f5b69541_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1593242207_c7f5b69541_PlaylistManager::getCurrentPlaylist, "getStatus"});
    }

    final Class<? extends Service> manager;
    final Consumer<Playlist> setHeld;
    final Supplier<Playlist> held;
    final String statusMethod;
    final String prefix;
    /**
     * Created for each test instance, so each test starts with a fresh broadcast manager.
     */
    final Phone phone = new Phone();
    final List<String> events = new ArrayList<>();

    public PlaylistManagerTest(String name, Class<? extends Service> manager, Consumer<Playlist> setHeld,
                               Supplier<Playlist> held, String statusMethod) {
        this.manager = manager;
        this.setHeld = setHeld;
        this.held = held;
        this.statusMethod = statusMethod;
        // Read once per instance from the class's static getActionPrefix.
        this.prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
    }

    @Before
    public void setUp() {
        // Clears the static held playlist so that nothing carries over from another test or run.
        setHeld.accept(null);
        IntentFilter filter = AudioCacheServiceTest.filter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix and "broadcast." and appends the STATUS extra; for example,
                // the ERROR broadcast with ERROR_LOADING becomes "ERROR ERROR_LOADING".
                events.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    Intent action(String name, String filename) {
        // The FILENAME extra is always set, even when it is empty or null, so the tests can check
        // how the manager handles those values.
        return new Intent(prefix + "action." + name).setClass(phone.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * All the intents are started before a single phone.run(), so they are handled in the order
     * given in one pass; events from earlier calls are cleared first.
     */
    List<String> send(Intent... intents) {
        events.clear();
        for (Intent intent : intents) {
            phone.app.startService(intent);
        }
        phone.run();
        return events;
    }

    Intent expand(String filename) {
        // Every manager gets the same resource arrays; SAVE_AFTER_EXPANDING makes a SAVED
        // broadcast follow EXPANDED.
        return action("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1593241660_b9526b297a_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1593241660_b9526b297a_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1593241660_b9526b297a_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1593241660_b9526b297a_track_types);
    }

    static Playlist playlist(String... paths) {
        // The same paths serve as files, titles, descriptions and track types, so each track is
        // titled by its path; with no paths the playlist is empty.
        Playlist playlist = new Playlist.PlaylistExpander("shipped", "Shipped")
                .expand(paths, paths, paths, paths).build();
        // The author is set so that a test can see it survive a save and a load.
        playlist.author = "DJ";
        return playlist;
    }

    boolean is(String method) {
        // Calls a static boolean query of the manager, passing the app as its ContextWrapper
        // argument.
        return ReflectionHelpers.callStaticMethod(manager, method, ReflectionHelpers.ClassParameter.from(ContextWrapper.class, phone.app));
    }

    @Test
    public void expandSavesAndALaterLoadGivesTheSameTracks() {
        // Before anything is saved the file is absent, which is reported as NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(action("LOAD", "shipped.json")));

        // Expanding starts from this held, empty playlist.
        setHeld.accept(playlist());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand("shipped.json")));
        assertEquals(PlaylistStatus.SAVED, ReflectionHelpers.callStaticMethod(manager, statusMethod,
                ReflectionHelpers.ClassParameter.from(ContextWrapper.class, phone.app)));
        // No loading, saving or expanding is still in progress after the run.
        assertFalse(is("isSavingOrExpanding") || is("isLoadingOrExpanding") || is("isExpanding"));

        // With the held playlist cleared, the next load fills it from the file alone.
        setHeld.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(action("LOAD", "shipped.json")));
        assertEquals("DJ", held.get().author);
        assertEquals("shipped", held.get().playlistId);
        // The load returns the three tracks from the resource arrays, together with the author
        // that was set before expanding.
        assertEquals(3, held.get().tracks.size());
        assertEquals("Night Drive", held.get().tracks.get(1).title);
        assertEquals("https://example.com/djviral/last-call.mp3", held.get().tracks.get(2).path);

        // The file is two days old against a maximum age of one day (86400000 ms), so the load
        // reports STALE.
        phone.app.getFileStreamPath("shipped.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(action("LOAD", "shipped.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
    }

    @Test
    public void failuresAndCancelsAreReportedAsErrors() {
        assertEquals(List.of("ERROR ERROR_LOADING"), send(action("LOAD", "")));
        // setUp cleared the held playlist, and expanding with no playlist held reports
        // ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), send(expand("nothing.json")));
        setHeld.accept(playlist("a.mp3"));
        // Saving under an empty filename fails, while a named file saves.
        assertEquals(List.of("ERROR ERROR_SAVING"), send(action("SAVE", "")));
        assertEquals(List.of("PLAYLIST_SAVED"), send(action("SAVE", "saved.json")));

        // CANCEL and LOAD are started in one batch; the cancel reaches the manager first, so the
        // load reports CANCELLED_LOADING.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), send(action("CANCEL", null), action("LOAD", "saved.json")));
        // The expand that follows is cancelled as well; only its first event is checked.
        assertEquals("ERROR CANCELLED_EXPANDING", send(expand("saved.json")).get(0));
    }

    @Test
    public void aLoadedPlaylistPlaysOnInAudioService() {
        setHeld.accept(playlist("/music/a.mp3", "/music/b.mp3"));
        // The playlist is saved and loaded again, so the player continues from a loaded playlist.
        send(action("SAVE", "played.json"), action("LOAD", "played.json"));
        for (String path : new String[]{"/music/a.mp3", "/music/b.mp3"}) {
            // ShadowMediaPlayer needs media info for each data source before it can prepare it;
            // here each track lasts 1000 ms and has no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        phone.app.startService(new Intent(phone.app, AudioService.class).putExtra(AudioService.EXTRA_PATH, "/music/a.mp3"));
        phone.run();
        AudioService audioService = phone.service(AudioService.class);
        // Reads the service's private player field to check its shadow state.
        MediaPlayer first = ReflectionHelpers.getField(audioService, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        // Moving the clock on by 1500 ms passes the end of the 1000 ms first track, so the service
        // moves on to the next path in the loaded playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The field is read again because the next track may be played by a different player
        // object.
        MediaPlayer next = ReflectionHelpers.getField(audioService, "player");
        assertEquals(DataSource.toDataSource("/music/b.mp3"), shadowOf(next).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(next).getState());
    }
}
