/*
 * Shows a settings list built from a fixed array of entries and routes each tap by the entry's own
 * id rather than its position. Country code opens a picker for a result, notifications and privacy
 * open their screens, and delete-all opens a confirmation dialog that wipes chats and messages.
 * The picker's returned index becomes an ISO country name and calling code, saved in default
 * shared preferences under "default_country" and "default_ccc". getDefaultCcc reads that code
 * back, and the adapter is notified so the list redraws. The dialog field holds the last dialog
 * shown, so a new one is preceded by dismissing it.
 */
package com.dalmemex.client.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.account.phonenumber.CountryCodeActivity;
import com.dalmemex.client.app.base.fragment.RequestPermissionListFragment;
import com.dalmemex.client.app.preferences.NotificationsPrefActivity;
import com.dalmemex.client.app.preferences.PrivacyPrefActivity;
import com.dalmemex.client.widget.SettingsAdapter;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.SettingList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends RequestPermissionListFragment {

    /**
     * Tag for every log call in this class.
     */
    private String logTag = "SettingsFragment";
    /**
     * Request code for the country picker; onActivityResult matches on it to find that result.
     */
    private final int countryRequestCode = 100;
    /**
     * Dialog id passed to showDialog; displayDialog builds a dialog only for this value.
     */
    private final int deleteAllDialogId = 1000;
    /**
     * Last dialog shown by displayDialog, kept so the next call can dismiss it first.
     */
    private Dialog dialog;


    private SettingsAdapter adapter;
    /**
     * The ids 1, 2, 4 and 5 are the keys onListItemClick switches on, so a new or renumbered entry
     * needs a matching case there or its tap does nothing.
     */
    public final SettingList.ItemList[] setting_item = new SettingList.ItemList[]{
            new SettingList.ItemList(1, R.drawable.ic_action_web_site, R.string.pref_country_code_title),
            new SettingList.ItemList(2, R.drawable.ic_action_volume_on, R.string.pref_notifications_title),
            new SettingList.ItemList(4, R.drawable.ic_action_secure_light, R.string.settings_privacy),
            new SettingList.ItemList(5, R.drawable.ic_action_cancel_dark, R.string.pref_delete_all_title)
    };

    /**
     * Mutable copy of the fixed array, handed to the adapter as its data.
     */
    public List<SettingList.ItemList> mItemArray = new ArrayList<>(Arrays.asList(setting_item));


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads the title that newInstance put under "TITLE"; without arguments the title is left
        // unset.
        Bundle args = this.getArguments();
        if (args != null) {
            mTitle = args.getString("TITLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter field is first assigned here, so it stays null until the view exists, which
        // updateCountryCodePreference guards against.
        ListView lView = getListView();
        adapter = new SettingsAdapter(getActivity(), mItemArray);
        setListAdapter(adapter);
        lView.setAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(logTag, "onItemClick:" + Integer.toString(position) + "view: " + v + "id: " + id);
        Intent intent = null;
        // The entry is fetched through the adapter by position and dispatched on its id, so
        // reordering the array does not change what each row opens.
        SettingList.ItemList item = (SettingList.ItemList) adapter.getItem(position);

        switch (item.id) {
            case 1: {
                // Country code preference
                intent = new Intent(getActivity(), CountryCodeActivity.class);
                // Started for a result so the chosen country comes back to onActivityResult under
                // countryRequestCode.
                startActivityForResult(intent, countryRequestCode);
            }
            break;
            case 2: {
                // Audio and Notification
                intent = new Intent(getActivity(), NotificationsPrefActivity.class);
                startActivity(intent);
            }
            break;
            case 4: {
                // Security and Privacy
                intent = new Intent(getActivity(), PrivacyPrefActivity.class);
                startActivity(intent);
            }
            break;
            case 5: {
                //Delete all chat
                showDialog(deleteAllDialogId);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Public entry for dialogs with no extra values; synchronized like displayDialog.
     */
    public synchronized void showDialog(int id) {
        displayDialog(id, null);
    }

    private synchronized void displayDialog(int id, Bundle vals) {
        // A request made while the fragment is detached or not visible is dropped without showing
        // anything.
        if (isDetached() || !isVisible()) return;
        Log.e(logTag, "dialog id = ", id);
        // The previous dialog goes to tryDismissDialog before the field is overwritten, so the
        // older one is not left on screen.
        DialogHelper.tryDismissDialog(dialog);
        switch (id) {
            case deleteAllDialogId:
                AlertDialog.Builder alertBuilder = DialogHelper.getAlertBuilder(getActivity());
                alertBuilder.setTitle(R.string.SettingListActivity_list_item_delete_all)
                        .setMessage(R.string.delete_conversation_body)
                        .setPositiveButton(R.string.SettingListActivity_button_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null selection deletes every row; chats go first, then
                                // messages, then a toast confirms.
                                getActivity().getContentResolver().delete(ChatsContract.Chats.CONTENT_URI, null, null);
                                getActivity().getContentResolver().delete(ChatsContract.Messages.CONTENT_URI, null, null);
                                Toast.makeText(getActivity(), getString(R.string.toast_all_chats_deleted), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                dialog = alertBuilder.create();
                dialog.show();
                break;
        }

    }

    // Returns the saved default country calling code
    public static String getDefaultCcc(Context c) {
        // Returns null if no calling code has ever been saved.
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(c);

        return preferences.getString("default_ccc", null);
    }

    /**
     * Redraws the list; a no-op before onViewCreated has created the adapter.
     */
    public void updateCountryCodePreference() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case countryRequestCode:
                if (Activity.RESULT_OK == resultCode) {
                    // -1 is the fallback when the "result" extra is absent. A negative index skips
                    // the save, but the list is still refreshed.
                    int countryIndex = data.getIntExtra("result", -1);
                    if (countryIndex >= 0) {
                        // Both keys are written in one editor and applied together, so the country
                        // name and its calling code come from the same index.
                        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                                .putString("default_country", CountryUtils.getIsoNameByIndex(countryIndex))
                                .putString("default_ccc", CountryUtils.getCccByIndex(countryIndex))
                                .apply();
                    }
                    updateCountryCodePreference();
                }
                break;
        }
    }

    /**
     * Permission results need no handling on this screen.
     */
    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {

    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {

    }

    /**
     * Puts the title into the arguments under the key onCreate reads.
     */
    public static Fragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
