package com.telvorio.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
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
     * The bytes of a video file of the given total size: an ISO-BMFF "ftyp" box, a "moov" box
     * whose movie header tells the duration and whose track header the frame size, then an "mdat"
     * box of deterministic filler (no frames: players read the headers only).
     */
    static byte[] video(String videoId, int size, int durationSeconds, int width, int height) {
        ByteBuffer b = ByteBuffer.allocate(Math.max(size, 24 + 216 + 8));
        b.putInt(24).put(ascii("ftyp")).put(ascii("isom")).putInt(0x200).put(ascii("isom")).put(ascii("mp41"));
        b.putInt(216).put(ascii("moov"));
        // mvhd, version 0: times, timescale 1000, duration, rate 1.0, volume 1.0, identity matrix
        b.putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationSeconds * 1000);
        b.putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
        putMatrix(b);
        b.put(new byte[24]).putInt(2);
        b.putInt(100).put(ascii("trak"));
        // tkhd, version 0, flags "enabled": times, track 1, duration, layer/group/volume, matrix, size
        b.putInt(92).put(ascii("tkhd")).putInt(1).putInt(0).putInt(0).putInt(1).putInt(0).putInt(durationSeconds * 1000);
        b.put(new byte[8]).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        putMatrix(b);
        b.putInt(width << 16).putInt(height << 16);
        b.putInt(b.capacity() - b.position()).put(ascii("mdat"));
        int seed = videoId.hashCode();
        while (b.hasRemaining()) {
            seed = seed * 1103515245 + 12345;
            b.put((byte) (seed >>> 16));
        }
        return b.array();
    }

    private static void putMatrix(ByteBuffer b) {
        int[] identity = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : identity) {
            b.putInt(v);
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(Charset.forName("US-ASCII"));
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
