package com.dalmemex.client.app.dalmemex_point;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;

/**
 * Tells the user that the redeem went through: the "uuid" extra is the redeem's reference, shown
 * for support; the OK button closes the screen.
 */
public class RedeemPointsSuccessActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_points_success);
        ((TextView) findViewById(R.id.redeem_success_reference)).setText(
                getString(R.string.redeem_points_success_reference, getIntent().getStringExtra("uuid")));
        findViewById(R.id.redeem_success_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
