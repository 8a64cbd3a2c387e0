package backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** A tiny RGB canvas written as PNG (java.util.zip only): the stand-in's generated pictures and drawings. */
final class Png {

    final int width;
    final int height;
    private final int[] rgb;

    Png(int width, int height, int background) {
        this.width = Math.max(1, Math.min(width, 2048));
        this.height = Math.max(1, Math.min(height, 2048));
        this.rgb = new int[this.width * this.height];
        Arrays.fill(rgb, background);
    }

    static int color(String hex, int dflt) {
        try {
            return Integer.parseInt(hex.replace("#", ""), 16) & 0xFFFFFF;
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    Png fill(int x, int y, int w, int h, int color) {
        for (int j = Math.max(0, y); j < Math.min(height, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(width, x + w); i++) {
                rgb[j * width + i] = color;
            }
        }
        return this;
    }

    byte[] encode() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] line = new byte[1 + width * 3];
                for (int y = 0; y < height; y++) {
                    line[0] = 0; // filter: none
                    for (int x = 0; x < width; x++) {
                        int c = rgb[y * width + x];
                        line[1 + 3 * x] = (byte) (c >> 16);
                        line[2 + 3 * x] = (byte) (c >> 8);
                        line[3 + 3 * x] = (byte) c;
                    }
                    z.write(line);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A picture body as the app reads it: a 4-byte big-endian version, then the image bytes. */
    static byte[] withVersion(int version, byte[] image) {
        return ByteBuffer.allocate(4 + image.length).putInt(version).put(image).array();
    }

    /** "No picture": the app reads version -1. */
    static byte[] none() {
        return new byte[]{-1, -1, -1, -1};
    }
}
