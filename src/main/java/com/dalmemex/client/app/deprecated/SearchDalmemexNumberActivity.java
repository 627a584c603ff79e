/*
 * Looks up a user by a ten-digit number and shows the matching profile, with a button to open a
 * chat from one of the user's enabled accounts. The lookup is started in onCreate through a static
 * AsyncRequest.Payload; its result comes back as a handler message with what = lookupMessageWhat,
 * which onLookupCompleted turns into the profile views or an error dialog. The payload's handler
 * is attached only between onResume and onPause, so a result that arrives while paused waits in
 * payload.bundle until onResume re-posts the message. Dialogs are built once per id in
 * onCreateDialog and refreshed on each show in onPrepareDialog.
 */
package com.dalmemex.client.app.deprecated;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryProfileRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.DismissOnClickListener;
import unnamed.FinishOnCancelListener;
import unnamed.FinishOnClickListener;
import unnamed.OpenAccountSetupListener;
import unnamed.SelectAccountListener;

public class SearchDalmemexNumberActivity extends BaseActivity implements MyHandler.Callback {
    /**
     * Static, so the pending result outlives the Activity instance; each onCreate replaces it with
     * a fresh payload, discarding any earlier request's result.
     */
    private static AsyncRequest.Payload payload = null;

    private String dalmemexNumber;

    private ImageView thumbnailView;
    private TextView nameView;
    private TextView countryView;
    private TextView statusView;

    private ProfileManager profileManager;

    /**
     * Message.what code for the lookup result; it is matched only in handleMessage and is separate
     * from the dialog ids below, even though it shares the value 1003 with DIALOG_ACCOUNT_CHOOSER.
     */
    private final int lookupMessageWhat = 1003;
    private final int DIALOG_PROGRESS = 1000;
    private final int DIALOG_NOT_FOUND = 1001;
    private final int DIALOG_LOOKUP_FAILED = 1002;
    private final int DIALOG_ACCOUNT_CHOOSER = 1003;
    private final int DIALOG_NO_ACCOUNT = 1004;

    /**
     * Filled in onCreate; its size picks the branch taken by the start-chat button.
     */
    private List<String> enabledNumbers = new ArrayList<String>();

    private MyHandler handler = new MyHandler(this);

    /**
     * Static accessor that gives code outside this class the private number.
     */
    public static String getDalmemexNumber(SearchDalmemexNumberActivity activity) {
        return activity.dalmemexNumber;
    }

    public static void openChat(SearchDalmemexNumberActivity activity, String accountUuid, String subjectUuid) {
        activity.openChat(accountUuid, subjectUuid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            dalmemexNumber = intent.getStringExtra("dalmemex_number");
        }

        setContentView(R.layout.lookup_dalmemex_number);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        nameView = (TextView) findViewById(R.id.name);
        countryView = (TextView) findViewById(R.id.country);
        statusView = (TextView) findViewById(R.id.status);

        payload = new AsyncRequest.Payload();
        profileManager = ((MainApplication) getApplication()).getProfileManager();

        enabledNumbers = AccountsUtils.getEnabledVisibleDalmemexNum(this);

        showDialog(DIALOG_PROGRESS);

        // Only a number of exactly 10 characters is queried; for example "12345" or a missing
        // extra skips the request and goes straight to the not-found dialog. The query key is the
        // number with a leading "*".
        if (TextUtils.isEmpty(dalmemexNumber) || 10 != dalmemexNumber.length()) {
            tryDismissDialog(DIALOG_PROGRESS);
            showDialog(DIALOG_NOT_FOUND);
        } else {
            QueryProfileRequest.start(payload, lookupMessageWhat, "*" + dalmemexNumber);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        payload.handler = handler;
        // A result that came while no handler was attached is handled now.
        if (null != payload.bundle) {
            handler.sendEmptyMessage(lookupMessageWhat);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        payload.handler = null;
    }

    public void onClick(View view) {
        Log.d("SearchDalmemexNumberActivity", "onClick(", view.getId(), ")");

        switch (view.getId()) {
            case R.id.start_chat_button:
                // Start chat
                if (0 >= enabledNumbers.size()) {
                    showDialog(DIALOG_NO_ACCOUNT);
                } else if (1 == enabledNumbers.size()) {
                    if (!TextUtils.isEmpty(dalmemexNumber)) {
                        openChat(enabledNumbers.get(0), "*" + dalmemexNumber);
                    }
                } else if (1 <= enabledNumbers.size()) {
                    Bundle b = new Bundle();
                    // The list travels under "uuid" in the dialog args, where onPrepareDialog
                    // reads it into the chooser adapter.
                    b.putStringArrayList("uuid", (ArrayList) enabledNumbers);
                    showDialog(DIALOG_ACCOUNT_CHOOSER, b);
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Log.d("SearchDalmemexNumberActivity", "onCreateDialog(", id, ")");

        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                // Not cancelable, so the user cannot dismiss the spinner while the lookup runs.
                progressDialog.setCancelable(false);
                break;
            case DIALOG_NOT_FOUND:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.title_search_result).setMessage(
                        R.string.no_user_found).setPositiveButton(R.string.ok,
                        new FinishOnClickListener(this)).setCancelable(false).create();
                break;
            case DIALOG_LOOKUP_FAILED:
                dialog = new AlertDialog.Builder(this).setIcon(
                        R.drawable.product_store_alertdialog_product_icon).setTitle(
                        getString(R.string.title_search_error)).setMessage(getString(
                        R.string.dialog_no_network)).setNeutralButton(R.string.ok,
                        new DismissOnClickListener(this)).create();
                // Cancelling the failure dialog, for example with Back, goes to
                // FinishOnCancelListener instead of the OK button's listener.
                dialog.setOnCancelListener(new FinishOnCancelListener(this));
                break;
            case DIALOG_ACCOUNT_CHOOSER: {
                PopupAccountAdapter adapter = new PopupAccountAdapter(this);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.pick_a_phone_number)
                        .setAdapter(adapter, new SelectAccountListener(this, adapter))
                        .setNegativeButton(R.string.no, null)
                        .create();
                break;
            }
            case DIALOG_NO_ACCOUNT:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title)
                        .setMessage(R.string.no_account_tips).setPositiveButton(R.string.ok,
                                new OpenAccountSetupListener(this)).setCancelable(false).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Log.d("SearchDalmemexNumberActivity", "onPrepareDialog(", id, ")");

        super.onPrepareDialog(id, dialog, args);

        switch (id) {
            case DIALOG_PROGRESS:
                // The progress text can be overridden with a "message" arg;
                // showDialog(DIALOG_PROGRESS) here passes no args, so the loading string is shown.
                CharSequence message = null;
                if (null != args) {
                    message = args.getCharSequence("message");
                }

                ((ProgressDialog) dialog).setMessage(TextUtils.isEmpty(message)
                        ? getText(R.string.loading)
                        : message);
                break;
            case DIALOG_ACCOUNT_CHOOSER:
                AlertDialog chooserDialog = (AlertDialog) dialog;
                ListView listView = chooserDialog.getListView();
                PopupAccountAdapter adapter = (PopupAccountAdapter) listView.getAdapter();
                // The chooser dialog is built once and reused, so the adapter's bundle and items
                // are replaced on every show with the current args.
                adapter.bundle = args;
                adapter.setItems(args.getStringArrayList("uuid"));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
            case R.id.menu_item_back:
            case R.id.menu_item_back_old:
                onBackPressed();
                break;
            default:
                break;
        }
        // Always returns false, even after handling a back item.
        return false;
    }

    private void openChat(String accountUuid, String subjectUuid) {
        Intent intent = new Intent(this, ChatActivity.class);
        // The chat is opened with type 0, the account as the sender side and the "*"-prefixed
        // number as the subject.
        intent.putExtra("type", 0);
        intent.putExtra("account_uuid", accountUuid);
        intent.putExtra("subject_uuid", subjectUuid);

        startActivity(intent);
        // Finishing here means Back from the chat does not return to this search screen.
        finish();
    }

    private void onLookupCompleted() {
        Log.d("SearchDalmemexNumberActivity", "onJidLookUpCompleted");

        // A missing bundle or any status other than 200 counts as a failed lookup.
        if (null == payload.bundle || 200 != payload.resultCode) {
            tryDismissDialog(DIALOG_PROGRESS);
            showDialog(DIALOG_LOOKUP_FAILED);
        } else {
            Log.d("SearchDalmemexNumberActivity", " result code = " + payload.resultCode + " bundle = " + payload.bundle);
            String uuid = payload.bundle.getString("uuid");
            ArrayList<QueryProfileRequest.Item> items = payload.bundle.getParcelableArrayList("items");

            // A null item list only dismisses the progress dialog; an empty list also shows the
            // not-found dialog.
            if (null != items) {
                if (items.isEmpty()) {
                    showDialog(DIALOG_NOT_FOUND);
                } else {
                    for (QueryProfileRequest.Item item : items) {
                        // Fills the views only for an item whose uuid matches the response uuid,
                        // and only when that uuid is "*" plus the searched number, compared
                        // without case. If no item matches, the progress dialog is dismissed and
                        // the views stay as they were.
                        if (uuid.equalsIgnoreCase(item.uuid) && ("*" + dalmemexNumber).equalsIgnoreCase(uuid)) {
                            ProfileItem profile = profileManager.getProfile(uuid);
                            // Marked temporary because the profile comes from a search rather than
                            // from a saved contact.
                            profile.setTemporary(true);
                            // Each text field is passed through Helper.decodeURL twice before it
                            // is stored or shown.
                            profile.setProfileName(Helper.decodeURL(Helper.decodeURL(item.profileName)));
                            profile.setThumbnailUrl(Helper.decodeURL(Helper.decodeURL(item.profileIconTnUrl)));
                            profile.setProfileCountry(Helper.decodeURL(Helper.decodeURL(item.country)));
                            profileManager.setThumbnailAndDownload(thumbnailView, profile);
                            ViewUtils.setEmojiText(nameView, profile.getProfileName(), false);
                            ViewUtils.setEmojiText(statusView, Helper.decodeURL(Helper.decodeURL(item.profileStatus)), false);
                            countryView.setText(CountryUtils.getCountryNameByIsoName(this, profile.getProfileCountry()));
                        }
                    }
                }
            }

            tryDismissDialog(DIALOG_PROGRESS);
        }

        // Cleared so that the onResume re-post does not handle the same result twice.
        payload.bundle = null;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case lookupMessageWhat:
                onLookupCompleted();
                break;
        }
    }
}
