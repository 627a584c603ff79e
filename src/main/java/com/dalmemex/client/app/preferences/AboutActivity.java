package com.dalmemex.client.app.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmemex.BuildConfig;
import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.util.Log;
import com.dalmemex.util.VersionUtils;

import java.util.Calendar;

/**
 * Shows the app version and copyright, and opens the terms of service.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.about_title);
        }

        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, VersionUtils.getVersionName(this)));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(BuildConfig.BUILD_YEAR);
        ((TextView) findViewById(R.id.about_copyright)).setText(getString(R.string.copyright_statement, calendar.get(Calendar.YEAR)));

        TextView termsView = (TextView) findViewById(R.id.about_terms);
        SpannableString terms = new SpannableString(getString(R.string.terms_and_conditions));
        terms.setSpan(new UnderlineSpan(), 0, terms.length(), 0);
        termsView.setText(terms);
        termsView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.about_terms) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.splashActivity_terms_link))));
            } catch (ActivityNotFoundException e) {
                Log.w("AboutActivity", "no browser for the terms link");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
