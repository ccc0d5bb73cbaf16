/*
 * Tracks cached image files in an LruCache that counts each entry by its file's byte size and
 * trims to the configured capacity; any entry it drops has its file deleted. The tracked names are
 * kept in shared preferences. The constructor reloads them oldest first and then deletes prefixed
 * files that are not tracked, while each addToDiskCache saves the full list again. updateDiskCache
 * marks a file as used both in memory and through its modification time, and that time sets the
 * order on the next load.
 */
package com.zenmelin.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.zenmelin.common.Compat;
import com.zenmelin.common.SharedPreferencesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

class ImageCacheDiskCache {
    private static final String TAG = "ImageCacheDiskCache";
    static final boolean DEBUG = false;

    private static final String SHARED_PREFERENCES_NAME = "IMAGE_CACHE";
    /**
     * Holds the tracked file names under the "files" key.
     */
    SharedPreferences prefs;

    /**
     * Short-lived record used only to sort stored names by file time while loading.
     */
    static class DiskImageLoadInfo
    {
        String code;
        long size; /// in bytes
        long lastAccessed; /// last modification time of the file
    }

    static class DiskImageInfo
    {
        long size; /// in bytes
    }

    /**
     * Keys are file names inside imageCacheDir.
     */
    LruCache<String, DiskImageInfo> diskCache;
    File imageCacheDir;

    ImageCacheDiskCache(Context context, int diskMaxSize, File dir) {
        prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        imageCacheDir = dir;

        // The disk cache will use this size (in bytes) to trigger a cleanUp
        diskCache = new LruCache<String, DiskImageInfo>(diskMaxSize) {
            @Override
            protected int sizeOf(String key, DiskImageInfo value) {
                // Sizes are byte counts, so maxSize is in bytes as well.
                return (int)value.size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, DiskImageInfo oldValue, DiskImageInfo newValue) {
                // newValue is null when an entry is evicted or removed, but not when put replaces
                // it, so replacing an entry keeps its file.
                if (newValue == null) {
                    try {
                        if (!(new File(imageCacheDir, key)).delete()) {
                            Log.w(TAG, "Could not remove file " + key + " from disk memoryCache" );
                        }
                    } catch (Exception ignored) {}
                }
            }
        };

        // Creates the directory before anything lists or writes to it.
        imageCacheDir.mkdirs();

        /// Restore the list of cached files stored in the preferences
        loadDiskCache(Compat.getStringSet(prefs, "files", null));

        // Values are shown in kB, e.g. the default 10,485,760 bytes shows as 10240kB.
        Log.w(TAG, "ImageCache: diskcache: maxSize=" + (diskCache.maxSize() / 1024) + "kB currentSize=" + (diskCache.size()/ 1024) + "kB");

        /// Remove cache files on disk that are not tracked
        if (!DEBUG)
        {
            // The snapshot is taken after loading, so it holds only names that survived the trim.
            Set<String> keys = diskCache.snapshot().keySet();
            if (imageCacheDir != null) {
                String[] lst = imageCacheDir.list();
                if (lst != null) {
                    for (String n : lst) {
                        try {
                            File fn = new File(imageCacheDir, n);
                            // Only prefixed names are touched; a leftover such as
                            // image_cache_abc.tmp is never tracked and gets deleted, while files
                            // without the prefix are left alone.
                            if (n.startsWith(ImageCache.IMAGE_CACHE_FILE_PREFIX) && !keys.contains(n)) {
                                Log.i(TAG, "delete other file: " + fn);
                                //noinspection ResultOfMethodCallIgnored
                                fn.delete();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    public void updateDiskCache(String code) {
        // get moves the entry to most recently used in memory, and the new file time carries that
        // order over to the next load; an untracked code simply misses.
        diskCache.get(code);
        File entry = new File(imageCacheDir, code);
        entry.setLastModified(System.currentTimeMillis());
    }

    public void addToDiskCache(String code) {

        File file = new File(imageCacheDir, code);
        // A code with no file is ignored and nothing is saved.
        if (!file.exists()) {
            return;
        }

        DiskImageInfo i = new DiskImageInfo();
        i.size = file.length();
        // put may evict older entries and delete their files before the list is saved.
        diskCache.put(code, i);

        // Update the disk cache on disk
        SharedPreferences.Editor editor = prefs.edit();
        Compat.putStringSetAsString(editor, "files", saveDiskCache());
        SharedPreferencesCompat.apply(editor);
    }

    private ArrayList<String> saveDiskCache() {
        /// Collect the names of all cached files
        ArrayList<String> fList = new ArrayList<>();
        for (Map.Entry<String, DiskImageInfo> e : diskCache.snapshot().entrySet()) {
            fList.add(e.getKey());
        }
        return fList;
    }

    private  void loadDiskCache(Set<String> fileList) {
        // Null on the first run, before any list has been saved.
        if (fileList == null) {
            return; // nothing stored yet
        }

        ArrayList<DiskImageLoadInfo> sortList = new ArrayList<>();

        for (String f : fileList) {
            DiskImageLoadInfo item = new DiskImageLoadInfo();
            File file = new File(imageCacheDir, f);
            // Names whose file no longer exists are dropped.
            if (file.exists()) {
                item.code = f;
                item.size = file.length();
                item.lastAccessed = file.lastModified();

                sortList.add(item);
            }
        }

        Collections.sort(sortList, new Comparator<DiskImageLoadInfo>() {
            @Override
            public int compare(@NonNull DiskImageLoadInfo left, @NonNull DiskImageLoadInfo right) {
                return compare(left.lastAccessed, right.lastAccessed);
            }

            // Orders longs without subtraction, so large differences cannot overflow the int
            // result.
            public int compare(long x, long y) {
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        });

        /// Oldest files are added first, so the most recently accessed ones end up as most recently used.
        for (DiskImageLoadInfo file : sortList) {
            DiskImageInfo entry = new DiskImageInfo();
            entry.size = file.size;

            /// Adding may evict older entries when the cache is full
            diskCache.put(file.code, entry);
        }
    }
}
