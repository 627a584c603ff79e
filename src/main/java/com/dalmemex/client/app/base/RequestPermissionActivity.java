/*
 * Runs a runtime-permission request for one feature code and reports the outcome through the
 * RunTimePermissionCallBack methods that subclasses implement. checkPermission clears the three
 * result lists, looks up the feature's permissions in RunTimePermissionHelper, and either calls
 * onRequestPermissionGranted at once or asks the system for the missing ones. The system's answer
 * comes back to onRequestPermissionsResult, which sorts each permission into granted, denied or
 * blocked and chooses the callback.
 */
package com.dalmemex.client.app.base;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RequestPermissionActivity extends BaseActivity implements RunTimePermissionHelper.RunTimePermissionCallBack {
    private final List<String> grantedPermissions = new ArrayList<>();
    private final List<String> deniedPermissions = new ArrayList<>();
    private final List<String> blockedPermissions = new ArrayList<>();
    /**
     * Kept from checkPermission until the asynchronous result, so both callbacks receive the
     * caller's requestAction unchanged.
     */
    private int requestAction;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays, index for index, as the system
        // delivers them.
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(p);
            } else {
                deniedPermissions.add(p);
                // Blocked means denied with no rationale to show, as when the user chose not to be
                // asked again; such a permission can then only be turned on in the app's settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                    blockedPermissions.add(p);
                }
            }
        }
        // Succeeds only when the answer is not empty and nothing in it was denied.
        if (permissions.length > 0 && deniedPermissions.size() == 0) {
            onRequestPermissionGranted(requestCode, this.requestAction);
        } else {
            onRequestPermissionFailed(requestCode, this.requestAction);
        }
    }

    public void checkPermission(int requestCode, int requestAction) {
        grantedPermissions.clear();
        deniedPermissions.clear();
        blockedPermissions.clear();

        this.requestAction = requestAction;
        String[] permissions = RunTimePermissionHelper.getPermissionsByFeature(requestCode);
        // Example: for TAKE_PHOTO with CAMERA held and WRITE_EXTERNAL_STORAGE not, permGranted is
        // [true, false] and only the storage permission is requested.
        List<Boolean> permGranted = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            boolean granted = ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            permGranted.add(granted);
        }
        List<String> permissionList = new ArrayList<>();
        int i = 0;
        for (Boolean isGranted : permGranted) {
            if (!isGranted) {
                permissionList.add(permissions[i]);
            }
            i++;
        }
        String[] requestPermissions = permissionList.toArray(new String[permissionList.size()]);
        // After a request, grantedPermissions holds only the permissions that were asked for, not
        // those already held.
        if (permGranted.contains(false)) {
            ActivityCompat.requestPermissions(this, requestPermissions, requestCode);
        } else {
            // Everything is already held: no system prompt appears and the granted callback runs
            // before checkPermission returns.
            Collections.addAll(grantedPermissions, permissions);
            onRequestPermissionGranted(requestCode, this.requestAction);
        }
    }

    @Override
    abstract public void onRequestPermissionGranted(int requestCode, int requestAction);

    @Override
    abstract public void onRequestPermissionFailed(int requestCode, int requestAction);

    /**
     * These getters return the live lists, which the next checkPermission clears.
     */
    public List<String> getGrantedPermissions() {
        return grantedPermissions;
    }

    public List<String> getDeniedPermissions() {
        return deniedPermissions;
    }

    public List<String> getBlockedPermissions() {
        return blockedPermissions;
    }
}
