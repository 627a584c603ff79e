package com.dalmemex.client.image.imagefilter.filter;

/** The negative. */
public class InvertFilter extends PointFilter {
    @Override
    protected int filterRGB(int r, int g, int b) {
        return rgb(255 - r, 255 - g, 255 - b);
    }
}
