/*
 * Uses the same check-then-request permission flow as RequestPermissionFragment, for list
 * fragments, but keeps no granted, denied or blocked lists. The result callback only checks
 * whether every returned answer was a grant. It then calls the matching abstract callback with the
 * feature code and the caller's stored requestCode.
 */
package com.dalmemex.client.app.base.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class RequestPermissionListFragment extends BaseListFragment
        implements RunTimePermissionHelper.RunTimePermissionCallBack {

    private int requestCode;

    @Override
    public void onRequestPermissionsResult(int fragmentRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(fragmentRequestCode, permissions, grantResults);

        Log.d(getClass().getName(), "RequestCode = " + fragmentRequestCode);

        List<Boolean> list = new ArrayList<>();
        // Each result becomes a boolean. For results {GRANTED, DENIED} the list is [true, false],
        // which contains false and leads to onRequestPermissionFailed.
        for (int result : grantResults) {
            list.add(result == PackageManager.PERMISSION_GRANTED);
        }

        // An empty grantResults array means the request was cancelled and counts as rejected.
        if (!list.isEmpty() && !list.contains(false)) {
            Log.d(getClass().getName(), "Access");
            // OK.
            onRequestPermissionGranted(fragmentRequestCode, this.requestCode);
        } else {
            Log.d(getClass().getName(), "Reject");
            // 거부.
            onRequestPermissionFailed(fragmentRequestCode, this.requestCode);
        }
    }

    public void checkPermission(int featureCode, int requestCode) {
        Context context = getContext();
        // Without a context, permissions cannot be checked, so the call returns with no callback
        // and leaves the previous requestCode in place.
        if (context == null) {
            return;
        }

        this.requestCode = requestCode;

        String[] permissions = RunTimePermissionHelper.getPermissionsByFeature(featureCode);
        List<Boolean> isGranteds = new ArrayList<>(permissions.length);

        for (String permission : permissions) {
            boolean isGranted = ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_GRANTED;

            isGranteds.add(isGranted);
        }

        // Filter out denied permissions.
        List<String> deniedPermissions = new ArrayList<>();

        int index = 0;
        for (Boolean isGranted : isGranteds) {
            if (!isGranted) {
                deniedPermissions.add(permissions[index]);
            }

            index++;
        }

        String[] deniedPermissionArray = new String[deniedPermissions.size()];
        deniedPermissionArray = deniedPermissions.toArray(deniedPermissionArray);

        // A feature with no permissions leaves isGranteds empty, so it goes straight to the
        // granted callback with no system request.
        if (isGranteds.contains(false)) {
            // Request the missing permissions.
            requestPermissions(deniedPermissionArray, featureCode);
        } else {
            // Access.
            onRequestPermissionGranted(featureCode, this.requestCode);
        }
    }

    public abstract void onRequestPermissionGranted(int fragmentRequestCode, int activityRequestCode);

    public abstract void onRequestPermissionFailed(int fragmentRequestCode, int activityRequestCode);
}
