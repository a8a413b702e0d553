/*
 * Stand-in for ExoPlayer 2's com.google.android.exoplayer2.SimpleExoPlayer (not served here).
 * It decodes and draws nothing: it opens the media on a background thread, reads its duration (and video
 * size) from an MP4 movie header or an HLS playlist, then runs a clock on the main Looper through
 * STATE_READY to STATE_ENDED. Media it can't open or read is reported as a TYPE_SOURCE error.
 * See ExoPlayer.java for the surface.
 */
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleExoPlayer implements ExoPlayer {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private static final int MOOV = 0x6d6f6f76, TRAK = 0x7472616b, MVHD = 0x6d766864, TKHD = 0x746b6864;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    /**
     * Callbacks are always posted to the main Looper here. The real ExoPlayer 2 delivers them on
     * the Looper of the thread that created the player, falling back to the main Looper when that
     * thread has none.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
    private VideoListener videoListener;
    private Surface surface;
    private Uri uri;
    private boolean isHls;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = -1;
    // Position when the clock last stopped or started; clockStartMs is -1 while the clock stands.
    private long positionMs;
    private long clockStartMs = -1;
    // Bumped by prepare, stop and release, so a load that finishes later is dropped.
    private int generation;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            stopClock();
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    /** What the media says of itself: its duration and, when it tells, the video size. */
    private static class MediaInfo {
        long durationMs = -1;
        int width;
        int height;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    public void clearVideoSurface() {
        surface = null;
    }

    /**
     * The real ExoPlayer 2 prepare takes a MediaSource. This stub instead takes the address and an
     * HLS flag and reads the media itself on its loader thread.
     */
    public void prepare(final Uri uri, final boolean isHls) {
        this.uri = uri;
        this.isHls = isHls;
        stopClock();
        positionMs = 0;
        durationMs = -1;
        load();
    }

    /** Opens the media on a background thread, from the start or again from the position after a seek. */
    private void load() {
        final int load = ++generation;
        final Uri uri = this.uri;
        final boolean isHls = this.isHls;
        setState(STATE_BUFFERING);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaInfo info = null;
                IOException error = null;
                try {
                    info = isHls ? readHls(uri, 0) : readMp4(uri);
                } catch (IOException e) {
                    error = e;
                }
                final MediaInfo loaded = info;
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != generation) {
                            return;
                        }
                        if (failure != null) {
                            onLoadError(failure);
                        } else {
                            onLoaded(loaded);
                        }
                    }
                });
            }
        }, "SimpleExoPlayer-loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onLoaded(MediaInfo info) {
        durationMs = info.durationMs;
        positionMs = Math.min(positionMs, durationMs);
        if (videoListener != null && info.width > 0 && info.height > 0) {
            // The rotation is always 0 and the pixel ratio always 1 in this stub, whereas the real
            // player reports the values read from the track.
            videoListener.onVideoSizeChanged(info.width, info.height, 0, 1f);
        }
        setState(positionMs >= durationMs ? STATE_ENDED : STATE_READY);
        startClock();
    }

    private void onLoadError(IOException e) {
        ExoPlaybackException error = ExoPlaybackException.createForSource(e);
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        stopClock();
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        startClock();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long seekMs) {
        stopClock();
        positionMs = Math.max(0, seekMs);
        if (durationMs >= 0) {
            // media read from a source is read again from the new position, as a new request
            positionMs = Math.min(positionMs, durationMs);
            load();
        }
    }

    @Override
    public long getCurrentPosition() {
        if (clockStartMs == -1) {
            return positionMs;
        }
        return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - clockStartMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void stop() {
        generation++;
        stopClock();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        generation++;
        stopClock();
        listeners.clear();
        videoListener = null;
        surface = null;
        state = STATE_IDLE;
    }

    private void startClock() {
        if (playWhenReady && state == STATE_READY) {
            clockStartMs = SystemClock.uptimeMillis();
            handler.postDelayed(endOfMedia, durationMs - positionMs);
        }
    }

    private void stopClock() {
        positionMs = getCurrentPosition();
        clockStartMs = -1;
        handler.removeCallbacks(endOfMedia);
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    /** Opens a file path, a file:// URI or an http(s) URL, which must answer 200. */
    private static InputStream open(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No media address");
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("Response code: " + code);
            }
            return connection.getInputStream();
        }
        if (scheme != null && !"file".equals(scheme)) {
            throw new IOException("Unsupported scheme: " + uri);
        }
        return new FileInputStream(uri.getPath());
    }

    private static MediaInfo readMp4(Uri uri) throws IOException {
        MediaInfo info = new MediaInfo();
        DataInputStream in = new DataInputStream(new BufferedInputStream(open(uri)));
        try {
            readBoxes(in, Long.MAX_VALUE, info);
        } catch (EOFException e) {
            // The stream ended before a movie box; the check below reports it.
        } finally {
            in.close();
        }
        if (info.durationMs < 0) {
            throw new IOException("UnrecognizedInputFormatException: no MP4 movie header in " + uri);
        }
        return info;
    }

    /** Walks the boxes in the next length bytes; returns after the top-level movie box. */
    private static void readBoxes(DataInputStream in, long length, MediaInfo info) throws IOException {
        while (length >= 8) {
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = length;
            }
            if (size < header || size > length) {
                throw new IOException("Malformed MP4 box");
            }
            long body = size - header;
            if (type == MOOV || type == TRAK) {
                readBoxes(in, body, info);
                if (type == MOOV) {
                    return;
                }
            } else if (type == MVHD || type == TKHD) {
                readHeaderBox(in, type, body, info);
            } else {
                skipFully(in, body);
            }
            length -= size;
        }
        skipFully(in, length);
    }

    /** mvhd gives the duration; the first tkhd with a size gives the video size (16.16 fixed point). */
    private static void readHeaderBox(DataInputStream in, int type, long body, MediaInfo info) throws IOException {
        boolean v1 = in.readInt() >>> 24 == 1;
        long read = 4;
        if (type == MVHD) {
            skipFully(in, v1 ? 16 : 8);
            long timescale = in.readInt() & 0xffffffffL;
            long duration = v1 ? in.readLong() : in.readInt() & 0xffffffffL;
            read += v1 ? 28 : 16;
            if (timescale > 0) {
                info.durationMs = duration * 1000 / timescale;
            }
        } else {
            skipFully(in, (v1 ? 32 : 20) + 52);
            int width = in.readInt() >> 16;
            int height = in.readInt() >> 16;
            read += (v1 ? 32 : 20) + 60;
            if (info.width == 0 && width > 0 && height > 0) {
                info.width = width;
                info.height = height;
            }
        }
        if (read > body) {
            throw new IOException("Malformed MP4 header box");
        }
        skipFully(in, body - read);
    }

    private static void skipFully(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes((int) Math.min(count, Integer.MAX_VALUE));
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }

    /**
     * Reads an HLS playlist: a master playlist is followed to its first variant (whose RESOLUTION gives the
     * size); a media playlist's duration is the sum of its #EXTINF durations, and each segment must open.
     */
    private static MediaInfo readHls(Uri uri, int depth) throws IOException {
        MediaInfo info = new MediaInfo();
        BufferedReader reader = new BufferedReader(new InputStreamReader(open(uri), "UTF-8"));
        try {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                throw new IOException("Input does not start with the #EXTM3U header: " + uri);
            }
            boolean variant = false;
            double seconds = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                    Matcher m = RESOLUTION.matcher(line);
                    if (m.find()) {
                        info.width = Integer.parseInt(m.group(1));
                        info.height = Integer.parseInt(m.group(2));
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    try {
                        seconds += Double.parseDouble(comma == -1 ? value : value.substring(0, comma));
                    } catch (NumberFormatException e) {
                        throw new IOException("Malformed #EXTINF in " + uri);
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    Uri next = Uri.parse(new URL(new URL(uri.toString()), line).toString());
                    if (variant) {
                        if (depth > 0) {
                            throw new IOException("Nested master playlist in " + uri);
                        }
                        MediaInfo media = readHls(next, depth + 1);
                        media.width = info.width;
                        media.height = info.height;
                        return media;
                    }
                    open(next).close();
                }
            }
            info.durationMs = Math.round(seconds * 1000);
            return info;
        } finally {
            reader.close();
        }
    }
}
