/*
 * Builds one tappable preview per entry in filters, each showing the source image with that filter
 * applied and labelled from filterNameIds at the same index. Taps are reported to a Callback. The
 * source URI must arrive in the "source" argument before the view is created. The selected item is
 * tracked by index and highlighted by swapping background drawables.
 */
package com.dalmemex.client.image;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseFragment;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation;

public class ImageFilterSelectionFragment extends BaseFragment implements View.OnClickListener
{
    public static final String TAG = ImageFilterSelectionFragment.class.getSimpleName();

    /**
     * Labels pair with filters by position, so both arrays must keep the same length (nine each)
     * and order; a shorter label array would throw an index error in onViewCreated.
     */
    private final int[] filterNameIds = {
            R.string.image_filter_original,
            R.string.image_filter_vivid,
            R.string.image_filter_fade,
            R.string.image_filter_contrast,
            R.string.image_filter_cool,
            R.string.image_filter_warm,
            R.string.image_filter_bright,
            R.string.image_filter_aged,
            R.string.image_filter_mono,
    };

    private final ImageFilter[] filters = {
            ImageFilter.NORMAL,
            ImageFilter.HUDSON,
            ImageFilter.XPROII,
            ImageFilter.LOMO,
            ImageFilter.VALENCIA,
            ImageFilter.WALDEN,
            ImageFilter.AMARO,
            ImageFilter.EARLYBIRD,
            ImageFilter.INKWELL
    };

    private Callback callback;

    private List<View> filterViews;
    /**
     * Starts at 0, matching the selected background that onViewCreated gives the first item.
     */
    private int selectedIndex;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_image_filter_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Uri sourceUri = getArguments().getParcelable("source");
        // A missing source argument stops view creation with IllegalArgumentException.
        if(sourceUri == null)
        {
            throw new IllegalArgumentException();
        }

        filterViews = new ArrayList<>();

        // The application context is used both for inflating the items and for building the filter
        // transformations.
        Context context = getContext().getApplicationContext();

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);

        for(int i = 0; i < filters.length; i++)
        {
            String name = getString(filterNameIds[i]);
            String source = sourceUri.toString();
            ImageFilter filter = filters[i];

            View v = LayoutInflater.from(context).inflate(R.layout.item_image_filter, linearLayout, false);
            ViewGroup container = (ViewGroup) v.findViewById(R.id.image_container);
            ExtendedImageView image = (ExtendedImageView) v.findViewById(R.id.image);
            TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(name);
            bindFilterImage(context, image, source, filter);
            linearLayout.addView(v);

            container.setBackgroundResource(i == 0 ? R.drawable.bg_image_filter_item_selected : R.drawable.bg_image_filter_item_normal);
            // The tag holds the item's index, which onClick maps back to filters. The container,
            // not the whole item view, is the click target and the view that gets highlighted.
            container.setTag(i);
            container.setOnClickListener(this);

            filterViews.add(container);
        }
    }

    private void bindFilterImage(Context context, ExtendedImageView imageView, String source, ImageFilter filter)
    {
        // NORMAL gets no transformation, so its preview shows the unmodified source.
        if(!filter.equals(ImageFilter.NORMAL))
        {
            GPUImageFilter gpuImageFilter = filter.getGPUImageFilter(context);
            imageView.setTransformations(new GPUFilterTransformation(context, gpuImageFilter));
        }
        imageView.load(source);
    }

    @Override
    public void onClick(View view)
    {
        // For example, tapping item 3 while item 0 is selected reports LOMO, resets item 0's
        // background, highlights item 3 and sets selectedIndex to 3.
        int index = (int) view.getTag();
        ImageFilter filter = filters[index];

        // The callback fires even for the already selected item; the activity ignores a repeat of
        // its current filter.
        if(callback != null)
        {
            callback.onImageFilterSelected(filter);
        }

        if(index != selectedIndex)
        {
            if(filterViews != null)
            {
                filterViews.get(selectedIndex).setBackgroundResource(R.drawable.bg_image_filter_item_normal);
                filterViews.get(index).setBackgroundResource(R.drawable.bg_image_filter_item_selected);
            }

            selectedIndex = index;
        }
    }

    /**
     * Must be set before taps arrive; with no callback, taps only move the highlight.
     */
    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    public interface Callback
    {
        void onImageFilterSelected(ImageFilter filter);
    }
}
