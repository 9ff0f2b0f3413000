package com.rennonor.lagudjremix.lengkap;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL. Used from the main thread, AsyncTasks
 * and the saver, loader and updater threads at once, so every access holds the map's lock; the
 * callbacks are called outside it.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    volatile AdHelper.StatusCallback statusCallback;
    volatile DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;
    // entries pushed out past the capacity, whose files are deleted once the lock is released
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
    private static long lastStamp;
    private static final Object fileLock = new Object();

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // access order, so the least recently used entry is the one dropped past the capacity
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                evicted.add(eldest);
                return true;
            }
        };
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // a copy, so a caller on another thread reads a consistent entry
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public String getPartialPath(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? FileDownloader.getPartialPath(path) : "";
    }

    public String getCachePath() {
        File dir = NetworkState.getCacheDir();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A path in the cache folder that no file and no entry uses yet, named after the URL's last
     * segment ("song.mp3", then "song-1.mp3", ...). Nothing is stored.
     */
    public synchronized String newFilePath(String uri) {
        String dir = getCachePath();
        if (dir.length() == 0) return "";
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 0; ; n++) {
            String path = new File(dir, n == 0 ? name : base + "-" + n + extension).getPath();
            if (!new File(path).exists() && !new File(FileDownloader.getPartialPath(path)).exists() && !isUsed(path)) {
                return path;
            }
        }
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) return true;
        }
        return false;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        update(uri, item -> item.state = state);
    }

    // sets only the flag; the state is left as it is
    public void setDownloaded(String uri, boolean downloaded) {
        update(uri, item -> item.cached = downloaded);
    }

    public void setProgress(String uri, int progress) {
        update(uri, item -> item.progress = progress);
    }

    public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        update(uri, item -> {
            item.progress = progress;
            item.state = state;
        });
    }

    public void setFilePath(String uri, String path) {
        update(uri, item -> item.fileName = path);
    }

    private interface Edit {
        void apply(CacheItem item);
    }

    /**
     * Applies the edit to the entry for uri, created if absent and stamped as changed now, then
     * reports the entry's state to statusCallback.
     */
    private void update(String uri, Edit edit) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
            }
            edit.apply(item);
            item.timestamp = stamp();
            state = item.state;
        }
        deleteEvicted();
        AdHelper.StatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(uri, state);
    }

    /**
     * Takes each entry of other that this map lacks or holds an older version of. other is left
     * as it is.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || entry.getValue().timestamp > mine.timestamp) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        deleteEvicted();
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // strictly increasing, so of two changes in the same millisecond the later one is newer
    private static synchronized long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (evicted.isEmpty()) return;
            dropped = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            CacheItem item = entry.getValue();
            if (item.cached && item.fileName != null && item.fileName.length() > 0) {
                File file = new File(item.fileName);
                boolean success = file.delete() || !file.exists();
                DeleteCallback callback = deleteCallback;
                if (callback != null) callback.onDeleted(entry.getKey(), item.fileName, success);
            }
        }
    }

    /**
     * Writes the entries as a JSON array to the app's private file filename, through a temporary
     * file so a reader never sees half of it.
     */
    void save(Context context, String filename) throws IOException {
        byte[] data;
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress)
                        .put("timestamp", item.timestamp));
            }
            data = array.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        synchronized (fileLock) {
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Adds the entries saved in the app's private file filename. Throws FileNotFoundException when
     * there is no such file.
     */
    void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        synchronized (fileLock) {
            InputStream in = new FileInputStream(context.getFileStreamPath(filename));
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) data.write(buffer, 0, count);
            } finally {
                in.close();
            }
        }
        try {
            JSONArray array = new JSONArray(data.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                    item.cached = object.getBoolean("cached");
                    item.fileName = object.getString("fileName");
                    item.progress = object.getInt("progress");
                    item.timestamp = object.getLong("timestamp");
                    items.put(object.getString("url"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        deleteEvicted();
    }
}
