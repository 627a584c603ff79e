package com.dalmemex.client.app.chaatzconnect;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.app.fragment.OnHomeBtnClickListener;

/** The connect grid as a preview before sign-in (started from ExploreActivity, no extras); its fragment handles the home button. */
public class PreviewDalmemexConnectFragmentActivity extends BaseActivity {
    private OnHomeBtnClickListener onHomeClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    DalmemexConnectFragment.newInstanceForPrview(DalmemexConnectFragment.ACTION_PREVIEW)).commit();
        }
    }

    public void setOnHomeClick(OnHomeBtnClickListener onHomeClick) {
        this.onHomeClick = onHomeClick;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && onHomeClick != null) {
            onHomeClick.onHomeButtonClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
