/*
 * Base for tab pages that adds permission handling and tells subclasses through onRefreshUI when
 * the page becomes usable. The value passed is true only when the page is both marked visible and
 * resumed.
 */
package com.dalmemex.client.app.base.fragment.tab;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.dalmemex.R;

import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.fragment.RequestPermissionFragment;

public abstract class BaseTabFragment extends RequestPermissionFragment implements TabFragmentInterface {

    private boolean userVisible;

    public final TabFragmentActivity getTabActivity() {
        FragmentActivity activity = getActivity();

        return activity instanceof TabFragmentActivity ? (TabFragmentActivity) activity : null;
    }

    /** The side drawer of the tab activity (R.id.left_drawer), which a tab fills with its menu. */
    public FrameLayout getLeftMenuContainer() {
        return (FrameLayout) getActivity().findViewById(R.id.left_drawer);
    }

    @Override
    public void onResume() {
        super.onResume();

        // userVisible holds the last visibility hint, so a page resumed while hidden gets
        // onRefreshUI(false).
        onRefreshUI(userVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // A page that becomes visible before it resumes gets onRefreshUI(false) here and
            // onRefreshUI(true) later from onResume. Hiding the page calls nothing.
            onRefreshUI(isResumed());
        }

        userVisible = isVisibleToUser;
    }
}
