/*
 * Shows the users blocked by this account and lets the user block or unblock them through the
 * shared BlockingManager, with names taken from ProfileManager. Callbacks are registered in
 * onResume and removed in onPause. Each block, unblock or full-list result updates the in-memory
 * blockedUserIds list, and then refreshView rebuilds either the list or the empty hint. Adding a
 * block goes through a network check, the contact permission and SelectContactActivity, whose
 * result returns to onActivityResult; removing one goes through the unblock confirmation dialog.
 * Each server request shows dialog 1100, and each result or error dismisses it.
 */
package com.dalmemex.client.app.info;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.controller.BlockingManager;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.BlockingAdapter;
import com.dalmemex.edge.request.BlockingRequest;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.List;

public class BlockingListActivity extends RequestPermissionActivity implements BlockingManager.Callback, ProfileManager.Callback {
    private final String TAG = "BlockingListActivity";

    /**
     * Request code that onActivityResult matches against the contact picker started from
     * onRequestPermissionGranted.
     */
    private final int REQUEST_SELECT_CONTACT = 101;

    /**
     * Id of the managed unblock confirmation dialog; its args carry the keys "uuid" and "NAME",
     * which onDeleteBlockingClick sets.
     */
    private final int DIALOG_UNBLOCK = 1001;

    /**
     * Ids of blocked users, kept without duplicates. refreshView maps each one to a profile, and
     * the add flow passes the list to the picker as its exclude list and count.
     */
    private List<String> blockedUserIds;
    /**
     * Set when the full list arrives (MSG_GET_BLOCKING_LIST). Until then each resume queries again, so a
     * result missed while paused is requested again.
     */
    private boolean blockListLoaded;

    private ListView blockList;
    private TextView emptyText;
    private RelativeLayout emptyLayout;

    /**
     * Starts with an empty list; refreshView supplies the profiles once ids are known.
     */
    private BlockingAdapter adapter;

    private ProfileManager profileManager;
    private BlockingManager blockingManager;

    /**
     * Only builds the views and fetches the shared managers; loading the list is left to onResume,
     * which runs after this on every start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blocking);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        blockedUserIds = new ArrayList<>();
        blockListLoaded = false;
        emptyText = (TextView) findViewById(R.id.tv_empty);
        blockList = (ListView) findViewById(R.id.block_list);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty);

        adapter = new BlockingAdapter(this, new ArrayList<ProfileItem>());
        blockList.setAdapter(adapter);

        MainApplication app = (MainApplication) getApplication();
        profileManager = app.getProfileManager();
        blockingManager = app.getBlockingManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blocking, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the unblock dialog only on its first show, because Android caches managed dialogs.
     * For that reason the per-user data is set again in onPrepareDialog, and both buttons start
     * here with no action.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_UNBLOCK:
                String contactName = args.getString("NAME");

                dialog = DialogHelper.getAlertBuilder(this).setTitle(R.string.unblock)
                        .setMessage(getString(R.string.dialog_unblock, contactName))
                        .setPositiveButton(R.string.yes, null)
                        .setNegativeButton(R.string.no, null)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, so the message and the Yes action are rebound
     * to the user in the current args. Without it the cached dialog would keep the first name it
     * was built with and its Yes button would do nothing.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
            case DIALOG_UNBLOCK:
                final String uuid = args.getString("uuid");
                final String contactName = args.getString("NAME");

                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(getString(R.string.dialog_unblock, contactName));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // loading dialog
                                showDialog(1100);
                                blockingManager.unblockUser(uuid);
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks are live only between onResume and onPause, so results are delivered only while
     * this screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        profileManager.registerCallback(this);
        blockingManager.addCallback(this);

        if (!blockListLoaded) {
            queryBlockList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        profileManager.unregisterCallback(this);
        blockingManager.removeCallback(this);
    }

    /**
     * Returns the superclass result for every item, including the items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // Offline: shows dialog 1101, the same one used for NO_NETWORK_ERROR, instead of asking
                // for the contact permission.
                if (!Network.isConnected(this)) {
                    showDialog(1101);
                    break;
                }

                // contact permission request
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT, R.id.add);
                break;
            case R.id.homeAsUp:
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading dialog and asks the manager for the full list; the answer arrives as
     * MSG_GET_BLOCKING_LIST in onBlockResult, or as onBlockError.
     */
    protected void queryBlockList() {
        showDialog(1100);
        blockingManager.queryBlockList();
    }

    /**
     * Click handler for a row's delete control. The row view must carry the user id and name as
     * tags under blocking_user_id and blocking_user_name, which are passed on as the dialog args.
     */
    public void onDeleteBlockingClick(View view) {
        String uuid = (String) view.getTag(R.id.blocking_user_id);
        String contactName = (String) view.getTag(R.id.blocking_user_name);

        Bundle args = new Bundle();
        args.putString("uuid", uuid);
        args.putString("NAME", contactName);
        showDialog(DIALOG_UNBLOCK, args);
    }

    /**
     * Acts only on a RESULT_OK from the contact picker. Its "uuid" extra is sent as a block
     * request with the setting source, and the id joins blockedUserIds only when MSG_BLOCK_USER
     * comes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(", requestCode, ",", resultCode, ",", data, ")");

        switch (requestCode) {
            case REQUEST_SELECT_CONTACT:
                if (RESULT_OK == resultCode) {
                    String uuid = data.getStringExtra("uuid");

                    showDialog(1100);
                    blockingManager.blockUser(uuid, BlockingRequest.Source.setting);
                }
                break;
        }
    }

    /**
     * Once the contact permission is granted for the add item, opens the picker for a result and
     * brings an existing instance to the front. It passes the current blocked ids and their count
     * so the picker can leave them out.
     */
    @Override
    public void onRequestPermissionGranted(int requestCode, int resId) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                if (resId == R.id.add) {
                    Intent intent = new Intent(BlockingListActivity.this, SelectContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("action", SelectContactActivity.ACTION_BLOCKING);
                    intent.putExtra("OLD_MEMBERS", blockedUserIds.size());
                    // Copies the list so the extra is a snapshot, separate from later changes to
                    // blockedUserIds.
                    intent.putStringArrayListExtra("EXCLUDE", new ArrayList<>(blockedUserIds));
                    intent.putExtra("HAVE_USER_LIMIT", false);
                    startActivityForResult(intent, REQUEST_SELECT_CONTACT);
                }
                break;
        }
    }

    /**
     * Without the permission the picker is still opened in blocking mode, but with startActivity.
     * No result reaches onActivityResult this way, and no exclude list is passed.
     */
    @Override
    public void onRequestPermissionFailed(int requestCode, int resId) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                Log.d(TAG, "onRequestPermissionFailed() : PERMISSION_REQUEST_ACCESS_CONTACT");

                if (resId == R.id.add) {
                    Intent intent = new Intent(BlockingListActivity.this, SelectContactActivity.class);
                    intent.putExtra("action", SelectContactActivity.ACTION_BLOCKING);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Profiles may have changed, so the adapter redraws its rows. The call is posted with
     * runOnUiThread so the adapter is touched on the UI thread, whatever thread calls this.
     */
    @Override
    public void onContactListRefreshed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onContactListRefreshed()");

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBlockResult(int queryType, Bundle data) {
        // A block adds one jid, an unblock removes one, and the full list is merged. The contains
        // checks keep blockedUserIds free of duplicates.
        switch (queryType) {
            case BlockingManager.MSG_BLOCK_USER: {
                String jid = data.getString("jid");

                if (!blockedUserIds.contains(jid)) {
                    blockedUserIds.add(jid);
                }
            }
            break;
            case BlockingManager.MSG_UNBLOCK_USER: {
                String jid = data.getString("jid");

                if (blockedUserIds.contains(jid)) {
                    blockedUserIds.remove(jid);
                }
            }
            break;
            // Marks the list as loaded so later resumes skip the query. The received ids are
            // merged into the current list rather than replacing it.
            case BlockingManager.MSG_GET_BLOCKING_LIST: {
                blockListLoaded = true;
                String[] jids = data.getStringArray("jids");

                if (jids.length > 0) {
                    for (String jid : jids) {
                        if (!blockedUserIds.contains(jid)) {
                            blockedUserIds.add(jid);
                        }
                    }
                }
            }
            break;
        }

        //hide loading
        tryDismissDialog(1100);

        refreshView();
    }

    @Override
    public void onBlockError(int queryType, int errorCode) {
        // The loading dialog is always cleared first. Only SERVER_ERROR and NO_NETWORK_ERROR give
        // feedback; other codes are silent.
        tryDismissDialog(1100);

        switch (errorCode) {
            case BlockingManager.SERVER_ERROR:
                Toast.makeText(this, R.string.server_error_and_try_again, Toast.LENGTH_SHORT).show();
                break;
            case BlockingManager.NO_NETWORK_ERROR:
                showDialog(1101);
                break;
        }
    }

    /**
     * Builds the adapter data from blockedUserIds in list order, looking up one profile by jid per
     * id, or shows the empty hint when the list is empty.
     */
    private void refreshView() {
        if (blockedUserIds.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            blockList.setVisibility(View.VISIBLE);

            List<ProfileItem> blockingUserList = new ArrayList<>();
            for (String jid : blockedUserIds) {
                ProfileItem blockingUser = profileManager.getProfile(jid, ProfileItem.UserIdType.jid);
                blockingUserList.add(blockingUser);
            }

            adapter.setBlockData(blockingUserList);
            adapter.notifyDataSetChanged();
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            blockList.setVisibility(View.GONE);

            // The hint reads block_desc_one, then the overflow icon, then block_desc_two, with
            // spaces between them.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getResources().getString(R.string.block_desc_one))
                    .append(" ");

            // The span covers only the last character, the space just appended, so the icon takes
            // its place. For example, a first string of 5 characters gives length 6 and a span
            // from 5 to 6.
            int iconIndex = ssb.length();
            ssb.setSpan(new ImageSpan(this, R.drawable.ic_action_overflow_grey),
                    iconIndex - 1, iconIndex, 0);
            ssb.append(" ").append(getResources().getString(R.string.block_desc_two));
            emptyText.setText(ssb);
        }
    }
}
