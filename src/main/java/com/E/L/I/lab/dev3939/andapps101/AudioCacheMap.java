package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the remote URL. The sync tasks call the setters
 * from background threads and the saver writes the map on its worker thread, so every access to
 * the entries holds the map's lock, and getItem hands out copies. Listeners are called on the
 * caller's thread, outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a file it no longer points to.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    // The shared inert map: its setters do nothing.
    static final AudioCacheMap EMPTY = new AudioCacheMap(null, true);

    // "ACM1", then the format version.
    private static final int MAGIC = 0x41434D31;
    private static final int VERSION = 1;

    private static final Map<String, Object> fileLocks = new HashMap<>();

    // Set from the app's external files folder by the first worker service with a Context.
    private static volatile String defaultDirectory;

    volatile CacheSnapshot.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();
    private final boolean inert;

    public AudioCacheMap(DeleteListener deleteListener) {
        this(deleteListener, false);
    }

    private AudioCacheMap(DeleteListener deleteListener, boolean inert) {
        this.deleteListener = deleteListener;
        this.inert = inert;
    }

    static void setDefaultDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir != null) {
            defaultDirectory = dir.getAbsolutePath();
        }
    }

    /**
     * The download folder. Before any worker service has run it is the app's usual external files
     * folder.
     */
    public String getDirectory() {
        String dir = defaultDirectory;
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.E.L.I.lab.dev3939.andapps101/files/" + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
        }
        return dir;
    }

    public synchronized boolean hasEntry(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * Reads only the flag; the file itself is not checked.
     */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = this.items.get(uri);
        return (item != null) && item.keepCached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = this.items.get(uri);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized int getIndex(String uri) {
        CacheItem item = this.items.get(uri);
        return (item != null) ? item.index : 0;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if ((item != null) && (item.status != status)) {
                item.status = status;
                changed = item.status;
            }
        }
        notifyChanged(uri, changed);
    }

    public void setIndex(String uri, int index) {
        CacheItem.CacheStatus changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if ((item != null) && (item.index != index)) {
                item.index = index;
                changed = item.status;
            }
        }
        notifyChanged(uri, changed);
    }

    public void setIndexAndStatus(String uri, int index, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if ((item != null) && ((item.index != index) || (item.status != status))) {
                item.index = index;
                item.status = status;
                changed = item.status;
            }
        }
        notifyChanged(uri, changed);
    }

    public void setKeepCached(String uri, boolean keepCached) {
        CacheItem.CacheStatus changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if ((item != null) && (item.keepCached != keepCached)) {
                item.keepCached = keepCached;
                changed = item.status;
            }
        }
        notifyChanged(uri, changed);
    }

    /**
     * An entry that moves to a new path deletes the file at its old path, if there is one.
     */
    public void setFilePath(String uri, String path) {
        CacheItem.CacheStatus changed = null;
        String oldPath = "";
        synchronized (this) {
            CacheItem item = entry(uri);
            if ((item != null) && !path.equals(item.fileName)) {
                oldPath = item.fileName;
                item.fileName = path;
                changed = item.status;
            }
        }
        if (oldPath.length() > 0) {
            File oldFile = new File(resolve(oldPath));
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(uri, oldFile.getPath(), deleted);
                }
            }
        }
        notifyChanged(uri, changed);
    }

    /**
     * Accepts a key, or a stored file name as callers hold it in CacheItem.fileName. An absolute
     * path comes back as it is and a bare name is taken in the download folder. An unknown URL,
     * null or "" gives "".
     */
    public String getFilePath(String s) {
        if ((s == null) || (s.length() == 0)) {
            return "";
        }
        String path;
        synchronized (this) {
            CacheItem item = this.items.get(s);
            path = (item != null) ? item.fileName : (s.contains("://") ? "" : s);
        }
        return (path.length() > 0) ? resolve(path) : "";
    }

    /**
     * A fresh absolute path in the download folder, named after the URL's last path segment.
     * "a.mp3" is followed by "a-1.mp3", "a-2.mp3"... while a file or another entry holds the name.
     */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if ((name.length() == 0) || name.startsWith(".")) {
            name = Integer.toHexString(uri.hashCode()) + ".mp3";
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath(), uri); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Field by field, so a placeholder entry does not wipe a loaded flag, position or path.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem otherItem : others) {
                CacheItem item = entry(otherItem.uri);
                if (item != null) {
                    item.keepCached = item.keepCached || otherItem.keepCached;
                    if (otherItem.status != CacheItem.CacheStatus.NONE) {
                        item.status = otherItem.status;
                    }
                    if (otherItem.index > 0) {
                        item.index = otherItem.index;
                    }
                    if (otherItem.fileName.length() > 0) {
                        item.fileName = otherItem.fileName;
                    }
                }
            }
        }
    }

    /**
     * Reads the app-private file. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        synchronized (lockFor(filename)) {
            InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
            try {
                return read(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Writes the app-private file atomically; a failed write leaves the old file.
     */
    void save(Context context, String filename) throws IOException {
        synchronized (lockFor(filename)) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                write(out);
                file.finishWrite(out);
            } catch (IOException e) {
                file.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * Layout: magic, version, directory, count, then per entry uri, file name, status name,
     * keepCached and index. An unknown status becomes NONE, and DOWNLOADING becomes QUEUED so the
     * interrupted download starts again.
     */
    private static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if ((data.readInt() != MAGIC) || (data.readInt() != VERSION)) {
            throw new IOException("Not an audio cache file");
        }
        String directory = data.readUTF();
        int count = data.readInt();
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(data.readUTF());
            item.fileName = data.readUTF();
            if ((item.fileName.length() > 0) && !new File(item.fileName).isAbsolute()) {
                item.fileName = new File(directory, item.fileName).getPath();
            }
            String status = data.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheStatus.NONE;
            }
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            item.keepCached = data.readBoolean();
            item.index = data.readInt();
            map.items.put(item.uri, item);
        }
        return map;
    }

    private void write(OutputStream out) throws IOException {
        List<CacheItem> copies = copyItems();
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeUTF(getDirectory());
        data.writeInt(copies.size());
        for (CacheItem item : copies) {
            data.writeUTF(item.uri);
            data.writeUTF(item.fileName);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.keepCached);
            data.writeInt(item.index);
        }
        data.flush();
    }

    private static Object lockFor(String filename) {
        synchronized (fileLocks) {
            Object lock = fileLocks.get(filename);
            if (lock == null) {
                lock = new Object();
                fileLocks.put(filename, lock);
            }
            return lock;
        }
    }

    /**
     * The entry for uri, created when missing. Null on the inert map or for an empty uri.
     */
    private CacheItem entry(String uri) {
        if (this.inert || (uri == null) || (uri.length() == 0)) {
            return null;
        }
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : this.items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    private boolean isPathTaken(String path, String uri) {
        for (CacheItem item : this.items.values()) {
            if (!item.uri.equals(uri) && (item.fileName.length() > 0) && resolve(item.fileName).equals(path)) {
                return true;
            }
        }
        return false;
    }

    private String resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? path : new File(getDirectory(), path).getAbsolutePath();
    }

    private void notifyChanged(String uri, CacheItem.CacheStatus status) {
        CacheSnapshot.StatusListener listener = this.statusListener;
        if ((status != null) && (listener != null)) {
            listener.onStatusChanged(uri, status);
        }
    }

}
