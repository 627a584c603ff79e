package com.dalmemex.client.image.imagefilter.filter;

/** Schlick's gain (contrast) then bias (brightness) on each channel; 0.5 leaves it. */
public class GainFilter extends PointFilter {
    private float gain = 0.5f, bias = 0.5f;

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setBias(float bias) {
        this.bias = bias;
    }

    private float apply(int c) {
        float a = c / 255f;
        float k = (1 / gain - 2) * (1 - 2 * a);
        a = a < 0.5f ? a / (k + 1) : (k - a) / (k - 1);
        a = a / ((1 / bias - 2) * (1 - a) + 1);
        return a * 255f;
    }

    @Override
    protected int filterRGB(int r, int g, int b) {
        return rgb(apply(r), apply(g), apply(b));
    }
}
