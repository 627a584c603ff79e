package com.dalmemex.client.app.base.fragment.tab;

import com.dalmemex.client.app.base.fragment.RequestPermissionFragment;

public abstract class BaseTabFragment extends RequestPermissionFragment implements TabFragmentInterface {

    private boolean userVisible;

    @Override
    public void onResume() {
        super.onResume();

        // userVisible holds the last hint. The refresh flag is therefore true only for a visible
        // tab.
        onRefreshUI(userVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Passes true only if the fragment is already resumed. Otherwise onResume delivers the
            // refresh later.
            onRefreshUI(isResumed());
        }

        userVisible = isVisibleToUser;
    }
}
