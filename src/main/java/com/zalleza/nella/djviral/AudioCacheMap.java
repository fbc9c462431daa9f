/*
 * Keeps per-URL cache records (path, size, completion flag and status) in an access-ordered
 * LinkedHashMap bounded by a capacity. When a new key pushes the map over that capacity, the least
 * recently used record is dropped and its file is deleted. Every setter goes through item(), which
 * creates missing records and performs the eviction. getItem answers unknown keys with
 * CacheItem.empty() and never inserts them. Records can be merged in from another map, and the
 * whole map is written to and read from UTF-8 text, one tab-separated line per key in access
 * order. Methods that touch the map lock the instance, directly or through getItem.
 */
package com.zalleza.nella.djviral;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by URL, least recently used first. Past its capacity the least recently
 * used item is dropped and its file deleted. Saved as one line an item: key, path, size, complete
 * and status, separated by tabs.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDelete(String key, String path, boolean successful);
    }

    /**
     * Capacity 0 leaves no room for records: item() evicts each newly created one straight away,
     * because a size of 1 already exceeds it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheDeleteCallback deleteCallback;
    public CacheStatusListener.CacheStatusCallback cacheListener;

    private final int capacity;
    /**
     * The third argument, true, makes iteration follow access order, so get and put move a key to
     * the end and the first entry is the least recently used; containsKey does not count as an
     * access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the existing record, which get moves to the most recent end, or inserts a new one.
     * When that insert makes size exceed capacity, the eldest entry is removed through the entry
     * iterator. The new key is the newest, so with capacity of at least 1 it is never the one
     * dropped. Example: with capacity 2 holding A then B, item("C") inserts C, the size becomes 3
     * > 2, and A is removed and its file deleted.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> dropped = eldest.next();
                eldest.remove();
                File file = new File(dropped.getValue().path);
                // The callback runs only when a file was present, and it reports whether the
                // delete succeeded; a record whose file is missing is dropped without notice.
                if (file.exists()) {
                    boolean successful = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(dropped.getKey(), file.getPath(), successful);
                    }
                }
            }
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Looking up an existing key counts as a use and moves it to the most recent end. An
        // unknown key yields CacheItem.empty() and is not inserted, so reads never evict anything.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Like every setter, this creates the record if it is missing, which can evict another one.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // The listener runs only on an actual change and after the new status is stored, so
        // setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (cacheListener != null) {
                cacheListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * The instance lock is reentrant, so the nested synchronized calls hold it throughout, and no
     * other synchronized caller can run between the size update and the status update.
     */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public boolean hasFile(String key) {
        // An empty path counts as having no file.
        return getFilePath(key).length() > 0;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * The path is only built here, on shared external storage under
     * Android/data/<package>/files/audio_cache; the folder is not created.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder named after the URL's last segment that no file and no item has
     * yet, numbered where the plain name is taken.
     */
    public synchronized String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Separator characters become underscores so the name stays a single entry inside the
        // cache folder; a URL with no last segment falls back to "audio".
        name = name == null || name.isEmpty() ? "audio" : name.replace(File.separatorChar, '_');
        // A dot at index 0 (".hidden") or no dot at all leaves the extension empty, so any number
        // is appended at the end of the whole name.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Example: for a URL ending in track.mp3, if that file exists or is already a record's
        // path, the loop tries track-1.mp3, then track-2.mp3, and so on. Checking the records as
        // well as the disk keeps two records from being handed the same path before either file is
        // written.
        for (int i = 1; file.exists() || isRecorded(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * A linear scan over all records, run under generatePath's lock.
     */
    private boolean isRecorded(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's items that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are snapshotted while its lock is held, so the loop below
        // iterates a private copy and is not disturbed by later changes to that map.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            // Keys already present keep their own values. Merged keys enter as the most recent, in
            // the other map's access order, and can evict this map's older records, deleting their
            // files.
            if (!items.containsKey(entry.getKey())) {
                CacheItem item = item(entry.getKey());
                item.path = entry.getValue().path;
                item.size = entry.getValue().size;
                item.complete = entry.getValue().complete;
                item.status = entry.getValue().status;
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Lines come out least recently used first, so reading them back through item() restores
        // the same order; iterating entrySet does not count as an access.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + '\t' + item.path + '\t' + item.size + '\t' + item.complete + '\t' + item.status + '\n');
        }
        // Only flushes; the caller owns the stream and closes it.
        writer.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        // The capacity comes from the service default, not from the map that was written. A file
        // with more lines than that loses its earliest records through the same eviction as
        // item().
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A limit of -1 keeps trailing empty fields, so a line whose last field is empty
                // still splits into five parts instead of failing the count.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not a cache line: " + line);
                }
                CacheItem item = map.item(fields[0]);
                item.path = fields[1];
                item.size = Integer.parseInt(fields[2]);
                // parseBoolean never throws; any text other than "true", ignoring case, reads as
                // false.
                item.complete = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
