package com.telvorio.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * Stand-in server (test only, not part of the app): the small files the stand-in REST server
 * serves, generated on the fly (no downloads): PNG thumbnails, video files and signed media URLs.
 */
class Media {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** A small square PNG in a colour derived from the key (an interview id, a username). */
    static byte[] thumbnail(String key) throws IOException {
        int size = 48;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int h = key.hashCode();
        g.setColor(new Color(0x40 + (h & 0x7f), 0x40 + ((h >> 8) & 0x7f), 0x40 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.fillOval(size / 4, size / 8, size / 2, size / 2);
        g.fillRect(size / 6, size * 2 / 3, size * 2 / 3, size / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The bytes of a video file: an ISO-BMFF "ftyp" box followed by an mdat box of deterministic
     * filler, of the given total size.
     */
    static byte[] video(String videoId, int size) {
        byte[] b = new byte[Math.max(size, 32)];
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, b, 0, ftyp.length);
        int mdat = b.length - ftyp.length;
        b[24] = (byte) (mdat >>> 24);
        b[25] = (byte) (mdat >>> 16);
        b[26] = (byte) (mdat >>> 8);
        b[27] = (byte) mdat;
        b[28] = 'm';
        b[29] = 'd';
        b[30] = 'a';
        b[31] = 't';
        int seed = videoId.hashCode();
        for (int i = 32; i < b.length; i++) {
            seed = seed * 1103515245 + 12345;
            b[i] = (byte) (seed >>> 16);
        }
        return b;
    }

    /** Signature of a media path and its expiry, keyed by the server's secret. */
    static String sign(String secret, String path, long expires) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((secret + "|" + path + "|" + expires).getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                sb.append(String.format("%02x", d[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
