/*
 * Base fragment whose two setTitle overloads write to the hosting activity's support action bar,
 * and do nothing when the fragment is detached or its host is not a BaseActivity.
 */
package com.dalmemex.client.app.base.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dalmemex.client.app.base.BaseActivity;

public class BaseFragment extends Fragment {

    protected static final String TITLE = "TITLE";

    protected String mTitle;

    protected void setTitle(String title) {
        BaseActivity activity = getActionBarActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    public void setTitle(int resource) {
        BaseActivity activity = getActionBarActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(resource);
        }
    }

    public BaseActivity getActionBarActivity() {
        FragmentActivity activity = getActivity();

        // getActivity() is null when the fragment is detached, and instanceof is false for null,
        // so that case also yields null.
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }
}
