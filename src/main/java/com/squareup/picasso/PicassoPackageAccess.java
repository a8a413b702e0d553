/*
 * Exposes package-private Picasso internals (stream decoding, result construction, the registered
 * network handler) to outside code by living in Picasso's package, and builds on them a request
 * handler that puts a disk cache in front of network loading. The handler keeps a DiskLruCache
 * with two values per key: value 0 holds a UTF-8 marker string, IMAGE or NONE, and value 1 holds
 * JPEG bytes. Keys come from thumbnailToHash, so URLs that differ only in their query string share
 * one entry. Construct the handler, then call init with the Picasso instance before any request,
 * because canHandleRequest, load and the retry methods all call through to the network handler
 * found there.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;

import com.telvorio.api.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import okhttp3.internal.cache.DiskLruCache;
import okhttp3.internal.io.FileSystem;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

public class PicassoPackageAccess {
    /**
     * Index of the value in each cache entry that holds the compressed bitmap; with
     * ENTRY_META_DATA it covers both values the cache is created with.
     */
    public static final int ENTRY_BODY = 1;

    public static final int ENTRY_META_DATA = 0;

    public static Bitmap decodeStream(InputStream stream, Request request) throws IOException {
        return BitmapHunter.decodeStream(stream, request);
    }


    /**
     * Scans the handlers in registration order and returns the first NetworkRequestHandler, or
     * null when none is registered.
     */
    public static RequestHandler getNetworkRequestHandler(Picasso picasso) {
        List<RequestHandler> requestHandlers = picasso.getRequestHandlers();
        for (int i = 0; i < requestHandlers.size(); i++) {
            RequestHandler requestHandler = requestHandlers.get(i);
            if (requestHandler instanceof NetworkRequestHandler) {
                return requestHandler;
            }
        }
        return null;
    }


    public static int getExifOrientation(RequestHandler.Result result) {
        return result.getExifOrientation();
    }


    public static void closeQuietly(InputStream stream) {
        Utils.closeQuietly(stream);
    }

    /**
     * Lets code outside the package set bitmap, stream, origin and EXIF rotation together on a new
     * result.
     */
    public static RequestHandler.Result newResult(Bitmap bitmap, InputStream stream, Picasso.LoadedFrom from, int exifRotation) {
        return new RequestHandler.Result(bitmap, stream, from, exifRotation);
    }


    public static int getResponseCode(Downloader.ResponseException e) {
        return e.responseCode;
    }


    public static class HvRequestHandler extends RequestHandler {

        public static final String TAG = "HvRequestHandler";
        public static final String IMAGE = "IMAGE";
        public static final String NONE = "NONE";
        /**
         * Set only by init and null until then.
         */
        RequestHandler networkRequestHandler;
        /**
         * Null when the cache could not be opened; each cache use checks this and falls back to
         * the network path alone.
         */
        DiskLruCache cache;

        public HvRequestHandler(Context applicationContext) {
            setupDiskCache(applicationContext);
        }

        public void init(Picasso picasso) {
            networkRequestHandler = PicassoPackageAccess.getNetworkRequestHandler(picasso);
        }

        private void setupDiskCache(Context applicationContext) {
            try {
                String cachePath = applicationContext.getCacheDir().getPath();
                // Entries live in "bitmap_loader" under the app cache directory, with two values
                // per entry and a size cap of 50 * 1024 * 1024 = 52,428,800 bytes, beyond which
                // least-recently-used entries are dropped.
                cache = DiskLruCache.create(FileSystem.SYSTEM, new File(cachePath + File.separator + "bitmap_loader"),
                        201105, 2, 50 * 1024 * 1024);
            } catch (Exception e) {
                if (Log.isW) Log.w(TAG, "Couldn't open a disk cache.  Sad panda.", e);
            }
        }

        public String getUriString(Uri uri) {
            String imageUriString = uri != null ? uri.toString() : null;
            return imageUriString;
        }

        // Only thumbnail URLs are looked up in the disk cache
        DiskLruCache.Snapshot get(Uri uri) {
            String url = getUriString(uri);

            // A lookup needs an open cache, a non-null URI and "thumbnail" anywhere in its string;
            // for example ".../thumbnail/a.jpg?w=1" is looked up under the hash of
            // ".../thumbnail/a.jpg". A read error is printed and treated as a miss, and the caller
            // must close a returned snapshot.
            if (cache != null && url != null && url.contains("thumbnail")) {
                try {
                    DiskLruCache.Snapshot snapshot = cache.get(thumbnailToHash(url));
                    if (snapshot != null) {
                        if (Log.doBC)
                            Log.v(TAG, "Found in disk cache: " + url);
                        return snapshot;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }



        @Override
        public boolean canHandleRequest(Request request) {
            // A cache hit claims the request whatever its scheme; the snapshot is closed at once
            // because load opens its own.
            DiskLruCache.Snapshot snapshot = get(request.uri);
            if (snapshot != null) {
                snapshot.close();
                return true;
            } else {
                // network request handler
                return networkRequestHandler.canHandleRequest(request);
            }

        }

        /**
         * True only when the cached marker reads exactly NONE, as written by markAsNotFound; a
         * failed read leaves data empty and yields false.
         */
        public boolean isNoneCached(Uri uri) {
            DiskLruCache.Snapshot snapshot = get(uri);
            if (snapshot != null) {
                BufferedSource s = Okio.buffer(snapshot.getSource(ENTRY_META_DATA));
                String data = "";
                try {
                    data = s.readString(Charset.forName("utf-8"));
                    s.close();
                } catch (IOException e) {
                    if (Log.isE) Log.e(TAG, "Couldn't check for none.");
                }
                snapshot.close();
                return NONE.equals(data);
            } else return false;
        }

        /**
         * Serves the image from the disk cache when present; a cached entry not marked
         * as an image yields null. Otherwise loads from the network and stores the
         * decoded bitmap in the disk cache.
         */
        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            DiskLruCache.Snapshot snapshot = get(request.uri);
            if (snapshot != null) {
                try {
                    BufferedSource b = Okio.buffer(snapshot.getSource(ENTRY_META_DATA));
                    String metaData = b.readString(Charset.forName("utf-8"));
                    b.close();
                    // Any marker other than IMAGE, such as NONE, returns null without reading the
                    // body; the finally closes the snapshot on every path, decode errors included.
                    boolean haveImage = IMAGE.equals(metaData);
                    Bitmap bitmap = null;
                    if (haveImage) bitmap = decodeStream(Okio.buffer(snapshot.getSource(ENTRY_BODY)).inputStream(), request);
                    return haveImage ? new Result(bitmap, Picasso.LoadedFrom.DISK) : null;
                } finally {
                    snapshot.close();
                }
            } else {
                Result result = networkRequestHandler.load(request, networkPolicy);
                // Decoding and caching happen here only when the network result carries a stream
                // instead of a bitmap; a result that already has a bitmap is returned unchanged
                // and is not cached.
                if (result != null && result.getBitmap() == null) {
                    InputStream stream = result.getStream();
                    Bitmap bitmap;
                    try {
                        bitmap = decodeStream(stream, request);
                    } finally {
                        closeQuietly(stream);
                    }


                    // Save the bitmap in disk cache
                    if (bitmap != null && cache != null) {
                        // Uses the same hash as get, so a later thumbnail request for this URL
                        // finds the entry.
                        String fileName = thumbnailToHash(getUriString(request.uri));
                        // A null editor means another edit of this key is under way; saving is
                        // skipped but the decoded bitmap is still returned.
                        DiskLruCache.Editor editor = cache.edit(fileName);
                        if (editor != null) {
                            try {
                                // Both values are written, marker first and then JPEG at quality
                                // 92, before the commit.
                                writeMetaData(editor, request.uri, IMAGE);
                                BufferedSink out = Okio.buffer(editor.newSink(ENTRY_BODY));
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out.outputStream());
                                out.close();
                                editor.commit();
                            } finally {
                                // Runs after a commit too, but aborts only when the commit was not
                                // reached, such as when compress or a write threw, so a
                                // half-written entry is discarded.
                                editor.abortUnlessCommitted();
                            }
                        }
                    }
                    // Create a new instance carrying the decoded bitmap instead of the consumed stream
                    return newResult(bitmap, null, result.getLoadedFrom(), getExifOrientation(result));
                }
                return result;
            }
        }

        /**
         * Writes the marker as UTF-8 into value 0 and closes the sink; committing is left to the
         * caller.
         */
        public void writeMetaData(DiskLruCache.Editor editor, Uri uri, String metaData) throws IOException {
            BufferedSink out = Okio.buffer(editor.newSink(ENTRY_META_DATA));
            out.writeString(metaData, Charset.forName("utf-8"));
            out.close();
        }

        /**
         * Stores a NONE marker, so get finds an entry, load returns null and isNoneCached returns
         * true for this URL without a network call; does nothing when the cache is missing or the
         * key is already being edited.
         */
        public void markAsNotFound(Uri uri) throws IOException {
            if (cache == null) return;
            String fileName = thumbnailToHash(getUriString(uri));
            DiskLruCache.Editor editor = cache.edit(fileName);
            if (editor == null) return;
            try {
                writeMetaData(editor, uri, NONE);
                // Opening and closing an empty sink gives the entry a zero-length body, so both of
                // its values exist at commit.
                BufferedSink out = Okio.buffer(editor.newSink(ENTRY_BODY));
                out.close();
                editor.commit();
            } finally {
                editor.abortUnlessCommitted();
            }
        }


        /**
         * Retry count, retry decision and replay support all come from the network handler.
         */
        @Override int getRetryCount() {
            return networkRequestHandler.getRetryCount();
        }

        @Override
        boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
            return networkRequestHandler.shouldRetry(airplaneMode, info);
        }

        @Override boolean supportsReplay() {
            return networkRequestHandler.supportsReplay();
        }
    }

    // MD5 hex of the URL with its query string removed
    public static String thumbnailToHash(String url) {
        int q = url.indexOf("?");
        if (q != -1) {
            url = url.substring(0, q);
        }
        // The MD5 digest comes out as 32 lowercase hex characters, which serve as the cache key.
        return ByteString.encodeUtf8(url).md5().hex();
    }
}
