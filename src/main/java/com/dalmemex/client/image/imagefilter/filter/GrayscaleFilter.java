package com.dalmemex.client.image.imagefilter.filter;

/** Grey by luminance. */
public class GrayscaleFilter extends PointFilter {
    @Override
    protected int filterRGB(int r, int g, int b) {
        float y = 0.299f * r + 0.587f * g + 0.114f * b;
        return rgb(y, y, y);
    }
}
