/*
 * Loads interview thumbnails and URL images through the app's Picasso, but only after HvPicasso's
 * request handler says the image is cached; otherwise the methods return false without issuing a
 * request. The constructor registers this loader as HvPicasso's error listener, so URLs that fail
 * with a 400 or 404 response land in a blacklist that every load method checks first. Small
 * thumbnails share the "list_view_image" tag so the list can cancel them together, while the large
 * variant uses a bigger crop and high priority. A sync-service binder is held separately and
 * reference-counted under its own lock.
 */
package com.telvorio.manager.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.utils.BitmapUtils;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.manager.R;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.services.SyncService;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.HashSet;
import java.util.Set;

/**
 * Allows loading of bitmaps related to interviews through Picasso's caches.
 */
public class BitmapLoader implements Picasso.Listener {

    /**
     * Shared, stateless crops: the default scales to 128 with radius factor 0.8, the big one to
     * 256 with 1.0; their keys differ, so Picasso caches each result apart.
     */
    final static CircleTransformation smallCircle = new CircleTransformation();
    final static CircleTransformation bigCircle = new CircleTransformation(256, 1.0f);

    final AppState state;
    /**
     * binder and numBound are read and written only under binderLock.
     */
    SyncService.LocalBinder binder;
    Object binderLock = new Object();
    int numBound = 0;
    NetworkContext networkContext = NetworkContext.getInstance();
    /**
     * Holds URL strings whose load failed with a 400 or 404 response; in this class entries are
     * only added, in onImageLoadFailed.
     */
    Set<String> blackList = new HashSet<>();

    public BitmapLoader(AppState appState) {
        state = appState;
        // Replaces any earlier static error listener; HvPicasso's Picasso listener forwards each
        // failure here before its own handling.
        HvPicasso.setErrorListener(this);
    }

    public AppState getState() {
        return state;
    }

    public void onBind(SyncService.LocalBinder localBinder) {
        // Each bind raises the count and keeps the newest binder.
        synchronized(binderLock) {
            binder = localBinder;
            numBound++;
        }
    }

    public void onUnbind() {
        synchronized(binderLock) {
            // The binder is cleared only when the count returns to 0, e.g. two binds then one
            // unbind keep it.
            numBound--;
            if(numBound == 0)
                binder = null;
        }
    }

    private boolean isThumbnailsEnabled(Interview interview) {
        // Reads the flag from the interview's position in the state's graph.
        return state.getGraph().getPosition(interview.positionId).isThumbnailsEnabled();
    }

    public void cancelListViewImageLoading() {
        // Cancels every request tagged "list_view_image": both loadThumbnail variants and the
        // callback variant, but not loadUrl or loadThumbnailLarge.
        state.getPicasso().cancelTag("list_view_image");
    }

    /** Load url bitmap only if its already cached
     *
     * @return true if the bitmap was retrieved, false otherwise
     */
    public boolean loadUrl(ImageView imageView, String url, int placeholder, int errorDrawable) {
        if (imageView == null) {
            return false;
        }

        // A null url shows the loading drawable; a blacklisted or uncached url returns false and
        // leaves the view as it was.
        if (url == null) {
            imageView.setImageResource(R.drawable.anim_loading_thumb);
            return false;
        }

        if (blackList.contains(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);

        // quick check to be sure its cached
        if(HvPicasso.getRequestHandler().isNoneCached(uri))
            return false;

        // true only means the request was issued; Picasso sets the image on the view, showing the
        // placeholder until then.
        state.getPicasso()
             .load(Uri.parse(url))
             .placeholder(placeholder)
             .error(errorDrawable)
             .into(imageView);

        return true;
    }

    public void cancelRequest(Target target){
        state.getPicasso().cancelRequest(target);
    }

    /** Load thumbnail bitmap only if its already cached
     *
     * @param interview
     * @return true if the bitmap was retrieved, false otherwise
     */
    public boolean loadThumbnail(Interview interview) {
        if (interview == null) {
            return false;
        }

        // Returns false for a null interview, disabled thumbnails, a blacklisted URL or an
        // uncached image.
        if(!isThumbnailsEnabled(interview))
                return false;

        String url = Endpoints.thumbnailUrl(state.getHost(), interview.id);
        if (blackList.contains(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        // quick check to be sure its cached
        if(HvPicasso.getRequestHandler().isNoneCached(uri))
            return false;

        // fetch() has no target: it only loads the cropped bitmap into Picasso's caches so a later
        // list bind can show it.
        state.getPicasso()
              .load(Uri.parse(url))
              .placeholder(R.drawable.anim_loading_thumb_sm)
              .error(R.drawable.candidate_placeholder)
              .transform(smallCircle)
              .tag("list_view_image")
              .fetch();

        return true;
    }

    public boolean loadThumbnail(Interview interview, ImageView imageView) {
        // just hide UI early if position has thumbnails disabled
        if(interview != null && !isThumbnailsEnabled(interview)){
            imageView.setVisibility(View.GONE);
            return false;
        }

        imageView.setVisibility(View.VISIBLE);

        if (interview == null) {
            imageView.setImageResource(R.drawable.anim_loading_thumb_sm);
            return false;
        }

        String url = Endpoints.thumbnailUrl(state.getHost(), interview.id);

        // Blacklisted and uncached images both show the placeholder at once instead of a loading
        // drawable.
        if (blackList.contains(url)) {
            imageView.setImageResource(R.drawable.candidate_placeholder);
            return false;
        }

        Uri uri = Uri.parse(url);

        // quick check to be sure its cached
        if(HvPicasso.getRequestHandler().isNoneCached(uri)) {
            imageView.setImageResource(R.drawable.candidate_placeholder);
            return false;
        }

        state.getPicasso()
              .load(uri)
              .placeholder(R.drawable.anim_loading_thumb_sm)
              .error(R.drawable.candidate_placeholder)
              .transform(smallCircle)
              .tag("list_view_image")
              .into(imageView);

        return true;
    }

    /**
     * Unlike the ImageView variants, this skips the thumbnails-enabled check and sets no
     * placeholder; the Target gets the cropped bitmap.
     */
    public boolean loadThumbnailWithCallback(Interview interview, Target callback) {
        if(interview == null)
            return false;

        String url = Endpoints.thumbnailUrl(state.getHost(), interview.id);

        if(blackList.contains(url))
            return false;

        Uri uri = Uri.parse(url);

        // quick check to be sure its cached
        if(HvPicasso.getRequestHandler().isNoneCached(uri))
            return false;


        state.getPicasso()
             .load(Uri.parse(url))
              .transform(smallCircle)
              .tag("list_view_image")
              .into(callback);

        return true;
    }


    /**
     * Same checks as the small ImageView variant, but with the 256 crop, HIGH priority and no tag,
     * so list cancellation leaves it running.
     */
    public boolean loadThumbnailLarge(Interview interview, ImageView imageView) {
        // just hide UI early if position has thumbnails disabled
        if(interview != null && !isThumbnailsEnabled(interview)){
            imageView.setVisibility(View.GONE);
            return false;
        }

        imageView.setVisibility(View.VISIBLE);

        if (interview == null) {
            imageView.setImageResource(R.drawable.anim_loading_thumb_sm);
            return false;
        }

        String url = Endpoints.thumbnailUrl(state.getHost(), interview.id);
        if (blackList.contains(url)) {
            imageView.setImageResource(R.drawable.candidate_placeholder);
            return false;
        }

        Uri uri = Uri.parse(url);
        // quick check to be sure its cached
        if(HvPicasso.getRequestHandler().isNoneCached(uri)) {
            imageView.setImageResource(R.drawable.candidate_placeholder);
            return false;
        }

        state.getPicasso()
              .load(uri)
              .priority(Picasso.Priority.HIGH)
              .placeholder(R.drawable.anim_loading_thumb_sm)
              .error(R.drawable.candidate_placeholder)
              .transform(bigCircle)
              .into(imageView);

        return true;
    }

    @Override
    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
        // Only response failures are examined: a message starting with "400" or "404" blacklists
        // uri.toString(), the form the load methods test; other codes and exception types are
        // retried on the next call.
        if(e instanceof Downloader.ResponseException) {
            String message = e.getMessage();

            if(message.startsWith("400") || message.startsWith("404"))
                blackList.add(uri.toString());
        }
    }

    /**
     * Crops to a circle with BitmapUtils at a square scaleSize and a radius factor.
     */
    public static class CircleTransformation implements Transformation {
        final int scaleSize;
        final float radius;

        public CircleTransformation(){
            scaleSize = 128;
            radius = 0.8f;
        }
        public CircleTransformation(int scaleSize, float radius) {
            this.scaleSize = scaleSize;
            this.radius = radius;
        }

        @Override public Bitmap transform(Bitmap source) {
            Bitmap result = BitmapUtils.cropCircleBitmap(source, scaleSize, scaleSize, radius);
            // Picasso requires the source to be recycled whenever a new bitmap is returned; when
            // the crop returns the source itself it must stay alive.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override public String key() {
            // Both parameters go into the key, e.g. "cropCircle(128,0.8)", so differently sized
            // crops never share a cache entry.
            return "cropCircle(" + scaleSize + "," + radius + ")";
        }
    }
}
