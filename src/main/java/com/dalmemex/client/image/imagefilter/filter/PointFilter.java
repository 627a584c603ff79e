package com.dalmemex.client.image.imagefilter.filter;

/** A filter that maps each ARGB pixel on its own; alpha is kept. */
public abstract class PointFilter {
    public int[] filter(int[] pixels, int width, int height) {
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            out[i] = (p & 0xff000000) | filterRGB((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff);
        }
        return out;
    }

    /** The new colour (0xRRGGBB) of one pixel. */
    protected abstract int filterRGB(int r, int g, int b);

    static int rgb(float r, float g, float b) {
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }
}
