/*
 * Runs the runtime-permission flow for a feature. checkPermission looks up the feature's
 * permissions and requests only the missing ones, using the feature code as the system request
 * code. The result callback then sorts each answer into granted, denied and blocked lists and
 * calls one of the two abstract callbacks. The caller's requestCode is kept in a field between
 * these steps and handed back with each callback.
 */
package com.dalmemex.client.app.base.fragment;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.dalmemex.client.app.base.RunTimePermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RequestPermissionFragment extends BaseFragment
        implements RunTimePermissionHelper.RunTimePermissionCallBack {
    /**
     * The three lists are cleared only by checkPermission. Each result call adds to what the
     * current run has gathered, and the getters return these list objects themselves.
     */
    private final List<String> grantedPermissions = new ArrayList<>();
    private final List<String> deniedPermissions = new ArrayList<>();
    private final List<String> blockedPermissions = new ArrayList<>();

    private int requestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
            } else {
                deniedPermissions.add(permission);

                // A denial for which the system will no longer show a rationale, such as after
                // "don't ask again", is also recorded as blocked.
                if (!shouldShowRequestPermissionRationale(permission)) {
                    blockedPermissions.add(permission);
                }
            }
        }

        // An empty result means the request was interrupted, so it counts as failed. The first
        // argument is the featureCode that was passed to requestPermissions. The second is the
        // caller's stored requestCode.
        if (permissions.length > 0 && deniedPermissions.size() == 0) {
            // Access.
            onRequestPermissionGranted(requestCode, this.requestCode);
        } else {
            // Reject.
            onRequestPermissionFailed(requestCode, this.requestCode);
        }
    }

    /**
     * With permissions {A, B} where only A is already held, only B is requested. If B is then
     * granted, grantedPermissions holds just B, because already-held permissions are added only on
     * the all-granted path.
     */
    public void checkPermission(int featureCode, int requestCode) {
        grantedPermissions.clear();
        deniedPermissions.clear();
        blockedPermissions.clear();

        this.requestCode = requestCode;

        String[] permissions = RunTimePermissionHelper.getPermissionsByFeature(featureCode);
        List<Boolean> isGranteds = new ArrayList<>(permissions.length);

        for (String permission : permissions) {
            boolean isGranted = ActivityCompat.checkSelfPermission(getContext(),
                    permission) == PackageManager.PERMISSION_GRANTED;

            isGranteds.add(isGranted);
        }

        // Filter out denied permissions.
        List<String> deniedPermissions = new ArrayList<>();

        // The local deniedPermissions shadows the field. The index keeps isGranteds and
        // permissions aligned by position.
        int index = 0;
        for (Boolean isGranted : isGranteds) {
            if (!isGranted) {
                deniedPermissions.add(permissions[index]);
            }

            index++;
        }

        String[] deniedPermissionArray = new String[deniedPermissions.size()];
        deniedPermissionArray = deniedPermissions.toArray(deniedPermissionArray);

        // If the feature maps to no permissions, isGranteds is empty and contains(false) is false,
        // so the granted callback fires at once with no system request.
        if (isGranteds.contains(false)) {
            // Request the missing permissions.
            requestPermissions(deniedPermissionArray, featureCode);
        } else {
            // Access.
            Collections.addAll(grantedPermissions, permissions);

            onRequestPermissionGranted(featureCode, this.requestCode);
        }
    }

    protected List<String> getGrantedPermissions() {
        return grantedPermissions;
    }

    protected List<String> getDeniedPermissions() {
        return deniedPermissions;
    }

    public List<String> getBlockedPermissions() {
        return blockedPermissions;
    }

    /**
     * fragmentRequestCode is the feature code used as the system request code; requestCode is the
     * caller's value saved by checkPermission.
     */
    public abstract void onRequestPermissionGranted(int fragmentRequestCode, int requestCode);

    public abstract void onRequestPermissionFailed(int fragmentRequestCode, int requestCode);
}
