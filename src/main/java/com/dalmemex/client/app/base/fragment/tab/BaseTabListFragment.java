/*
 * List-fragment version of BaseTabFragment: the same visibility and resume bookkeeping drives
 * onRefreshUI on top of the list permission flow.
 */
package com.dalmemex.client.app.base.fragment.tab;

import android.support.v4.app.FragmentActivity;

import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.fragment.RequestPermissionListFragment;

public abstract class BaseTabListFragment extends RequestPermissionListFragment implements TabFragmentInterface {

    private boolean userVisible;

    public final TabFragmentActivity getTabActivity() {
        FragmentActivity activity = getActivity();

        return activity instanceof TabFragmentActivity ? (TabFragmentActivity) activity : null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh is true here only when the last visibility hint was true.
        onRefreshUI(userVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            onRefreshUI(isResumed());
        }

        // The hint is stored after the refresh call, so a later onResume sees the newest hint.
        userVisible = isVisibleToUser;
    }
}
