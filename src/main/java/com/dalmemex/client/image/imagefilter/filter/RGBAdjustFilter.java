package com.dalmemex.client.image.imagefilter.filter;

/** Scales each channel by 1 + its factor (factors from -1). */
public class RGBAdjustFilter extends PointFilter {
    private float r = 1, g = 1, b = 1;

    public void setRFactor(float factor) {
        r = 1 + factor;
    }

    public void setGFactor(float factor) {
        g = 1 + factor;
    }

    public void setBFactor(float factor) {
        b = 1 + factor;
    }

    @Override
    protected int filterRGB(int red, int green, int blue) {
        return rgb(red * r, green * g, blue * b);
    }
}
