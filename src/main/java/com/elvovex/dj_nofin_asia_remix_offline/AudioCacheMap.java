package com.elvovex.dj_nofin_asia_remix_offline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache by URI key, least recently used first. Past its size the least
 * recently used entry is dropped and its file deleted. Saved as plain JSON.
 */
final class AudioCacheMap {

    interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // a download is written here before it is renamed to its path
    static final String PARTIAL_SUFFIX = ".partial";
    private static final String DIRECTORY_NAME = "dj_nofin_asia_remix_offline";

    CacheStatusCallback statusCallback;
    FileDeleteCallback deleteCallback;
    private final Map<String, CacheItem> entries;

    AudioCacheMap(final int maxEntries, FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean ok) {
                    if (deleteCallback != null) {
                        deleteCallback.onFileDeleted(key, path, ok);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    private void reportStatus(String key, CacheItem.Status status) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    synchronized void setEntryInt(String key, int value) {
        entry(key).intValue = value;
    }

    void setEntryStatus(String key, int value, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.intValue = value;
            item.status = status;
        }
        reportStatus(key, status);
    }

    void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        reportStatus(key, status);
    }

    synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    String getPartialPath(String key) {
        return getFilePath(key) + PARTIAL_SUFFIX;
    }

    /**
     * The app's folder in the external music directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                DIRECTORY_NAME).getPath();
    }

    String newDownloadPath(String uri) {
        return new File(getDirectory(), AudioCacheService.fileNameOf(uri)).getPath();
    }

    /**
     * Copies the entries of the other cache that this one lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                if (!entries.containsKey(e.getKey())) {
                    entries.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject().put("key", e.getKey()).put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name())
                        .put("int", item.intValue));
            }
        } catch (JSONException x) {
            throw new IOException(x);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a cache that save wrote; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(File file, int maxEntries) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            for (int n = 0; n < bytes.length; ) {
                int read = in.read(bytes, n, bytes.length - n);
                if (read < 0) {
                    throw new IOException("unexpected end of " + file);
                }
                n += read;
            }
        }
        AudioCacheMap cache = new AudioCacheMap(maxEntries, null);
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = cache.entry(json.getString("key"));
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.intValue = json.getInt("int");
            }
        } catch (JSONException | IllegalArgumentException x) {
            throw new IOException(x);
        }
        return cache;
    }
}
