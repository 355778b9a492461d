/*
 * Keeps cache entries keyed by uri in insertion order and persists them in a binary format that
 * starts with a magic number and a version. Each setter creates the entry on first use and changes
 * one field. setPath also deletes the file an entry used to name and reports it to deleteListener.
 * getItem and mergeFrom work with copies, so a CacheItem inside the map is never handed to or
 * taken from a caller.
 */
package com.evvotia.md;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by remote uri. Used from the main thread and from
 * worker threads, so every access holds the map's lock; the listeners are called outside it, and
 * only when a value really changed.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean wasDeleted);
    }

    /**
     * A shared instance with no delete listener. Anything written to it is seen by every holder of
     * EMPTY_MAP.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final int MAGIC = 0x41554443; // "AUDC"
    /**
     * readFrom accepts only this exact version.
     */
    private static final int VERSION = 1;

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so writeTo writes entries in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : copy(item);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // A new entry always notifies, even when the value equals the default. For example,
            // setState on an unknown key with the default state still calls the listener.
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            if (!isNew && item.state == state)
                return;
            item.state = state;
        }
        changed(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            if (!isNew && item.downloaded == downloaded)
                return;
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            if (!isNew && item.progress == progress)
                return;
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * Keeps only the file's name. A different file the entry held before is deleted, and the
     * delete listener is told.
     */
    public void setPath(String key, String path) {
        // Only the last path segment is kept. For example, "/x/y/song.mp3" is stored as
        // "song.mp3", and any file is looked for in getDirectory().
        String name = new File(path).getName();
        File old = null;
        CacheItem.CacheState state;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            if (!isNew && name.equals(item.fileName))
                return;
            // The old file is resolved in the cache directory from the stored name, not from the
            // directory of the new path.
            if (item.fileName.length() > 0)
                old = new File(getDirectory(), item.fileName);
            item.fileName = name;
            state = item.state;
        }
        // The delete runs outside the lock, so a slow filesystem does not block other map access.
        if (old != null && old.exists()) {
            boolean deleted = old.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onFileDeleted(key, old.getPath(), deleted);
        }
        changed(key, state);
    }

    /**
     * Full path of the entry's file ("" when it has none), or of a bare file name inside the cache
     * directory as held in CacheItem.fileName; "" for anything else.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
        // A key with no '/' is treated as a bare file name in the cache directory, even when the
        // map has no entry for it.
        if (key != null && key.length() > 0 && key.indexOf('/') < 0)
            return new File(getDirectory(), key).getPath();
        return "";
    }

    public String getDirectory() {
        // The directory is not created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evvotia.md/files/AudioCache").getAbsolutePath();
    }

    /** Full path of a file that does not exist yet and no entry names, with the uri's extension. */
    public synchronized String createPath(String uri) {
        String ext = "";
        String segment = Uri.parse(uri).getLastPathSegment();
        // The extension must be 1 to 5 letters or digits. For example, "a.mp3" gives ".mp3",
        // "b.tar.gz" gives ".gz" and "stream" gives "".
        if (segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}"))
            ext = segment.substring(segment.lastIndexOf('.'));
        // Different uris can share a hash, so the counter below keeps their names apart.
        String prefix = "audio_" + Integer.toHexString(uri.hashCode()) + "_";
        // Tries suffix 0, 1, 2 and so on until a name is free. No file is created, so two calls
        // before a file is written can return the same path.
        for (int n = 0; ; n++) {
            File file = new File(getDirectory(), prefix + n + ext);
            if (!file.exists() && !isNameUsed(file.getName()))
                return file.getPath();
        }
    }

    /** Copies every entry of other into this map; other's entry wins on the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // The other map's lock is released before this map's lock is taken, so the two locks are
        // never held together. No listener is called.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), copy(e.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Per entry the order is key, file name, state name, downloaded, progress. readFrom reads in
     * the same order.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // The version is read only when the magic number matches.
        if (in.readInt() != MAGIC || in.readInt() != VERSION)
            throw new IOException("Not an audio cache file");
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            String state = in.readUTF();
            // A state name that matches no CacheState leaves the default state of new CacheItem().
            for (CacheItem.CacheState s : CacheItem.CacheState.values())
                if (s.name().equals(state))
                    item.state = s;
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Callers hold this map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A linear scan over all entries, run under the lock by createPath.
     */
    private boolean isNameUsed(String name) {
        for (CacheItem item : items.values())
            if (name.equals(item.fileName))
                return true;
        return false;
    }

    private void changed(String key, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /**
     * Copies each field into a new CacheItem, so changes to the copy never reach the map.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem c = CacheItem.empty();
        c.state = item.state;
        c.downloaded = item.downloaded;
        c.fileName = item.fileName;
        c.progress = item.progress;
        return c;
    }
}
