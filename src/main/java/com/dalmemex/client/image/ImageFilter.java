/*
 * Maps each filter choice to a newly built GPUImage filter. The editing screen uses it for the
 * full-size reload and the selection strip uses it for its thumbnails. Each call to
 * getGPUImageFilter constructs a new instance, so separate callers never receive the same filter
 * object.
 */
package com.dalmemex.client.image;

import android.content.Context;

import com.dalmemex.client.image.gpufilter.IF1977Filter;
import com.dalmemex.client.image.gpufilter.IFAmaroFilter;
import com.dalmemex.client.image.gpufilter.IFBrannanFilter;
import com.dalmemex.client.image.gpufilter.IFEarlybirdFilter;
import com.dalmemex.client.image.gpufilter.IFHefeFilter;
import com.dalmemex.client.image.gpufilter.IFHudsonFilter;
import com.dalmemex.client.image.gpufilter.IFInkwellFilter;
import com.dalmemex.client.image.gpufilter.IFLomoFilter;
import com.dalmemex.client.image.gpufilter.IFLordKelvinFilter;
import com.dalmemex.client.image.gpufilter.IFNashvilleFilter;
import com.dalmemex.client.image.gpufilter.IFRiseFilter;
import com.dalmemex.client.image.gpufilter.IFSierraFilter;
import com.dalmemex.client.image.gpufilter.IFSutroFilter;
import com.dalmemex.client.image.gpufilter.IFToasterFilter;
import com.dalmemex.client.image.gpufilter.IFValenciaFilter;
import com.dalmemex.client.image.gpufilter.IFWaldenFilter;
import com.dalmemex.client.image.gpufilter.IFXprollFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public enum ImageFilter
{
    NORMAL, _1977, AMARO, BRANNAN, EARLYBIRD, HEFE, HUDSON, INKWELL, LOMO, LORDKELVIN, NASHVILLE, RISE, SIERRA, SUTRO, TOASTER, VALENCIA, WALDEN, XPROII;

    /**
     * Switches on the constant to pick its filter class. Each case passes the context to the
     * filter's constructor, and the result is returned unchanged to callers that wrap it in a
     * GPUFilterTransformation.
     */
    public GPUImageFilter getGPUImageFilter(Context context)
    {
        GPUImageFilter result;

        switch(this)
        {
            case _1977:
                result = new IF1977Filter(context);
                break;

            case AMARO:
                result = new IFAmaroFilter(context);
                break;

            case BRANNAN:
                result = new IFBrannanFilter(context);
                break;

            case EARLYBIRD:
                result = new IFEarlybirdFilter(context);
                break;

            case HEFE:
                result = new IFHefeFilter(context);
                break;

            case HUDSON:
                result = new IFHudsonFilter(context);
                break;

            case INKWELL:
                result = new IFInkwellFilter(context);
                break;

            case LOMO:
                result = new IFLomoFilter(context);
                break;

            case LORDKELVIN:
                result = new IFLordKelvinFilter(context);
                break;

            case NASHVILLE:
                result = new IFNashvilleFilter(context);
                break;

            case RISE:
                result = new IFRiseFilter(context);
                break;

            case SIERRA:
                result = new IFSierraFilter(context);
                break;

            case SUTRO:
                result = new IFSutroFilter(context);
                break;

            case TOASTER:
                result = new IFToasterFilter(context);
                break;

            case VALENCIA:
                result = new IFValenciaFilter(context);
                break;

            case WALDEN:
                result = new IFWaldenFilter(context);
                break;

            case XPROII:
                result = new IFXprollFilter(context);
                break;

            // NORMAL and any constant without its own case get a plain GPUImageFilter, which
            // passes pixels through unchanged. A constant added to the enum without a case here
            // therefore renders unfiltered.
            case NORMAL:
            default:
                result = new GPUImageFilter();
                break;
        }

        return result;
    }
}
