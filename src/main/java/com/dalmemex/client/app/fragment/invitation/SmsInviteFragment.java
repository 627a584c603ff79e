/*
 * Shows a contact list in which the user picks several people for an SMS invitation. onViewCreated
 * binds the layout's views and installs an initially empty MultipleInviteContactAdapter as the
 * list adapter. Tapping a row toggles that contact in the adapter's selection, then re-syncs the
 * select-all checkbox and the send button. onCreateOptionsMenu adds a search action whose query
 * text goes to SearchQueryListener2. onPause clears and collapses that search, and onStop unticks
 * the select-all box.
 */
package com.dalmemex.client.app.fragment.invitation;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.base.fragment.BaseListFragment;
import com.dalmemex.client.app.contact.InviteContactActivityNew;
import com.dalmemex.client.widget.MultipleInviteContactAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.util.ContactsUtils.ContactData;
import com.dalmemex.util.Log;

import java.util.ArrayList;

import unnamed.SearchQueryListener2;

public class SmsInviteFragment extends BaseListFragment{
    protected ListView mListView;
    protected ListView mListContact;
    protected FrameLayout mEnptyContactLayout;
    protected TextView mFreeSMSInvitationTitle;
    protected TextView mFreeSMSInvitationBody;
    protected TextView mEachPersonEarnMoney;
    public CheckBox mCheckBox;
    protected boolean mFirstLaunch = true;
    /**
     * The selected list of this adapter drives both the select-all checkbox and whether the send
     * button is enabled.
     */
    public MultipleInviteContactAdapter mAdapter;
    public Button mBtnSendInvitation;
    public SearchView mSearchView = null;
    protected MenuItem mMenuItem = null;
    protected RelativeLayout mPaidSmsInviteView = null;
    protected TextView mTvDescription;
    protected TextView mTvTotal;
    protected RelativeLayout mFreeSmsInviteView = null;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        // The views looked up in onViewCreated, including android.R.id.list for the list fragment,
        // must exist in this layout.
        return inflater.inflate(R.layout.invitatioin_list_body,null);
    }

    public void onViewCreated(View view , Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        mTvDescription = (TextView) view.findViewById(R.id.tv_description);
        mTvTotal = (TextView) view.findViewById(R.id.dalmemex_num_view);
        mFreeSmsInviteView = (RelativeLayout) view.findViewById(R.id.free_sms_invite_view);
        mFreeSMSInvitationTitle = (TextView)mFreeSmsInviteView.findViewById(R.id.free_sms_invite_title);
        mFreeSMSInvitationBody = (TextView)mFreeSmsInviteView.findViewById(R.id.free_sms_invite_body);
        mEachPersonEarnMoney = (TextView)mFreeSmsInviteView.findViewById(R.id.free_sms_each_person);
        mPaidSmsInviteView = (RelativeLayout)view.findViewById(R.id.paid_sms_invitation);
        mEnptyContactLayout = (FrameLayout)view.findViewById(R.id.empty_contacts);
        mBtnSendInvitation = (Button) view.findViewById(R.id.btn_send_invitation);
        mListContact = (ListView)view.findViewById(android.R.id.list);
        // Built with the application context and an empty list, so the list shows no rows until
        // contacts are put into the adapter.
        mAdapter = new MultipleInviteContactAdapter(this.getActivity().getApplicationContext(), new ArrayList<ContactData>());
        mListView = getListView();
        // Must run after the view exists, because the list fragment binds the adapter to the
        // android.R.id.list view inflated above.
        setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_all);
    }

    public void onPause(){
        super.onPause();
        // Passing false clears the text without submitting it as a query. Both fields are null
        // until onCreateOptionsMenu has run.
        if(mSearchView != null){
            mSearchView.setQuery("",false);
            mSearchView.clearFocus();
        }
        if(mMenuItem != null) {
            // Collapses the expanded search field so the screen reopens without it.
            mMenuItem.collapseActionView();
        }
    }
    public void onStop(){
        super.onStop();
        // Unticks select-all when the screen stops, which leaves the adapter's own selection as it
        // is.
        if(mCheckBox != null){
            mCheckBox.setChecked(false);
        }
    }
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
        inflater.inflate(R.menu.search_menu,menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mMenuItem = menu.findItem(R.id.menu_search);
        // The action view may be absent, so every search setup below is guarded by the null check.
        mSearchView = (SearchView) mMenuItem.getActionView();
        if(mSearchView != null){
            // Reads the searchable configuration registered for the host activity's component.
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            mSearchView.setOnQueryTextListener(new SearchQueryListener2(this));
            // Search text view id from the support library. NO_EXTRACT_UI stops the keyboard from
            // taking over the full screen in landscape. setImeOptions replaces any options already
            // set.
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            if(autoCompleteTextView != null){
                autoCompleteTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    public void onListItemClick(ListView list,View view ,int position,long id){
        if(mAdapter !=null){
            // Selection is a toggle: a contact already selected is removed, and any other contact
            // is added.
            ContactData contactData = mAdapter.getItem(position);
            com.dalmemex.util.Log.d(getClass().getName()," uuid = ",contactData.number);
            if(mAdapter.isSelected(contactData)){
                com.dalmemex.util.Log.d(getClass().getName()," removeSelectedValue = ",contactData.number);
                mAdapter.removeSelectedValue(contactData);
            }else {
                com.dalmemex.util.Log.d(getClass().getName()," addSelectedValue = ",contactData.number);
                mAdapter.addSelectedValue(contactData);
            }
            // Select-all is ticked only when every row is selected. With 5 rows, the 5th pick
            // ticks it, and deselecting one of them unticks it.
            mCheckBox.setChecked(mAdapter.getSelectedList().size() == mAdapter.getCount());
            mAdapter.notifyDataSetChanged();
            if(mAdapter != null){
                boolean bool = !mAdapter.getSelectedList().isEmpty();
                // The send button is enabled only while at least one contact is selected.
                ViewUtils.enableButton(this.mBtnSendInvitation,bool);
            }
        }
    }

    /**
     * Returns null when the host is another activity type or when the fragment is detached,
     * because getActivity() then gives null and instanceof fails. Callers must check for null.
     */
    protected InviteContactActivityNew getInviteContactActivity(){
        FragmentActivity activity = getActivity();
        if(activity instanceof InviteContactActivityNew){
            return (InviteContactActivityNew)activity;
        }else {
            return null;
        }
    }
}
