/*
 * Tests AudioCacheService against a local HTTP server that starts once for the class. The server
 * answers any path with a 3000-byte audio body, paths under /page with HTML, and paths under /slow
 * after a 300 ms pause. Each test builds a fresh Phone, takes the service from it, and records two
 * lists in order: every status passed to the service's status callback, and every local result
 * broadcast the service sends. Requests either go straight to the service or arrive as started
 * intents through start(). In both cases phone.run() has to follow before anything is checked,
 * since the work completes only while Phone drains the loopers and the pending service starts.
 */
package com.zalleza.nella.djviral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the service reads or broadcasts; the key name is appended to it,
     * as in EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.zalleza.nella.djviral.extra.";
    /**
     * Prefix of the service's actions; action() appends a name such as DOWNLOAD, DELETE,
     * SAVE_CACHE or LOAD_CACHE.
     */
    static final String ACTION = "com.zalleza.nella.djviral.AudioCache.action.";
    /**
     * Body of 3000 bytes that the server sends and that each test expects back byte for byte in
     * the cached file; its length is also the single expected progress value.
     */
    static final byte[] SONG = new byte[3000];
    /**
     * Static so that ScreenTest can start and stop the same server through these methods and build
     * its URLs from base.
     */
    static HttpServer server;
    static String base;

    Phone phone;
    AudioCacheService service;
    /**
     * Every broadcast the receiver from setUp catches, in arrival order; eventNames() reduces each
     * one to the last segment of its action.
     */
    final List<Intent> events = new ArrayList<>();
    final List<String> statuses = new ArrayList<>();

    /** Serves SONG as audio at any path, an HTML page under /page, and SONG after 300 ms under /slow. */
    @BeforeClass
    public static void startServer() throws IOException {
        // Makes the body differ from a zero-filled array of the same length, so the byte
        // comparison checks the content and not only the size.
        SONG[0] = 7;
        // Port 0 lets the system choose a free port; base is built from the port it chose once the
        // server is running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path prefix decides the body, so page.mp3 gets HTML even though its name ends in
            // .mp3.
            boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    // Holds the answer back long enough for cancelDownload to act while the
                    // download is still waiting.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = html ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Announces the exact body length before writing it, 3000 for SONG.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    @Before
    public void setUp() {
        // A new Phone per test resets the local broadcast manager, so receivers left by an earlier
        // test do not see these events.
        phone = new Phone();
        service = phone.service(AudioCacheService.class);
        // Stores the enum name of each status in call order; the assertions compare these names.
        service.setStatusCallback((key, status) -> statuses.add(status.name()));
        IntentFilter filter = filter();
        // The six result broadcasts, all with the same prefix, which eventNames() strips.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.zalleza.nella.djviral.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    /**
     * Builds a filter for the given actions and adds CATEGORY_DEFAULT, so broadcasts that carry
     * that category still match; PlaylistManagerTest reuses it.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Intent event : events) {
            // Keeps the text after the last dot, so an action ending in ".broadcast.DOWNLOADED"
            // becomes DOWNLOADED.
            names.add(event.getAction().substring(event.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    Intent action(String name) {
        // Explicit intent for the service with the action ACTION + name; each caller adds the
        // extras.
        return new Intent(ACTION + name).setClass(phone.app, AudioCacheService.class);
    }

    void start(Intent intent) {
        // The shadow only records the start; phone.run() hands the intent to the service and
        // drains the loopers, so the results exist when this returns.
        phone.app.startService(intent);
        phone.run();
    }

    String privateFile(String name) throws IOException {
        // Reads a file from the app's private files directory as text; the service writes its
        // index there.
        return new String(Files.readAllBytes(phone.app.getFileStreamPath(name).toPath()));
    }

    @Test
    public void downloadCachesTheFileReportsProgressAndPlays() throws IOException {
        // AUTOPLAY is set, so when the download finishes the service is expected to send this
        // broadcast; the last checks find it as the first broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(phone.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String url = base + "song.mp3";
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each PROGRESS broadcast records the progress that the download notification
                // holds at that moment; the 3000-byte body gives one broadcast, so the list is
                // [3000].
                Notification shown = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter("com.zalleza.nella.djviral.FileDownloader.broadcast.PROGRESS"));
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // A fresh download passes through three statuses, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        String path = service.getFilePath(url);
        assertEquals(List.of("DOWNLOADED"), eventNames());
        // The DOWNLOADED broadcast names the same path that getFilePath returns.
        assertEquals(path, events.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("song.mp3", service.getFileName(url));
        assertEquals(List.of(SONG.length), progress);
        assertEquals("play", shadowOf(phone.app).getBroadcastIntents().get(0).getAction());
        // With no download left running, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndLaterDownloadsStillLeaveTheForeground() {
        String url = base + "song.mp3";
        // Both calls return true; the second finds the file cached, so it broadcasts
        // ALREADY_IN_CACHE and does not fetch again.
        assertTrue(service.download(url));
        phone.run();
        assertTrue(service.download(url));
        phone.run();
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), eventNames());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);

        // An HTML answer is refused and nothing is kept; the count of downloads still reaches 0.
        String page = base + "page.mp3";
        assertTrue(service.download(page));
        phone.run();
        // This is the third event; the two earlier downloads sent the first two.
        assertEquals("ERROR", eventNames().get(2));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** No network interface is up. */
    @Implements(NetworkUtils.class)
    public static class Offline {
        @Implementation
        protected static boolean isOnline() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class, instrumentedPackages = "com.zalleza.nella.djviral.NetworkUtils")
    public void offlineNothingIsDownloadedAndNothingChanges() {
        // download returns false at once: no item is created, no foreground notification is posted
        // and no service start is queued.
        assertFalse(service.download(base + "song.mp3"));
        assertFalse(service.containsItem(base + "song.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(phone.app).peekNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        // The /slow path delays the answer by 300 ms, so the cancel comes while the download still
        // waits for data.
        String url = base + "slow.mp3";
        // Both calls come before phone.run(), so the cancel is already in place when the queued
        // work runs.
        service.download(url);
        service.cancelDownload(url);
        phone.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the final file nor its partial .part file is left behind.
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyItCannot() {
        String url = base + "deleted.mp3";
        service.download(url);
        phone.run();
        File file = new File(service.getFilePath(url));
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));

        // This is the second event; the download sent the first.
        assertEquals("DELETED", eventNames().get(1));
        assertFalse(file.exists());
        // The item stays in the cache but is now marked incomplete.
        assertFalse(service.getCacheItem(url).complete);

        // A folder that is not empty cannot be deleted as a file.
        assertTrue(new File(file, "inside").mkdirs());
        // The request is still accepted; the failure arrives afterwards as an ERROR broadcast
        // whose message includes the path.
        assertTrue(service.deleteCachedFile(url));
        phone.run();
        assertEquals("ERROR", eventNames().get(2));
        assertEquals(phone.app.getString(R.string.unable_to_delete_file, file.getPath()),
                events.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveWritesTheIndexWhenDownloadsEndOnRequestAndAtTheEnd() throws Exception {
        // Switching to a new index file runs its own work, which can broadcast; events is cleared
        // afterwards so only this download's events remain.
        service.setCurrentFilename("save.cache");
        phone.run();
        events.clear();
        String url = base + "saved.mp3";
        service.download(url);
        phone.run();
        // Finishing the download saves the index without any request.
        assertEquals(List.of("DOWNLOADED", "SAVED"), eventNames());
        // An index line holds tab-separated fields: the URL, the path, a size field (0 here), a
        // flag and the status name, which is the layout the load test reads back.
        assertTrue(privateFile("save.cache").startsWith(url + "\t" + service.getFilePath(url) + "\t0\ttrue\tDOWNLOADED"));

        // Nothing has changed since the automatic save, so this request sends no broadcast and the
        // count stays at 2.
        start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(2, events.size());
        // Without ONLY_IF_CHANGED the index is saved again and SAVED is sent.
        start(action("SAVE_CACHE"));
        assertEquals("SAVED", eventNames().get(2));

        // Lets the clock move past the last save before the status changes.
        Thread.sleep(2);
        service.setItemStatus(url, CacheItem.Status.ERROR);
        // Destroying the service saves the changed status to the index.
        service.onDestroy();
        phone.run();
        assertTrue(privateFile("save.cache").contains("\tERROR"));
    }

    @Test
    public void loadReadsTheCurrentIndexAndReportsAMissingOrUnreadableOne() throws IOException {
        try (OutputStream out = phone.app.openFileOutput("load.cache", Context.MODE_PRIVATE)) {
            // A single index line; its path and its size field of 5 are read back below.
            out.write("http://x/a.mp3\t/sdcard/a.mp3\t5\ttrue\tDOWNLOADED\n".getBytes());
        }
        try (OutputStream out = phone.app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            out.write("not a cache\n".getBytes());
        }
        service.setCurrentFilename("load.cache");
        phone.run();
        start(action("LOAD_CACHE"));
        // Switching to load.cache and the LOAD_CACHE intent together give two LOADED events.
        assertEquals(List.of("LOADED", "LOADED"), eventNames());
        assertEquals("/sdcard/a.mp3", service.getFilePath("http://x/a.mp3"));
        assertEquals(5, service.getCacheItem("http://x/a.mp3").size);

        // A named file that does not exist gives ERROR, and so does a file whose line does not
        // follow the index layout.
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken.cache"));
        assertEquals(List.of("LOADED", "LOADED", "ERROR", "ERROR"), eventNames());
    }

    @Test
    public void switchingFilesSavesTheOldOneAndAnOlderFileIsMergedOnce() {
        String url = base + "switched.mp3";
        service.setCurrentFilename("old.cache");
        // The download is recorded in old.cache, which is current at the time.
        service.download(url);
        phone.run();
        // Switching writes old.cache to disk and starts new.cache without the item.
        service.setCurrentFilename("new.cache");
        phone.run();
        assertTrue(phone.app.getFileStreamPath("old.cache").exists());
        assertFalse(service.containsItem(url));

        // Loading the older file merges its item into the current cache and then removes
        // old.cache.
        service.requestLoad("old.cache");
        phone.run();
        assertTrue(service.hasCachedFile(url));
        assertFalse(phone.app.getFileStreamPath("old.cache").exists());
        assertEquals("LOADED", eventNames().get(eventNames().size() - 1));
        // old.cache is gone, so a second request starts no service and the merge happens only
        // once.
        service.requestLoad("old.cache");
        assertNull(shadowOf(phone.app).peekNextStartedService());
    }

    @Test
    public void aDownloadStartedUnderAnotherFileIsRecordedThere() throws IOException {
        String url = base + "other.mp3";
        service.setCurrentFilename("first.cache");
        phone.run();
        // The download is queued under first.cache, and the switch comes before phone.run(), so
        // the download finishes after second.cache has become current.
        service.download(url);
        service.setCurrentFilename("second.cache");
        phone.run();

        // The finished item is absent from the current cache, but first.cache holds it with its
        // path in the cache directory.
        assertFalse(service.containsItem(url));
        assertTrue(eventNames().contains("DOWNLOADED"));
        assertTrue(privateFile("first.cache").contains(url + "\t" + new File(service.getCacheDirectory(), "other.mp3") + "\t0\ttrue\tDOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theBinderServesQueriesAndAFullCacheDropsItsLeastRecentlyUsedFile() {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = base + "oldest.mp3";
        bound.download(url);
        phone.run();
        String path = bound.getFilePath(url);
        // Setting size and status on an unknown key creates an entry, which is then marked
        // complete; no file was downloaded for it, and hasCachedFile reports false.
        bound.setItemSizeAndStatus("http://x/1", 9, CacheItem.Status.QUEUED);
        bound.setItemComplete("http://x/1", true);
        assertEquals(9, bound.getCacheItem("http://x/1").size);
        assertTrue(bound.getCacheItem("http://x/1").complete);
        assertFalse(bound.hasCachedFile("http://x/1"));

        for (int i = 2; i < AudioCacheService.getDefaultCacheSize() + 1; i++) {
            bound.setItemStatus("http://x/" + i, CacheItem.Status.QUEUED);
        }
        phone.run();
        assertFalse(bound.containsItem(url));
        assertFalse(new File(path).exists());
        // Dropping the entry deletes its file and broadcasts DELETED with its path.
        assertEquals("DELETED", eventNames().get(1));
        assertEquals(path, events.get(1).getStringExtra(EXTRA + "TO_PATH"));
        // The download supplies the first three statuses; the others come from the status changes
        // made on the x keys.
        assertEquals(3 + 1024, statuses.size());
    }
}
