/*
 * Walks the user through a paged introduction, then records that it was shown and leaves for the
 * main screen. A ViewPager fed by IntroPagerAdapter holds the pages, and a row of ImageViews below
 * it marks the current page. Back, next and done buttons are shown or hidden to match the page.
 * The field currentStep is the one position shared by button clicks, swipes and saved instance
 * state. showCurrentStep applies it to the pager, buttons and indicators, and once it reaches 3 it
 * writes the "introduction_shown" preference and starts MainActivity; the skip and start buttons
 * write the same preference and leave at once.
 */
package com.dalmemex.client.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.view.Menu;
import android.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.widget.IntroPagerAdapter;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.NavigationUtils;

public class IntroActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{

    private LinearLayout indicatorLayout;

    private ViewPager viewPager;

    private IntroPagerAdapter pagerAdapter;

    /**
     * Index of the page being shown. It can briefly drop below 0 or pass the last page;
     * showCurrentStep raises a negative value to 0 and treats 3 or more as finished.
     */
    private int currentStep = 0;

    /**
     * Layout last given to setContentView. showCurrentStep sets the content view again only when
     * this differs from activity_intro.
     */
    private int layoutId = R.layout.activity_intro;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);



        getSupportActionBar().hide();

        this.pagerAdapter = new IntroPagerAdapter(this);
        this.viewPager = (ViewPager) findViewById(R.id.intro_pager);
        // Keeps one page on each side of the current one alive, so a neighbouring page is ready
        // when swiped to.
        this.viewPager.setOffscreenPageLimit(1);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Swipes report back through onPageSelected, which keeps currentStep in line with the
        // pager.
        this.viewPager.setOnPageChangeListener(this);
        this.viewPager.setCurrentItem(0);

        // Must run after the adapter is set, because it reads the adapter's page count to build
        // one indicator per page.
        createIndicators();


    }






    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        releaseViews();
    }

    /**
     * Releases the title image and the pager with its adapter.
     */
    private void releaseViews()
    {
        ImageUtil.resetImageView((ImageView) findViewById(R.id.intro_title));
        // The null check lets this run more than once. Clearing the fields drops the activity's
        // references to the pager and adapter.
        if (viewPager != null)
        {
            viewPager.removeAllViews();
            viewPager = null;
            pagerAdapter = null;
        }
    }

    /**
     * Builds one ImageView per adapter page in the indicators row, each with weight 1 so they
     * share the width equally. The first is marked active to match the pager starting at item 0.
     */
    private void createIndicators()
    {
        indicatorLayout = (LinearLayout) findViewById(R.id.indicators);

        LinearLayout.LayoutParams normalParams;
        int pagerCount = pagerAdapter.getCount();
        for (int i = 0; i < pagerCount; i++)
        {
            ImageView indicator = new ImageView(this);

            normalParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            final float scale = getResources().getDisplayMetrics().density;
            // The margin is 4 dp converted to pixels: at density 2.0 that is Math.round(8.0) = 8
            // px on every side.
            int pixelMargin = Math.round(4 * scale);
            normalParams.setMargins(pixelMargin, pixelMargin, pixelMargin,
                    pixelMargin);
            indicator.setLayoutParams(normalParams);
            if (i == 0)
            {
                indicator.setImageResource(R.drawable.intro_indicator_active);
            } else
            {
                indicator.setImageResource(R.drawable.intro_indicator);
            }

            indicatorLayout.addView(indicator);
        }
    }

    /**
     * Child i of the indicator row stands for page i. Only the child at current gets the active
     * image, and an index without a child is skipped.
     */
    private void updateIndicators(int current)
    {
        int pagerCount = pagerAdapter.getCount();
        for (int i = 0; i < pagerCount; i++)
        {
            ImageView img = (ImageView) indicatorLayout.getChildAt(i);
            if (img != null)
            {
                if (i == current)
                {
                    img.setImageResource(R.drawable.intro_indicator_active);
                } else
                {
                    img.setImageResource(R.drawable.intro_indicator);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and before onResume, so the step read here is the one onResume's
        // showCurrentStep applies. The pager moves there with a smooth scroll.
        currentStep = savedInstanceState.getInt("step");
        if (viewPager != null)
        {
            viewPager.setCurrentItem(currentStep, true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applies currentStep each time the screen returns, which also sets the buttons that
        // onCreate left at their layout defaults.
        showCurrentStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the step under "step", the key onRestoreInstanceState reads back.
        outState.putInt("step", currentStep);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the buttons wired to this method. Back and next only move currentStep by one and
     * leave the clamping or finishing to showCurrentStep.
     */
    public void onClick(View v)
    {

        int btnId = v.getId();
        switch (btnId)
        {
        case R.id.btn_back:
            // Going back from step 0 gives -1, which showCurrentStep resets to 0.
            currentStep--;
            showCurrentStep();
            break;


        case R.id.btn_next:
        case R.id.btn_continue:
            // From step 2 this gives 3, which makes showCurrentStep save the flag and open
            // MainActivity.
            currentStep++;
            showCurrentStep();
            break;


        case R.id.btn_skip:
        {
            SharedPreferences mainPref = PreferenceManager.getDefaultSharedPreferences(this);
            Editor editor = mainPref.edit();
            editor.putBoolean("introduction_shown", true);
            // commit writes the flag synchronously, so it is stored before the next screen starts.
            editor.commit();

            NavigationUtils.finishAllAndStartTabFragmentActivity(this);
            break;
        }

        case R.id.btn_start:
        {
            SharedPreferences mainPref = PreferenceManager.getDefaultSharedPreferences(this);
            Editor editor = mainPref.edit();
            editor.putBoolean("introduction_shown", true);
            editor.commit();

            openMainActivity();
            break;
        }

        default:
            break;
        }
    }

    private void showCurrentStep()
    {
        // Steps 0 to 2 are shown in the pager; any step of 3 or more ends the intro.
        if (currentStep < 3)
        {
            if (R.layout.activity_intro != layoutId)
            {
                layoutId = R.layout.activity_intro;
                setContentView(layoutId);
            }


            if (currentStep < 0)
            {
                currentStep = 0;
            }

            // On step 0 only the back button is hidden. On step 2 next is hidden and done is
            // shown; on step 1 next is shown and done is hidden.
            if (currentStep == 0)
            {
                findViewById(R.id.btn_back).setVisibility(View.GONE);
            } else
            {
                findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
                if (currentStep==2)
                {
                    findViewById(R.id.btn_next).setVisibility(View.GONE);
                    findViewById(R.id.btn_done).setVisibility(View.VISIBLE);
                }else
                {
                    findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_done).setVisibility(View.GONE);
                }
            }
            // When this is called from onPageSelected, the pager is already on this page.
            this.viewPager.setCurrentItem(currentStep);
            updateIndicators(currentStep);
        } else
        {
            // Writes the same flag as the skip and start buttons before leaving, so the intro
            // counts as shown.
            SharedPreferences mainPref = PreferenceManager.getDefaultSharedPreferences(this);
            Editor editor = mainPref.edit();
            editor.putBoolean("introduction_shown", true);
            editor.commit();
            openMainActivity();

        }
    }

    private void openMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes the intro from the back stack, so pressing back in MainActivity does not
        // come here.
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int pageIndex)
    {
        // A swipe sets currentStep directly instead of moving it by one as onClick does.
        currentStep = pageIndex;
        showCurrentStep();
        int visibility = View.GONE;
        // The txt_page_5_skip view shows only on the last page: with 3 pages, page index 2 gives 2
        // + 1 == 3.
        if (currentStep + 1 == pagerAdapter.getCount())
        {
            visibility = View.VISIBLE;
        }
        findViewById(R.id.txt_page_5_skip).setVisibility(visibility);
    }
}
