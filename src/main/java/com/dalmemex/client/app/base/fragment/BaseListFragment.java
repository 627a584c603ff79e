/*
 * List-fragment counterpart of BaseFragment: both title setters go through getActionBarActivity,
 * which returns null unless the host is a BaseActivity.
 */
package com.dalmemex.client.app.base.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import com.dalmemex.client.app.base.BaseActivity;

public class BaseListFragment extends ListFragment {

    protected static final String TITLE = "TITLE";

    public String mTitle;

    /**
     * When getActionBarActivity returns null, the title is dropped rather than stored, so calling
     * this before attachment has no effect.
     */
    protected void setTitle(String title) {
        BaseActivity activity = getActionBarActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    protected void setTitle(int resource) {
        BaseActivity activity = getActionBarActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(resource);
        }
    }

    protected BaseActivity getActionBarActivity() {
        FragmentActivity activity = getActivity();

        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }
}
