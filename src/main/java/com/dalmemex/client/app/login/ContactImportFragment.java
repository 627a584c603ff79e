/*
 * Registration page that uploads the device contacts and then finishes registration. The import
 * button requests the contacts permission, and either outcome calls importContacts, which hands
 * the handler and importContactsWhat to ProfileManager so the upload result comes back as a
 * Message. On success it may track a pending hot-link user. One second later it asks for
 * recommendations and the may-know list, and the ProfileManager callback onContactListRefreshed
 * then schedules finishWhat, which finishes registration through the host. onResume registers that
 * callback and starts a background sync thread, and onPause unregisters it.
 */
package com.dalmemex.client.app.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.edge.request.batch.BatchResponse;
import com.dalmemex.service.maintain.MaintainServices;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class ContactImportFragment extends BaseRegFragment implements View.OnClickListener
        , MyHandler.Callback, ProfileManager.Callback {
    /**
     * finishWhat ends registration through the host; importContactsWhat is the code ProfileManager
     * replies with when the upload finishes.
     */
    private final int finishWhat = 100;
    private final int importContactsWhat = 111;
    private MyHandler handler = new MyHandler(this);
    private ProfileManager profileManager;
    /**
     * Set only inside the delayed refresh after a successful import and never reset, so refresh
     * callbacks before that point do not finish the page.
     */
    private boolean refreshPending = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reg_contact_import, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_import_contact).setOnClickListener(this);
        view.findViewById(R.id.tv_stay_alone).setOnClickListener(this);

        profileManager = MainApplication.getInstance().getProfileManager();
    }

    @Override
    protected void handlePageSelected(@NonNull Bundle bundle) {
        // no need to handle
    }

    @Override
    protected void handleBackPressed() {
        // no need to handle
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so refresh callbacks reach this page only while
        // it is resumed.
        profileManager.registerCallback(this);
        // Each resume starts a new sync thread, so returning to this page repeats the sync.
        startBackgroundSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        profileManager.unregisterCallback(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_import_contact:
                // The request code comes back through onRequestPermissionGranted or
                // onRequestPermissionFailed. Both of them import, so a denied permission still
                // imports.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT, R.id.btn_import_contact);
                break;
            case R.id.tv_stay_alone:
                // Skipping the import finishes through the same message that ends the page after
                // an import.
                handler.sendEmptyMessage(finishWhat);
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages can arrive after the page is left, such as a delayed finishWhat or a late
        // upload result. They are dropped then, so the host is not called and no dialog is shown.
        if (isDetached() || !isVisible()) {
            return;
        }
        switch (msg.what) {
            case finishWhat:
                finishRegistration();
                break;
            case importContactsWhat:
                // The reply bundle carries is_scs for success, body for the response text and ioe
                // for a network failure.
                Bundle data = msg.getData();
                // we successfully uploaded the contacts
                if (data.getBoolean("is_scs")) {
                    // Hot-link tracking happens only when ProfileManager holds a non-empty pending
                    // user id, and clearing it afterwards makes it happen at most once.
                    final String pendingUserID = profileManager.getPendingUserID();
                    if (!TextUtils.isEmpty(pendingUserID)) {
                        String body = data.getString("body");
                        boolean tracked = false;
                        try {
                            // Only the last entry of the batch response decides. For example,
                            // codes [200, 201, 404] end in 404, which is outside 200..399, so
                            // nothing is tracked here.
                            final List<BatchResponse> responses = ResponseParser.parseBatchResponse(body);
                            if (!CollectionUtils.isEmpty(responses)) {
                                final BatchResponse lastResponse = responses.get(responses.size() - 1);
                                if (lastResponse.getCode() >= 200 && lastResponse.getCode() < 400) {
                                    StaticTracker.trackHotLinkEvent(getContext(), pendingUserID, true);
                                    profileManager.clearPendingUserID();
                                    tracked = true;
                                }
                            }
                        } catch (JsonSyntaxException | IllegalStateException e) {
                            // A malformed body is logged and counts as not tracked.
                            e.printStackTrace();
                        }
                        // Without a tracked response, the event is still tracked when
                        // READ_CONTACTS is denied. With the permission granted and a failing last
                        // code, the pending id stays pending.
                        if (!tracked && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                            StaticTracker.trackHotLinkEvent(getContext(), pendingUserID, true);
                            profileManager.clearPendingUserID();
                        }
                    }
                    // After one second, refreshPending is set and both refreshes are requested.
                    // The page finishes only when onContactListRefreshed follows.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (profileManager != null) {
                                refreshPending = true;
                                profileManager.getRecommendationManger().getRecommendedData();
                                profileManager.getMayKnowList(null);
                            }
                        }
                    }, 1000L);
                    break;
                }

                // A failed upload shows the no-network dialog when ioe is set, otherwise the
                // server-error dialog.
                if (data.getBoolean("ioe")) {
                    showNoNetworkDialog();
                } else {
                    showServerErrorDialog();
                }
                break;
        }
    }

    @Override
    public void onContactListRefreshed() {
        if (refreshPending) {
            Log.w(TAG, "onContactListRefreshed()");
            // Removing any queued finish first makes repeated refresh callbacks restart the delay.
            // Callbacks at 0 ms and 500 ms give a single finish at 1500 ms.
            handler.removeMessages(finishWhat);
            handler.sendEmptyMessageDelayed(finishWhat, 1000L);
        }
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int idRes) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                // only the button triggers this action
                if (idRes == R.id.btn_import_contact) {
                    importContacts();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int idRes) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                // only the button triggers this action
                if (idRes == R.id.btn_import_contact) {
                    importContacts();
                }
                break;
        }
    }

    /**
     * The upload starts, then both buttons are hidden and the progress area shown, so a second
     * import cannot be started from this page. getView is null once the view is destroyed, and
     * then only the upload starts.
     */
    private void importContacts() {
        if (profileManager != null) {
            profileManager.importContact(getContext(), handler, importContactsWhat);
        }
        View contentView = getView();
        if (contentView != null) {
            contentView.findViewById(R.id.progressbar_area).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.tv_stay_alone).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_import_contact).setVisibility(View.GONE);
        }
    }

    private void startBackgroundSync() {
        // The application context is taken on the calling thread before the thread starts, so the
        // thread does not depend on the fragment still being attached.
        final Context appContext = getContext().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                ServiceManager serviceManager = MainApplication.getInstance().getServiceManager();
                // The group list is fetched only when the service manager and its adapter both
                // exist.
                if (serviceManager != null && serviceManager.mAdapter != null) {
                    serviceManager.mAdapter.getGroupList();
                }
                MainApplication.getInstance().getBlockingManager().queryBlockList();
                AccountManager.getInstance().restoreUserSettings();
                // start sync by the service
                Intent intent = new Intent(appContext, MaintainServices.class);
                intent.setAction(MaintainServices.ACTION_SCHEDULE_UPLOAD_STAT);
                // Inside the anonymous Thread, getClass names that Thread subclass, not the
                // fragment.
                intent.setData(Uri.parse(getClass().getName()));
                appContext.startService(intent);
            }
        }.start();
    }
}
