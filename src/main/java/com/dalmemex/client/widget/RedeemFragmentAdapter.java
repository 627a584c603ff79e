/*
 * Backs a fragment pager with one recharge page per SIM card profile held in an in-memory list.
 * The pager builds pages through getCount and getItem and labels them through getPageTitle.
 * Because getItemPosition always returns POSITION_NONE, every notifyDataSetChanged makes the pager
 * drop and rebuild all pages. Callers therefore change the list through seItems, addNewItem,
 * removeItem or the update methods, then notify. destroyItem also removes the fragment of any page
 * whose position is past the new count.
 */
package com.dalmemex.client.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.fragment.Redeem.RechargeSimCardFragment;
import com.dalmemex.client.model.wallet.SimCardProfile;

import java.util.LinkedList;
import java.util.List;

public class RedeemFragmentAdapter extends FragmentStatePagerAdapter {
    /**
     * seItems swaps in the caller's list by reference, so later add and remove calls change that
     * same list.
     */
    private List<SimCardProfile> profiles = new LinkedList<>();

    public RedeemFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        SimCardProfile simCardProfile = profiles.get(position);
        new RechargeSimCardFragment();
        return RechargeSimCardFragment.newInstance(simCardProfile, position);
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // Remove fragments of pages that are no longer part of the adapter
        if (position >= getCount()) {
            // Only pages beyond the shrunken list qualify: with three profiles, removing one drops
            // the count to 2, so the page at position 2 has its fragment removed.
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String simCardName = profiles.get(position).getSimCardName();
        // Unnamed cards get a numbered default title counted from one, so position 0 is formatted
        // with 1.
        return TextUtils.isEmpty(simCardName) ? MainApplication.getInstance().getString(R.string.wallet_sim_card_default_name,
                (position + 1)) : simCardName;
    }

    @Override
    public int getItemPosition(Object object) {
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    public void seItems(List<SimCardProfile> simCards) {
        profiles = simCards;
    }

    public void addNewItem(SimCardProfile simCardProfile) {
        profiles.add(simCardProfile);
    }

    public void removeItem(int position) {
        // Removes by index, not by object, so the caller passes the page position.
        profiles.remove(position);
    }

    public void updateSimCardName(int position, String simCardName) {
        // Guards only against a null list; a position outside the list still throws
        // IndexOutOfBoundsException.
        if(profiles != null) {
            profiles.get(position).setSimCardName(simCardName);
        }
    }

    public void updateOperator(int position, String operator) {
        if(profiles != null) {
            profiles.get(position).setOperator(operator);
        }
    }

    public void updatePaymentPlan(int position, String paymentPlan) {
        if(profiles != null) {
            profiles.get(position).setPaymentPlan(paymentPlan);
        }
    }
}
