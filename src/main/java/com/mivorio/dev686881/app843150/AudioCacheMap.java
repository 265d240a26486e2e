package com.mivorio.dev686881.app843150;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache items by key (the track URI). Downloaded files live in one directory under the public
 * Music directory. The methods are synchronized because the saver and the updater read and write
 * the map on their worker threads. Saved as one line of JSON: {key: {fileName, downloaded, status,
 * progress}}.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Tells the status listener, which marks the map as changed.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return items.containsKey(key) ? items.get(key).status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Returns the empty item for a key that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        return items.containsKey(key) ? items.get(key) : CacheItem.empty();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Mivorio").getAbsolutePath();
    }

    /**
     * The path of the key's file. A name that is not a key is taken as a file name in the cache
     * directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    /**
     * Only the file name is kept: the file is in the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /**
     * The hash keeps apart tracks whose URIs end in the same file name.
     */
    public String createPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /**
     * Entries of the other map replace entries under the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(in.readLine());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = cacheMap.item(key);
                item.fileName = entry.getString("fileName");
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return cacheMap;
    }
}
