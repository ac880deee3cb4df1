/*
 * Encodes same-sized frames as an endlessly looping GIF89a stream on the given output. The
 * constructor writes the header, the fixed 256-colour table and the loop extension, so it runs
 * first. Each addFrame writes one full-canvas frame, and finish writes the trailer. Pixels become
 * palette indexes and are LZW-packed through codes, bitBuffer and bitCount, which compress resets
 * for each frame.
 */
package com.zenvilin.album.camera.save;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes frames of one size as a looping GIF89a animation. Colours map onto a fixed 3-3-2 table
 * (8 reds, 8 greens, 4 blues); each frame is LZW-compressed.
 */
public final class GifWriter {
    private final OutputStream out;
    private final int width;
    private final int height;
    private final int delayCs;
    private ByteArrayOutputStream codes;
    private int bitBuffer;
    private int bitCount;

    public GifWriter(OutputStream out, int width, int height, int delayMs) throws IOException {
        this.out = out;
        this.width = width;
        this.height = height;
        // Delay in hundredths of a second: 100 ms gives 10, and anything under 10 ms gives 0.
        this.delayCs = delayMs / 10;
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        // global colour table of 256 entries, 8 bits of colour resolution
        out.write(0xF7);
        out.write(0);
        out.write(0);
        // Entry i is read as bits rrrgggbb, each field spread over 0..255: 255 gives white, and
        // 136 gives (145, 72, 0).
        for (int i = 0; i < 256; i++) {
            out.write((i >> 5) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        // NETSCAPE2.0 extension: loop forever
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    public void addFrame(Bitmap frame) throws IOException {
        int[] argb = new int[width * height];
        // The bitmap must be at least width by height; its rows are read with stride width.
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        addFrame(argb);
    }

    void addFrame(int[] argb) throws IOException {
        // Graphic control extension with no disposal method and no transparent colour, followed by
        // a full-canvas image descriptor with no local colour table.
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(delayCs);
        out.write(0);
        out.write(0);
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0);
        byte[] pixels = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // The top 3 bits of red and green and the top 2 bits of blue form the index, so
            // 0xFF804020 gives 0x88.
            pixels[i] = (byte) (((p >> 16) & 0xE0) | (((p >> 8) & 0xE0) >> 3) | ((p & 0xFF) >> 6));
        }
        compress(pixels);
    }

    public void finish() throws IOException {
        // The stream is flushed but left open.
        out.write(0x3B);
        out.flush();
    }

    /** LZW with 8-bit roots: 256 clears the table, 257 ends the data, codes grow to 12 bits. */
    private void compress(byte[] pixels) throws IOException {
        codes = new ByteArrayOutputStream();
        bitBuffer = 0;
        bitCount = 0;
        HashMap<Integer, Integer> table = new HashMap<>();
        int size = 9;
        int next = 258;
        emit(256, size);
        // Needs at least one pixel.
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int c = pixels[i] & 0xFF;
            Integer code = table.get(prefix << 8 | c);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(prefix, size);
            // The code width grows once the next code no longer fits, so next 512 at 9 bits moves
            // the width to 10.
            if (next > (1 << size) - 1 && size < 12) size++;
            if (next < 4096) {
                table.put(prefix << 8 | c, next++);
            } else {
                emit(256, size);
                table.clear();
                next = 258;
                size = 9;
            }
            prefix = c;
        }
        emit(prefix, size);
        if (next > (1 << size) - 1 && size < 12) size++;
        emit(257, size);
        if (bitCount > 0) codes.write(bitBuffer);
        byte[] data = codes.toByteArray();
        out.write(8);
        // Sub-blocks hold at most 255 bytes each: 600 bytes become 255, 255 and 90, then a zero
        // terminator.
        for (int off = 0; off < data.length; off += 255) {
            int len = Math.min(255, data.length - off);
            out.write(len);
            out.write(data, off, len);
        }
        out.write(0);
    }

    private void emit(int code, int size) {
        // Codes are packed least significant bit first, so emit(256, 9) on an empty buffer writes
        // 0x00 and keeps one bit.
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            codes.write(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
