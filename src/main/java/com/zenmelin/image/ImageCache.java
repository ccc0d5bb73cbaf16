/*
 * Loads images into ImageViews through one shared cache instance that is created lazily by from()
 * and bound to the application context. Callers describe an image with an ImageSpec subclass and
 * pass it, with the target view and a StatusUpdate callback, to the abstract loadImage; the typed
 * overloads only wrap their argument in the matching spec. Each spec reports whether a usable
 * local copy exists, may fetch a missing copy into the cache directory through obtain, and opens a
 * stream for decoding. Only ImageSpecURL overrides obtain to fetch data, and downloadable specs
 * prefix their file names so the disk cache can recognise its own files. Static hooks forward
 * low-memory, start and stop events to the instance once it exists, and the list helpers build
 * cache wrappers tied to a list view's attach state.
 */
package com.zenmelin.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zenmelin.common.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressWarnings("UnusedDeclaration")
public abstract class ImageCache {
    private static final String TAG = "ImageCache";

    /// Prefix used when storing images on disk, in order not to overwrite any existing files (not written by ImageCache).
    public static final String IMAGE_CACHE_FILE_PREFIX = "image_cache_";
    /// Sub directory used when storing images on disk, in order not to overwrite any existing files (not written by ImageCache).
    public static final String IMAGE_CACHE_DIRECTORY = "image_cache";

    /**
     * Minimal loader contract, handed to StatusUpdate.onError together with the spec that failed.
     */
    public interface ImageCacheInterface {
        void loadImage(ImageSpec imageSpec, StatusUpdate statusUpdate);
    }
    /**
     * Both callbacks have empty bodies, so a caller overrides only the events it needs; loaded
     * receives a remote flag.
     */
    public static class StatusUpdate {
        public void loaded(boolean remote) {
        }
        public void onError(ImageSpec imageSpec, ImageCacheInterface imageCache) {
        }
    }

    /**
     * Created by the first from() call and reused after that, so a maxDiskCapacity passed to any
     * later call has no effect.
     */
    private static ImageCacheImpl singleton;

    /**
     * The instance keeps the application context rather than the one passed in, so a short-lived
     * Activity context is not held by the process-wide object.
     */
    public static ImageCache from(Context context, int maxDiskCapacity) {
        if (singleton == null) {
            singleton = new ImageCacheImpl(context.getApplicationContext(), maxDiskCapacity);
        }
        return singleton;
    }
    public static ImageCache from(Context context) {
        // Default capacity is 10 * 1024 * 1024 = 10,485,760 bytes.
        return from(context, 10 * 1024 * 1024);
    }

    /// ====================
    /// Java only components; used from Activities
    /// ====================

    /// Should be called from base activity.
    public static void onActivityLowMemory() {
        // Before the first from() call there is no instance, and the event is dropped.
        if (singleton != null) {
            singleton.handleOnLowMemory();
        }
    }

    /// Call when ImageView is not used anymore
    public static void resetCache(@Nullable ImageView imageView) {
        // Views without the image_cache tag are skipped, so calling this on a view that was never
        // loaded does nothing; otherwise from() may create the instance with the default capacity.
        if (imageView != null && imageView.getTag(R.id.image_cache) != null) {
            from(imageView.getContext()).cancel(imageView);
        }
    }

    /// Should be called from base activity.
    public static void onActivityStart() {
        if (singleton != null) {
            singleton.handleOnStart();
        }
    }

    /// Should be called from base activity.
    public static void onActivityStop() {
        if (singleton != null) {
            singleton.handleOnStop();
        }
    }

    //========================================================================================
    // load image

    abstract void cancel(ImageView imageView);

    /**
     * Cache files live in an image_cache subdirectory of the app's internal cache directory.
     */
    protected static File getImageCacheDir(Context context) {
        return new File(context.getCacheDir(), IMAGE_CACHE_DIRECTORY);
    }

    /**
     * Every shorter overload ends here after wrapping its source in an ImageSpec.
     */
    public abstract void loadImage(ImageSpec imageSpec, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate, int maxWidth, int maxHeight, boolean crop);

    public void loadImage(ImageSpec imageSpec, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate) {
        // Integer.MAX_VALUE for both bounds, with crop false, sets no size limit. The other
        // short overloads use the same defaults.
        loadImage(imageSpec, imageView, animateNow,  animateLater, statusUpdate, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }
    public void loadImageFile(String filename, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate, int maxWidth, int maxHeight, boolean crop) {
        // A null filename returns without calling statusUpdate, so the caller gets no callback at
        // all; the asset and URI overloads behave the same way.
        if (filename == null) {
            return;
        }
        loadImage(new ImageSpecFile(filename), imageView, animateNow, animateLater, statusUpdate, maxWidth, maxHeight, crop);
    }
    public void loadImageFile(String filename, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate) {
        loadImageFile(filename, imageView, animateNow,  animateLater, statusUpdate, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }
    public void loadImageAsset(String assetPath, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate, int maxWidth, int maxHeight, boolean crop) {
        if (assetPath == null) {
            return;
        }
        loadImage(new ImageSpecAsset(assetPath), imageView, animateNow, animateLater, statusUpdate, maxWidth, maxHeight, crop);
    }
    public void loadImageAsset(String assetPath, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate) {
        loadImageAsset(assetPath, imageView, animateNow,  animateLater, statusUpdate, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }
    public void loadImageResource(int r, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate, int maxWidth, int maxHeight, boolean crop) {
        // Needs the view's context to resolve the resource name that becomes the spec's code.
        loadImage(new ImageSpecResource(imageView.getContext(), r), imageView, animateNow, animateLater, statusUpdate, maxWidth, maxHeight, crop);
    }
    public void loadImageResource(int r, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate) {
        loadImageResource(r, imageView, animateNow,  animateLater, statusUpdate, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }
    public void loadImageContent(Uri uri, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate, int maxWidth, int maxHeight, boolean crop) {
        if (uri == null) {
            return;
        }
        loadImage(new ImageSpecContent(uri), imageView, animateNow, animateLater, statusUpdate, maxWidth, maxHeight, crop);
    }
    public void loadImageContent(Uri uri, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate) {
        loadImageContent(uri, imageView, animateNow, animateLater, statusUpdate, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }
    public void loadImageURL(URL url, String code, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate, int maxWidth, int maxHeight, boolean crop) {
        // Passes -1 as lastModifiedAt, which turns off the freshness check in
        // ImageSpecDownloadable.isAvailableLocally.
        loadImageURL(url, -1, code, imageView, animateNow, animateLater, statusUpdate, maxWidth, maxHeight, crop);
    }
    public void loadImageURL(URL url, String code, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate) {
        loadImageURL(url, -1, code, imageView, animateNow, animateLater, statusUpdate, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }
    public void loadImageURL(URL url, long lastModifiedAt, String code, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate, int maxWidth, int maxHeight, boolean crop) {
        // A null code gives a spec with a null code, which is neither available locally nor
        // obtainable.
        loadImage(new ImageSpecURL(url, lastModifiedAt, code), imageView, animateNow, animateLater, statusUpdate, maxWidth, maxHeight, crop);
    }
    public void loadImageURL(URL url, long lastModifiedAt, String code, final ImageView imageView, boolean animateNow,  boolean animateLater, final StatusUpdate statusUpdate) {
        loadImageURL(url, lastModifiedAt, code, imageView, animateNow, animateLater, statusUpdate, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }

    public abstract void blockHighQuality();
    public abstract void unblockHighQuality();

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives null and therefore false; a connection that is still being set
        // up already counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    //===============================================================================================
    // images

    public abstract static class ImageSpec implements Cloneable{
        /**
         * Identity key: equals, hashCode and, for downloadable specs, the cache file name all come
         * from it.
         */
        public String code;

        public ImageSpec(String code) {
            this.code = code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof ImageSpec)) {
                return false;
            }

            ImageSpec i = (ImageSpec) object;
            // Two specs match when both codes are null or the strings are equal; the subclass is
            // not compared, so a file spec and an asset spec with the same path string are equal.
            return (this.code == i.code) || (this.code != null && i.code != null && code.equals(i.code));
        }

        @Override
        public int hashCode() {
            return code.hashCode();
        }

        @Override
        public String toString() {
            return "[" + code + ']';
        }

        /**
         * By default any spec with a code counts as local, because its getStream reads the source
         * directly and nothing has to be fetched first.
         */
        public boolean isAvailableLocally(Context context, File cacheDir) {
            return code != null;
        }

        public void obtain(Context context, File cacheDir, byte[] buffer, ObtainComplete obtainComplete)
        {
            // Reports failure at once, on the calling thread.
            obtainComplete.didFinishObtain(false);
        }

        public abstract InputStream getStream(Context context, File cacheDir) throws IOException;

        public String getCode() {
            return code;
        }

        public boolean isObtainable(Context context, File cacheDir) {
            // The base spec cannot fetch a missing copy.
            return false;
        }

        public ImageSpec copy() {
            try {
                // Shallow clone, so the copy shares field objects such as a URL or Uri with the
                // original; the catch cannot fire because the class implements Cloneable.
                return (ImageSpec) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    public interface ObtainComplete {
        void didFinishObtain(boolean success);
    }

    public static class ImageSpecURL extends ImageSpecDownloadable {
        private static final String TAG = "ImageSpecURL";
        URL address;

        public ImageSpecURL(URL address, long lastModifiedAt, String code) {
            super(lastModifiedAt, code);
            this.address = address;
        }

        @Override
        public void obtain(Context context, File cacheDir, byte[] buffer, ObtainComplete obtainComplete) {
            InputStream connectionInput = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URLConnection connection = address.openConnection();
                connection.connect();

                // content length is requested but not used
                connection.getContentLength();

                // download the file to a temporary file first
                connectionInput = connection.getInputStream();
                input = new BufferedInputStream(connectionInput);
                // code already carries the prefix: for code "abc" the data goes to
                // image_cache_abc.tmp and then to image_cache_abc.
                File tmpFile = new File(cacheDir, code + ".tmp");
                output = new FileOutputStream(tmpFile);

                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }

                // Stamping the given time on the file lets a later isAvailableLocally compare it
                // with a newer lastModifiedAt; with -1 the file keeps its download time.
                if (lastModifiedAt != -1) {
                    tmpFile.setLastModified(lastModifiedAt);
                }
                // The rename comes before the callback, so the cached file is already in place
                // when the caller reacts.
                tmpFile.renameTo(new File(cacheDir, code));
                obtainComplete.didFinishObtain(true);
                return;
            } catch (FileNotFoundException e) {
                // Do nothing
            } catch (Exception e) {
                // Reported as failure below
            } finally {
                // Each stream is closed in its own try block, so an error while closing one does
                // not stop the others from being closed.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                } catch (IOException ignored) {
                }

                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connectionInput != null) {
                    try {
                        connectionInput.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Reached only after a caught exception.
            obtainComplete.didFinishObtain(false);
        }

        @Override
        public boolean isObtainable(Context context, File cacheDir) {
            // Needs both an address and a code.
            return address != null && super.isObtainable(context, cacheDir);
        }
    }

    public static abstract class ImageSpecDownloadable extends ImageSpec {
        public ImageSpecDownloadable(long lastModifiedAt, String code) {
            // Prefixing gives every stored file a name that starts with image_cache_, which
            // ImageCacheDiskCache uses to find untracked files; a null code stays null.
            super(code == null ? null : IMAGE_CACHE_FILE_PREFIX + code);
            this.lastModifiedAt = lastModifiedAt;
        }

        @Override
        public InputStream getStream(Context context, File cacheDir) throws FileNotFoundException {
            // Reads only the cached copy, so it throws FileNotFoundException until obtain has
            // stored the file.
            return new FileInputStream(new File(cacheDir, code));
        }

        public static Uri getUri(File filesDir, String imageCode) {
            return Uri.fromFile(getFile(filesDir, imageCode));
        }

        public static File getFile(File filesDir, String imageCode) {
            // Takes the raw code and adds the prefix itself, under an image_cache subfolder:
            // filesDir /x with code abc gives /x/image_cache/image_cache_abc.
            return new File(filesDir, IMAGE_CACHE_DIRECTORY + "/" + IMAGE_CACHE_FILE_PREFIX + imageCode);
        }

        @Override
        public boolean isAvailableLocally(Context context, File cacheDir) {
            if (code == null) {
                return false;
            }

            File f = new File(cacheDir, code);
            // A zero-length file counts as missing, so an empty leftover is fetched again.
            if (!f.exists() || !f.isFile() || f.length() == 0) {
                return false;
            }

            /// Only check versions when lastModifiedAt is set
            if (lastModifiedAt != -1 && ((f.lastModified() >> 10) + 2) < ((lastModifiedAt) >> 10) ) {
                // round off to seconds
                return false;
            }

            // Shifting by 10 divides milliseconds by 1024, and +2 allows two such units of slack.
            // For example, a file time of 10,240,000 gives 10000: a lastModifiedAt of 10,250,240
            // gives 10010 and 10002 < 10010 rejects the file, while 10,242,048 gives 10002 and the
            // file is kept.
            return true;
        }

        @Override
        public boolean isObtainable(Context context, File cacheDir) {
            // Any spec with a code can be fetched; ImageSpecURL also requires an address.
            return code != null;
        }

        /**
         * Expected file time in milliseconds, or -1 for no version check.
         */
        public long lastModifiedAt;
    }

    public static class ImageSpecContent extends ImageSpec {
        Uri content;

        public ImageSpecContent(Uri content) {
            // The code is the full URI string, so specs built from equal URIs are equal.
            super(content.toString());
            this.content = content;
        }

        @Override
        public InputStream getStream(Context context, File cacheDir) throws FileNotFoundException {
            // Reads through the ContentResolver on every call; nothing is copied into cacheDir.
            return context.getContentResolver().openInputStream(content);
        }
    }

    public static class ImageSpecResource extends ImageSpec {
        int resource;
        public ImageSpecResource(Context context, int resource) {
            // The code is the resource's full name; an unknown id throws
            // Resources.NotFoundException here.
            super(context.getResources().getResourceName(resource));
            this.resource = resource;
        }

        @Override
        public InputStream getStream(Context context, File cacheDir) {
            return context.getResources().openRawResource(resource);
        }
    }
    public static class ImageSpecAsset extends ImageSpec {
        public ImageSpecAsset(String assetPath) {
            super(assetPath);
        }

        @Override
        public InputStream getStream(Context context, File cacheDir) throws IOException {
            // The code is used as a path inside the app's assets.
            return context.getAssets().open(code);
        }
    }

    public static class ImageSpecFile extends ImageSpec {
        public ImageSpecFile(String code) {
            super(code);
        }

        @Override
        public InputStream getStream(Context context, File cacheDir) throws FileNotFoundException {
            // The code is a file path; cacheDir plays no part.
            return new FileInputStream(code);
        }

        @Override
        public boolean isAvailableLocally(Context context, File cacheDir) {
            if (code == null) {
                return false;
            }

            File f = new File(code);
            // An empty file counts as not available.
            return f.exists() && f.isFile() && f.length() > 0;
        }
    }

    //===============================================================================================
    // ListView / RecyclerView helpers

    public abstract static class List extends ImageCache
    {
        public abstract void onDestroyView();
    }

    public static List makeListViewWrapper(final AbsListView listView, AbsListView.OnScrollListener onScrollListener) {
        // The wrapper is registered as an attach-state listener, so it receives the list's attach
        // and detach events; the caller's scroll listener is passed on to it.
        ImageCacheListViewWrapper listViewWrapper = new ImageCacheListViewWrapper(listView);
        listViewWrapper.setOnScrollListener(onScrollListener);
        listView.addOnAttachStateChangeListener(listViewWrapper);
        return listViewWrapper;
    }

    public static List makeRecyclerViewWrapper(final RecyclerView recyclerView, final RecyclerView.OnScrollListener onScrollListener) {
        // Same wiring as the ListView helper, for a RecyclerView.
        ImageCacheRecyclerViewWrapper listViewWrapper = new ImageCacheRecyclerViewWrapper(recyclerView);
        listViewWrapper.setOnScrollListener(onScrollListener);
        recyclerView.addOnAttachStateChangeListener(listViewWrapper);
        return listViewWrapper;
    }
}
