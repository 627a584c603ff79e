package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.client.R;
import com.dalmemex.client.forums.ForumsMainPage;

/** The general sub-types (hot, latest) as tabs; the list itself is the page's one RecyclerView, so pages are empty. */
public class ForumsPagerAdapter extends PagerAdapter {
    private final ForumsMainPage page;

    public ForumsPagerAdapter(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public int getCount() {
        return page.getResources().getStringArray(R.array.forum_general_types).length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return page.getResources().getStringArray(R.array.forum_general_types)[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = new View(container.getContext());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
