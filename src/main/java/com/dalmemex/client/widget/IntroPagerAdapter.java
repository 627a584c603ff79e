/*
 * Supplies the three slides of an introduction ViewPager, inflating introduction_viewpager_item
 * for each page. Page 0 shows only a large image. Pages 1 and 2 hide that image and show a small
 * icon, a title, a description in a page-specific colour and a footer, all looked up by position
 * in parallel arrays. Each page view serves as its own key object, and destroyItem clears the
 * small icon and the animation container before removing the view from the pager.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.MyPhoneUtils;

public class IntroPagerAdapter extends PagerAdapter {

    /**
     * The five arrays are indexed by page position, and index 0 holds 0 because page 0 never reads
     * them. Their shared length of 3 is the page count.
     */
    private final int[] icons = new int[]{0, R.drawable.ic_intro_free, R.drawable.ic_intro_calls};
    private final int[] titles = new int[]{0, R.string.intro_slide1_title, R.string.intro_slide2_title};
    private final int[] descriptions = new int[]{0, R.string.intro_slide1_desc, R.string.intro_slide2_desc};
    private final int[] footers = new int[]{0, R.string.intro_slide1_footer, R.string.intro_slide2_footer};
    private final int[] colors = new int[]{0, R.color.brown_deep, R.color.teal};
    private int pageHeightPx;
    private LayoutInflater inflater;
    private Context context;
    private boolean lowRamDevice;
    private Resources resources;

    public IntroPagerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.lowRamDevice = MyPhoneUtils.isLowRamDevice(context);
        this.resources = context.getResources();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts 240 dp to pixels; for example, density 2.0 gives 480 and density 1.5 gives 360.
        pageHeightPx = (int) (240 * dm.density);
    }

    @Override
    public int getCount() {
        // icons alone sets the page count, so all five arrays must keep the same length or a
        // higher position would read past the end of a shorter one.
        return icons.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = ((ViewPager) container);

        // Inflated without a parent; the view is added to the pager below.
        View view = inflater.inflate(R.layout.introduction_viewpager_item, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.ivBigIcon);
        ImageView ivSmallIcon = (ImageView) view.findViewById(R.id.ivSmallIcon);
        TextView tvSlideTitle = (TextView) view.findViewById(R.id.tvSlideTitle);
        TextView tvSlideDescription = (TextView) view.findViewById(R.id.tvSlideDescription);
        TextView tvSlideFooter = (TextView) view.findViewById(R.id.tvSlideFooter);


        // position 0 shows only the big image, without texts
        if (position == 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.group_4);

            tvSlideTitle.setText("");
            tvSlideDescription.setText("");
            tvSlideFooter.setText("");

            tvSlideTitle.setVisibility(View.GONE);
            tvSlideDescription.setVisibility(View.GONE);
            tvSlideFooter.setVisibility(View.GONE);

            ImageUtil.resetImageView(ivSmallIcon);
            ivSmallIcon.setVisibility(View.GONE);
        } else {
            ImageUtil.resetImageView(imageView);
            imageView.setVisibility(View.GONE);

            tvSlideTitle.setText(titles[position]);
            tvSlideDescription.setText(descriptions[position]);
            tvSlideFooter.setText(footers[position]);

            tvSlideTitle.setVisibility(View.VISIBLE);
            tvSlideDescription.setVisibility(View.VISIBLE);
            tvSlideFooter.setVisibility(View.VISIBLE);

            // The description colour comes from colors by position: page 1 uses brown_deep and
            // page 2 uses teal, resolved through the application's resources.
            tvSlideDescription.setTextColor(MainApplication.getInstance().getResources().getColor(colors[position]));
            ivSmallIcon.setImageResource(icons[position]);
            ivSmallIcon.setVisibility(View.VISIBLE);
        }

        // The page is attached to the pager here, and the same view object is returned as the key
        // that destroyItem later receives.
        pager.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;

        ImageUtil.resetImageView((ImageView) view.findViewById(R.id.ivSmallIcon));

        FrameLayout flAnimationContainer = (FrameLayout) view.findViewById(R.id.flAnimationContainer);
        // Any views placed in the animation container are removed before the page is detached.
        flAnimationContainer.removeAllViews();

        ((ViewPager) container).removeView((View) object);
    }

}
