package com.dalmemex.client.image.imagefilter.filter;

/** Brightness scales each channel, then contrast stretches it about the middle (1 leaves it). */
public class ContrastFilter extends PointFilter {
    private float brightness = 1, contrast = 1;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    private float apply(int c) {
        return ((c / 255f * brightness - 0.5f) * contrast + 0.5f) * 255f;
    }

    @Override
    protected int filterRGB(int r, int g, int b) {
        return rgb(apply(r), apply(g), apply(b));
    }
}
