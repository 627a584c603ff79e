package com.dalmemex.client.app.canopy.gifencoder;

import android.graphics.Bitmap;

import com.dalmemex.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes frames to an animated GIF89a file: one global 256-colour palette (3 bits red, 3 green,
 * 2 blue), a loop extension, and each frame LZW-compressed with the frame delay. Frames of another
 * size are scaled to the first frame's size.
 */
public class AnimatedGifEncoder {
    private static final String TAG = "AnimatedGifEncoder";
    private OutputStream out;
    private int width, height;
    private int delay; // in 1/100 s
    private int repeat = -1;
    private boolean firstFrame = true;

    /** Frames per second; sets the delay of each following frame. */
    public void setFrameRate(float fps) {
        if (fps > 0f) {
            delay = Math.round(100f / fps);
        }
    }

    /** Number of times the animation loops, 0 for ever; -1 (default) writes no loop extension. */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    public boolean start(String file) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            firstFrame = true;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "start ", e);
            return false;
        }
    }

    public boolean addFrame(Bitmap frame) {
        if (out == null || frame == null) {
            return false;
        }
        try {
            if (firstFrame) {
                width = frame.getWidth();
                height = frame.getHeight();
                writeHeader();
                firstFrame = false;
            }
            Bitmap image = frame.getWidth() == width && frame.getHeight() == height
                    ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
            int[] argb = new int[width * height];
            image.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] indices = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                indices[i] = (byte) colorIndex(argb[i]);
            }
            // graphic control extension: no transparency, the frame delay
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // image descriptor over the whole screen, no local palette
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            writeLzw(indices);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "addFrame ", e);
            return false;
        }
    }

    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            out.write(0x3b);
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "finish ", e);
            return false;
        } finally {
            out = null;
        }
    }

    private static int colorIndex(int argb) {
        int r = (((argb >> 16) & 0xff) * 7 + 127) / 255;
        int g = (((argb >> 8) & 0xff) * 7 + 127) / 255;
        int b = ((argb & 0xff) * 3 + 127) / 255;
        return r << 5 | g << 2 | b;
    }

    private void writeHeader() throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        out.write(new byte[]{(byte) 0xf7, 0, 0}); // global palette of 256 entries
        for (int i = 0; i < 256; i++) {
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        if (repeat >= 0) {
            out.write(new byte[]{0x21, (byte) 0xff, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1});
            writeShort(repeat);
            out.write(0);
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /** Pixel indices as GIF LZW data: minimum code size 8, then sub-blocks of at most 255 bytes. */
    private void writeLzw(byte[] pixels) throws IOException {
        final int clear = 256, end = 257;
        out.write(8);
        BlockWriter blocks = new BlockWriter();
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = 9, next = end + 1;
        blocks.bits(clear, codeSize);
        int prefix = pixels[0] & 0xff;
        for (int i = 1; i < pixels.length; i++) {
            int p = pixels[i] & 0xff;
            Integer code = table.get(prefix << 8 | p);
            if (code != null) {
                prefix = code;
                continue;
            }
            blocks.bits(prefix, codeSize);
            table.put(prefix << 8 | p, next++);
            if (next == 4096) {
                blocks.bits(clear, codeSize);
                table.clear();
                codeSize = 9;
                next = end + 1;
            } else if (next > 1 << codeSize) {
                codeSize++;
            }
            prefix = p;
        }
        blocks.bits(prefix, codeSize);
        blocks.bits(end, codeSize);
        blocks.flush();
        out.write(0);
    }

    private class BlockWriter {
        private final byte[] block = new byte[255];
        private int size, acc, accBits;

        void bits(int code, int count) throws IOException {
            acc |= code << accBits;
            accBits += count;
            while (accBits >= 8) {
                put(acc & 0xff);
                acc >>>= 8;
                accBits -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[size++] = (byte) b;
            if (size == 255) {
                out.write(size);
                out.write(block, 0, size);
                size = 0;
            }
        }

        void flush() throws IOException {
            if (accBits > 0) {
                put(acc & 0xff);
                acc = 0;
                accBits = 0;
            }
            if (size > 0) {
                out.write(size);
                out.write(block, 0, size);
                size = 0;
            }
        }
    }
}
