/*
 * Builds the app's single Picasso and keeps its shared parts in static fields: a memory cache that
 * drops query strings from some keys, a custom request handler, and one forwarded error listener.
 * newInstance may run once, since it throws once the cache exists. The listener it installs
 * forwards every failure first, then flags 403 responses to the API when the csrftoken still
 * matches and marks 400 responses as not found. A separate bitmap-saver pool is created by
 * onCreate and shut down by onDestroy.
 */
package com.telvorio.manager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.manager.persist.AppState;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoPackageAccess;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HvPicasso {
    public static final String TAG = "HvPicasso";
    public static ThreadPoolExecutor bitmapSaverPoolExecutor;

    static final BlockingQueue<Runnable> bitmapSaverQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * At most one forwarded listener; setErrorListener replaces the previous one.
     */
    public static Picasso.Listener error;
    public static void setErrorListener(Picasso.Listener listener){
        error = listener;
    }

    public static void onCreate() {
        // With zero core threads and an unbounded queue, ThreadPoolExecutor queues each task and
        // starts a worker only when none exists, so tasks run one at a time on a thread that ends
        // after a minute idle.
        bitmapSaverPoolExecutor = new ThreadPoolExecutor(0, 8, 1, TimeUnit.MINUTES, bitmapSaverQueue);
    }

    public static void onDestroy() {
        // Queued tasks still finish but no new ones are accepted; the field becomes null, so
        // onCreate must run again before reuse.
        bitmapSaverPoolExecutor.shutdown();
        bitmapSaverPoolExecutor = null;
    }

    /**
     * Being non-null also marks that newInstance has run; evictAll needs it set.
     */
    public static QuerylessLruCache querylessLruCache;

    public static void evictAll() {
        querylessLruCache.evictAll();
    }

    /**
     * Normalizes keys in both get and set, so one image requested with different query strings
     * maps to a single entry; keys without "?" pass through unchanged.
     */
    public static class QuerylessLruCache extends LruCache {
        public QuerylessLruCache(Context context) {
            super(context);
        }

        public QuerylessLruCache(int maxByteSize) {
            super(maxByteSize);
        }

        @Override public Bitmap get(String key) {
            if (key.contains("?")) {
                key = stripQueries(key);
            }
            return super.get(key);
        }

        @Override public void set(String key, Bitmap bitmap) {
            if (key.contains("?")) {
                key = stripQueries(key);
            }
            super.set(key, bitmap);
        }

        private boolean isSafeToStrip(String key) {
            // Only keys holding one of these substrings are stripped; other keys keep their query,
            // so distinct queries stay distinct entries.
            return key.contains("thumbnail") || key.contains("amazonaws");
        }

        private URI stripQueries(URI uri) {
            return URI.create(stripQueries(uri.toString()));
        }

        /**
         * Removes from the first "?" up to the next newline, which Picasso uses to separate the
         * URI from transformation keys, e.g. ".../thumbnail/7?token=x\ncropCircle(128,0.8)"
         * becomes ".../thumbnail/7\ncropCircle(128,0.8)"; with no newline it cuts to the end.
         */
        private String stripQueries(String uri) {
            // strip query parameters such as token=wtvwervwevvwe from a url
            if (isSafeToStrip(uri)) {
                int start = uri.indexOf("?");
                if (start != -1) {
                    int end = uri.indexOf("\n", start);
                    if(end == -1){
                        end = uri.length();
                    }

                    StringBuilder sb = new StringBuilder(uri);
                    sb.replace(start, end, "");
                    uri = sb.toString();
                }
            }
            return uri;
        }
    }

    public static PicassoPackageAccess.HvRequestHandler getRequestHandler() {
        return requestHandler;
    }

    public static PicassoPackageAccess.HvRequestHandler requestHandler;
    public static Picasso newInstance(AppState state, Context context,
                                      final HttpConnectionNetworkContext networkContext) {
        if (querylessLruCache != null) {
            throw new RuntimeException("Only a single picasso should exist for this app.");
        }

        querylessLruCache = new QuerylessLruCache(context);
        // The handler is created before building so it can be added, but init receives the Picasso
        // only after build at the end.
        requestHandler = new PicassoPackageAccess.HvRequestHandler(context);
        final TelvoRioApi telvoRioApi = new ApiProvider().getInstance();
        Picasso picasso = new Picasso.Builder(context)
                .indicatorsEnabled(false)
                .memoryCache(querylessLruCache)
                .downloader(new OkHttp3Downloader(networkContext.getClient()))
                .addRequestHandler(requestHandler)
                .listener(new Picasso.Listener() {
                    @Override public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                        // Forwarding comes first, so BitmapLoader sees every failure, including
                        // 403s handled below.
                        if (error != null) {
                            error.onImageLoadFailed(picasso, uri, e);
                        }
                        if (e instanceof Downloader.ResponseException) {
                            int code = PicassoPackageAccess.getResponseCode((Downloader.ResponseException) e);
                            if (code == 403) {
                                if (Log.isE) {
                                    Log.e(TAG, "onImageLoadFailed: " + e);
                                }

                                // A missing token, or one equal to the current csrf token, means
                                // the URL was not built with an older token, so the 403 is flagged
                                // as an authorization failure.
                                String token = uri.getQueryParameter("csrftoken");
                                // if the csrf token has changed then the failure to get the
                                // resource isn't likely authorization
                                if (token == null || token.equals(networkContext.getCsrfToken())) {
                                    telvoRioApi.flag403Failure();
                                }
                            } else if (code == 400) {
                                try {
                                    // A 400 marks the URI as not found in the handler; an
                                    // IOException while marking is only logged.
                                    requestHandler.markAsNotFound(uri);
                                } catch (IOException e1) {
                                    if (Log.isE) {
                                        Log.e(TAG, "Could not mark thumbnail as not found");
                                    }
                                }
                            }
                        }
                    }
                })
                .build();
        requestHandler.init(picasso);
        return picasso;
    }
}
