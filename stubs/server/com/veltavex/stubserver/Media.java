/*
 * Part of the stand-in server (see StubServer): generated media. Audio is an 8 kHz 8-bit mono WAV
 * of a sine tone, as long as the song, made on the fly byte by byte so that any range can be
 * served; pictures are small one-colour PNGs; pages are plain HTML.
 */
package com.veltavex.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {

    static final int RATE = 8000;
    static final int HEADER = 44;

    private Media() {
    }

    /** Length in bytes of the WAV of a song of this many seconds. */
    static long wavLength(long seconds) {
        return HEADER + seconds * RATE;
    }

    /** Writes bytes [from, to] of the WAV of a tone of the given pitch and length. */
    static void writeWav(OutputStream out, long seconds, double hz, long from, long to) throws IOException {
        int dataLen = (int) (seconds * RATE);
        byte[] head = new byte[HEADER];
        put(head, 0, "RIFF");
        le(head, 4, 36 + dataLen, 4);
        put(head, 8, "WAVEfmt ");
        le(head, 16, 16, 4);
        le(head, 20, 1, 2);          // PCM
        le(head, 22, 1, 2);          // mono
        le(head, 24, RATE, 4);
        le(head, 28, RATE, 4);       // byte rate
        le(head, 32, 1, 2);          // block align
        le(head, 34, 8, 2);          // bits per sample
        put(head, 36, "data");
        le(head, 40, dataLen, 4);
        byte[] buf = new byte[8192];
        int n = 0;
        for (long i = from; i <= to; i++) {
            buf[n++] = i < HEADER ? head[(int) i]
                    : (byte) (128 + Math.round(60 * Math.sin(2 * Math.PI * hz * (i - HEADER) / RATE)));
            if (n == buf.length) {
                out.write(buf, 0, n);
                n = 0;
            }
        }
        out.write(buf, 0, n);
    }

    /** A w x h PNG of one colour, the colour taken from the key. */
    static byte[] png(String key, int w, int h) throws IOException {
        int rgb = key.hashCode() & 0x7f7f7f | 0x303030;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = new byte[13];
        be(ihdr, 0, w);
        be(ihdr, 4, h);
        ihdr[8] = 8;   // bit depth
        ihdr[9] = 2;   // RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A plain page with a title, some lines of text and optional buttons (label, script). */
    static byte[] page(String title, String text, String... buttons) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>").append(esc(title))
                .append("</title></head><body><h2>").append(esc(title)).append("</h2>");
        for (String line : text.split("\n")) b.append("<p>").append(esc(line)).append("</p>");
        for (int i = 0; i + 1 < buttons.length; i += 2)
            b.append("<button onclick=\"").append(buttons[i + 1]).append("\">").append(esc(buttons[i])).append("</button> ");
        return b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String urlEncode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        be(len, 0, data.length);
        out.write(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be(len, 0, (int) crc.getValue());
        out.write(len);
    }

    private static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private static void be(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (24 - 8 * i));
    }
}
