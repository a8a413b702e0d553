/*
 * Stand-in for ExoPlayer 2's com.google.android.exoplayer2.util.Util (not served here):
 * only the content type inference the app calls.
 */
package com.google.android.exoplayer2.util;

import java.util.Locale;

public final class Util {

    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private Util() {
    }

    public static int inferContentType(String fileName) {
        return fileName.toLowerCase(Locale.US).endsWith(".m3u8") ? TYPE_HLS : TYPE_OTHER;
    }
}
