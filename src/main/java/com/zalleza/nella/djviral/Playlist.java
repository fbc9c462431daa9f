package com.zalleza.nella.djviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and tracks. Kept in an app's private file as one JSON object.
 */
public class Playlist {
    public String playlistId;
    public String title;
    public String description;
    public String author;
    public String category;
    public String sourceId;
    public String imageUrl;
    public String baseUrl;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist file (load, then toPlaylist) or writes one (save). The state may be set to
     * CANCELLED from another thread while it runs.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set by another thread is seen by the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The loaded file's time of last change, in ms. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the app has no private file of that name.
         */
        public void load(Context context, String filename) throws IOException {
            run(() -> {
                try (InputStream in = context.openFileInput(filename)) {
                    // Read only after the open succeeds, so a missing file throws before
                    // lastModified changes.
                    lastModified = context.getFileStreamPath(filename).lastModified();
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Stops reading once cancelled. The bytes read so far still go to the JSON
                    // parser below.
                    for (int count = in.read(buffer); count >= 0 && !isCancelled(); count = in.read(buffer)) {
                        content.write(buffer, 0, count);
                    }
                    // UTF-8, matching what save writes.
                    JSONObject json = new JSONObject(content.toString("UTF-8"));
                    Playlist loaded = new Playlist();
                    // Missing keys give null. save drops keys whose value is null, so null fields
                    // round-trip as absent.
                    loaded.playlistId = json.optString("playlistId", null);
                    loaded.title = json.optString("title", null);
                    loaded.description = json.optString("description", null);
                    loaded.author = json.optString("author", null);
                    loaded.category = json.optString("category", null);
                    loaded.sourceId = json.optString("sourceId", null);
                    loaded.imageUrl = json.optString("imageUrl", null);
                    loaded.baseUrl = json.optString("baseUrl", null);
                    // "tracks" is required. A file without it throws JSONException, and the state
                    // becomes FAILED.
                    JSONArray tracks = json.getJSONArray("tracks");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        // A missing track field becomes an empty string here, not null.
                        loaded.tracks.add(new AudioItem(track.optString("path"), track.optString("title"),
                                track.optString("description"), track.optString("type")));
                    }
                    // Set only after a full parse, so a failed load keeps the previous playlist.
                    playlist = loaded;
                }
            });
        }

        /**
         * This is null for a loader built without a playlist until a load succeeds.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            run(() -> {
                // MODE_PRIVATE truncates any existing file of that name before writing.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // Needs a playlist, from the constructor or an earlier load.
                    JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
                            .put("title", playlist.title).put("description", playlist.description)
                            .put("author", playlist.author).put("category", playlist.category)
                            .put("sourceId", playlist.sourceId).put("imageUrl", playlist.imageUrl)
                            .put("baseUrl", playlist.baseUrl);
                    JSONArray tracks = new JSONArray();
                    for (AudioItem item : playlist.tracks) {
                        tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                                .put("description", item.description).put("type", item.type));
                    }
                    json.put("tracks", tracks);
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
        }

        private interface Step {
            void run() throws IOException, JSONException;
        }

        /**
         * Runs a load or save, RUNNING while it runs, then DONE unless it was cancelled meanwhile,
         * or FAILED.
         */
        private void run(Step step) throws IOException {
            state = LoaderState.RUNNING;
            try {
                step.run();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Only RUNNING turns DONE, so a CANCELLED set during the step stays.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from parallel arrays of track files,
     * titles, descriptions and types; cancel may be called from another thread while it runs.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String category;
        public String sourceId;
        public String imageUrl;
        public String baseUrl;
        private final Playlist playlist = new Playlist();
        /**
         * These flags are volatile because cancel and the state checks may run on other threads
         * than expand.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String title) {
            playlist.playlistId = playlistId;
            playlist.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // A cancel stops adding tracks. Those already added stay, and done is still set.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Shorter titles, descriptions or types arrays leave the missing entries empty,
                // and extra entries are ignored. Example: 3 files with 2 titles gives the third
                // track the title "".
                playlist.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            running = false;
            done = true;
            return this;
        }

        private static String entry(String[] values, int index) {
            // None of the arrays may be null.
            return index < values.length ? values[index] : "";
        }

        /**
         * Copies metadata fields set after construction. Every call returns the same Playlist
         * object.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.sourceId = sourceId;
            playlist.imageUrl = imageUrl;
            playlist.baseUrl = baseUrl;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            // Pending only before expand starts, provided nothing has cancelled it.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
