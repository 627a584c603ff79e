/*
 * Backs a grid RecyclerView of channel categories with an optional header in front, and requests
 * more data as the user scrolls down. When a header view is set it takes position 0 with view type
 * 0, and every later position maps to category index position minus one; without a header,
 * positions and indices match. The constructor attaches a scroll listener that calls onLoadMore
 * near the end and then blocks further requests until onLoadFinished is called. Category rows show
 * the name in a bundled bold font, a background drawable, an icon, and a background image whose
 * scale mode follows the measured width.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.ChannelsCategoryData;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChannelsCategoryAdapter extends RecyclerView.Adapter {

    /**
     * Type value 0 is written literally in the switches below rather than read from this field.
     */
    @SuppressWarnings("unused")
    private final int headerType = 0;
    private Context context;
    private List<ChannelsCategoryData> categories;
    private View headerView;
    private OnCategoryListener categoryListener;
    /**
     * Written only by the scroll listener, as the latest layout item count and last visible
     * position.
     */
    private int lastVisiblePosition, itemCount;
    /**
     * Latch that holds back further load-more calls until onLoadFinished clears it.
     */
    private boolean loadingMore;
    /**
     * With 20 items and position 16 last visible, 20 <= 16 + 4 holds, so more data is requested.
     */
    private int loadMoreThreshold = 4;
    /**
     * With a single entry, every index modulo the length is 0, so all categories get the same
     * background.
     */
    private int[] categoryBackgrounds =
            { R.drawable.background_category_grid_1 };

    public ChannelsCategoryAdapter(Context context,
                                   RecyclerView recyclerView) {
        super();
        categories = new ArrayList<>();
        this.context = context;
        this.categories = categories;

        // The RecyclerView must already have a GridLayoutManager, or this cast throws.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                .getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls, where dy is positive, are checked for paging.
                if (dy > 0) {
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager
                            .findLastVisibleItemPosition();

                    if (!loadingMore
                            && itemCount <= (lastVisiblePosition + loadMoreThreshold)) {
                        if (categoryListener != null)
                            categoryListener.onLoadMore();
                        // The latch is set even without a listener, so paging stays off until
                        // onLoadFinished runs.
                        loadingMore = true;
                    }
                }
            }
        });
    }
    public void setOnCategoryListener(OnCategoryListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    public void onLoadFinished() {
        loadingMore = false;
    }

    public void setCategories(List<ChannelsCategoryData> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the view, yet adding or removing the header shifts every category position
     * by one.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean isHeader(int itemPosition) {
        if (headerView != null && itemPosition == 0)
            return true;
        else
            return false;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        Holder holder = null;

        switch (viewType) {

            case 0:
                // isHeader yields type 0 only when headerView is non-null, so this holder wraps a
                // real view.
                holder = new Holder(headerView, viewType);
                break;
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_category_grid, parent, false);
                holder = new Holder(view, viewType);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof Holder) {
            final Holder categoryHolder = (Holder) holder;

            switch (getItemViewType(position)) {
                case 1:

                    final ChannelsCategoryData category = categories.get(getCategoryPosition(position));
                    // The font is loaded from assets on every bind.
                    Typeface fontType = Typeface.createFromAsset(context.getAssets(),
                            "fonts/Rubik-Bold.ttf");
                    categoryHolder.nameView.setTypeface(fontType);
                    categoryHolder.nameView.setText(category.getCategoryName());
                    categoryHolder.layoutBackground.setBackground(ActivityCompat.getDrawable(context,
                            categoryBackgrounds[getCategoryPosition(position) % categoryBackgrounds.length]));
                    // The image is loaded once now and again after the first layout pass, once the
                    // scale type matches the measured width.
                    categoryHolder.backgroundView.load(category.getImageURL());
                    categoryHolder.backgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Ensure you call it only once :
                            categoryHolder.backgroundView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Log.d("width and height", "width and height"+ categoryHolder.backgroundView.getHeight() + " and " + categoryHolder.backgroundView.getWidth());
                            // Pixel width divided by density gives dp; 600 px at density 3 is 200
                            // dp, which is not above 200, so CENTER_CROP is used.
                            int dpWidth = (int) (categoryHolder.backgroundView.getWidth() / Resources.getSystem().getDisplayMetrics().density);
                            Log.d("width and height", "width in dp "+ dpWidth);
                            if (dpWidth > 200) {
                                categoryHolder.backgroundView.changeScaleType(ExtendedImageView.MyScaleType.FIT_XY);
                            }else{
                                categoryHolder.backgroundView.changeScaleType(ExtendedImageView.MyScaleType.CENTER_CROP);
                            }
                            categoryHolder.backgroundView.load(category.getImageURL());
                        }
                    });
                    categoryHolder.imageView.load(category.getIconURL());


                    break;

            }

        }
    }

    /**
     * With a header, item position 3 maps to category index 2; position 0 would map to -1, so call
     * this only for category rows.
     */
    public int getCategoryPosition(int itemPosition) {
        if (headerView != null)
            return itemPosition - 1;
        return itemPosition;
    }

    @Override
    public int getItemCount() {
        int headers = 0;

        if (headerView != null)
            headers++;

        return headers + categories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Set headers type
        if (isHeader(position))
            return 0;

        // Set categories type
        return 1;
    }

    public class Holder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnTouchListener {
        private ExtendedImageView imageView, backgroundView;
        private TextView nameView;
        private View layoutBackground;

        /**
         * Header holders keep all child fields null, and category holders look them up in the item
         * layout.
         */
        public Holder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case 0:
                    break;
                case 1:
                    imageView = (ExtendedImageView) itemView
                            .findViewById(R.id.category_image);
                    nameView = (TextView) itemView
                            .findViewById(R.id.category_name);
                    backgroundView = (ExtendedImageView) itemView
                            .findViewById(R.id.category_background);
                    layoutBackground = itemView.findViewById(R.id.view_layout_background);
                    break;

            }

            itemView.setOnClickListener(this);
            itemView.setOnTouchListener(this);
        }

        @Override
        public void onClick(View v) {
            // Without a listener, clicks are ignored; otherwise the holder's type selects the
            // header callback or the category callback.
            if (categoryListener != null)
                switch (getItemViewType()) {
                    case 0:
                        categoryListener.onHeaderClick();
                        break;
                    case 1:
                        // Passes the category index, its data, and the same background resource
                        // that onBindViewHolder chose for it.
                        categoryListener.onCategoryClick(
                                getCategoryPosition(getLayoutPosition()),
                                categories.get(getCategoryPosition(getLayoutPosition())),
                                categoryBackgrounds[getCategoryPosition(getLayoutPosition()) % categoryBackgrounds.length]);
                        break;
                }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            Log.d("ontouch ", "ontouch view " + event.getAction());
            // Dims the background to half opacity while pressed or moving and sets 0.7 for any
            // other action; headers have no background view and skip this.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (backgroundView != null) {
                        backgroundView.setAlpha(0.5f);
                    }
                    break;

                default:
                    if (backgroundView != null) {
                        backgroundView.setAlpha(0.7f);
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
    }
    /**
     * Callbacks for header clicks, category clicks and load-more requests; each onLoadMore must be
     * followed by onLoadFinished before another request can fire.
     */
    public interface OnCategoryListener {
        void onCategoryClick(int position, ChannelsCategoryData category, int categoryBackground);
        void onHeaderClick();
        void onLoadMore();
    }

}
