/*
 * Maps the feature codes 100 to 112 to the Android runtime permissions each feature needs, and
 * offers stateless static helpers around them: checking which of a feature's permissions are held,
 * deciding whether an explanation is needed, showing ExplanationPermissionDialog from an activity
 * or a fragment, and opening the app's system settings page. RequestPermissionActivity uses
 * getPermissionsByFeature to know what to request and passes the feature code as the system
 * request code, so each result names the same feature. RunTimePermissionCallBack is the contract
 * through which the outcome is reported.
 */
package com.dalmemex.client.app.base;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.dalmemex.client.app.fragment.dialog.ExplanationPermissionDialog;

import java.util.ArrayList;

public class RunTimePermissionHelper {
    /**
     * Each code doubles as the system request code and is handed back to the callbacks, so the
     * codes must stay distinct from one another.
     */
    public static final int PERMISSION_REQUEST_TAKE_PHOTO = 100;
    public static final int PERMISSION_REQUEST_RECORD_AUDIO = 101;
    public static final int PERMISSION_REQUEST_READ_SMS = 102;
    public static final int PERMISSION_REQUEST_SEND_SMS = 103;
    public static final int PERMISSION_REQUEST_GPS = 104;
    public static final int PERMISSION_REQUEST_PHONE_STATE = 105;
    public static final int PERMISSION_REQUEST_LIVE_STREAMING = 106;
    public static final int PERMISSION_REQUEST_ACCESS_CONTACT = 107;
    public static final int PERMISSION_REQUEST_STORAGE = 108;
    public static final int PERMISSION_REQUEST_MAKE_PHONE_CALL = 109;
    public static final int PERMISSION_REQUEST_RECORD_VIDEO = 110;
    public static final int PERMISSION_REQUEST_GOOD_FOR_USING_DALMEMEX = 111;
    public static final int PERMISSION_REQUEST_GOOD_FOR_LOGIN = 112;

    /**
     * The order in each group is the order asked of the system; getPermissionsByFeature returns
     * these arrays themselves, so callers must treat them as read-only.
     */
    public static final String[] PERMISSION_GROUP_LIVE_STREAM = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] PERMISSION_GROUP_RECORD_AUDIO = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSION_GROUP_TAKE_PHOTO = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSION_GROUP_SEND_SMS = new String[]{
            Manifest.permission.SEND_SMS
    };

    public static final String[] PERMISSION_GROUP_READ_SMS = new String[]{
            Manifest.permission.READ_SMS
    };

    public static final String[] PERMISSION_GROUP_GPS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] PERMISSION_GROUP_PHONE_STATE = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] PERMISSION_GROUP_ACCESS_CONTACT = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    public static final String[] PERMISSION_GROUP_STORAGE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSION_GROUP_MAKE_PHONE_CALL = new String[]{
            Manifest.permission.CALL_PHONE
    };

    /**
     * TAKE_PHOTO's two permissions plus RECORD_AUDIO.
     */
    public static final String[] PERMISSION_GROUP_RECORD_VIDEO = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    public static final String[] PERMISSION_GROUP_USING_DALMEMEX = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Same permission as PERMISSION_GROUP_READ_SMS, under its own code 112 so the callbacks can
     * tell the two uses apart.
     */
    public static final String[] PERMISSION_GROUP_LOGIN = new String[]{
            Manifest.permission.READ_SMS
    };

    /**
     * Method use for getting array permission by feature
     */
    public static String[] getPermissionsByFeature(int requestCode) {
        String[] permissions;
        // Each code maps to exactly one group, while several groups share permissions, for example
        // both 102 and 112 give READ_SMS.
        switch (requestCode) {
            case PERMISSION_REQUEST_TAKE_PHOTO:
                permissions = PERMISSION_GROUP_TAKE_PHOTO;
                break;
            case PERMISSION_REQUEST_RECORD_AUDIO:
                permissions = PERMISSION_GROUP_RECORD_AUDIO;
                break;
            case PERMISSION_REQUEST_READ_SMS:
                permissions = PERMISSION_GROUP_READ_SMS;
                break;
            case PERMISSION_REQUEST_SEND_SMS:
                permissions = PERMISSION_GROUP_SEND_SMS;
                break;
            case PERMISSION_REQUEST_GPS:
                permissions = PERMISSION_GROUP_GPS;
                break;
            case PERMISSION_REQUEST_PHONE_STATE:
                permissions = PERMISSION_GROUP_PHONE_STATE;
                break;

            case PERMISSION_REQUEST_LIVE_STREAMING:
                permissions = PERMISSION_GROUP_LIVE_STREAM;
                break;
            case PERMISSION_REQUEST_ACCESS_CONTACT:
                permissions = PERMISSION_GROUP_ACCESS_CONTACT;
                break;
            case PERMISSION_REQUEST_STORAGE:
                permissions = PERMISSION_GROUP_STORAGE;
                break;
            case PERMISSION_REQUEST_MAKE_PHONE_CALL:
                permissions = PERMISSION_GROUP_MAKE_PHONE_CALL;
                break;
            case PERMISSION_REQUEST_RECORD_VIDEO:
                permissions = PERMISSION_GROUP_RECORD_VIDEO;
                break;
            case PERMISSION_REQUEST_GOOD_FOR_USING_DALMEMEX:
                permissions = PERMISSION_GROUP_USING_DALMEMEX;
                break;
            case PERMISSION_REQUEST_GOOD_FOR_LOGIN:
                permissions = PERMISSION_GROUP_LOGIN;
                break;
            default:
                // Any other code is a programming error; the exception also propagates through
                // getPermissionState, shouldShowExplanationDialog and
                // RequestPermissionActivity.checkPermission.
                throw new RuntimeException("Please follow the code we defend in header.");
        }

        return permissions;
    }

    /**
     * Method user for checking permission is granted or not
     */
    public static ArrayList<Boolean> getPermissionState(Context context, int requestCode) {
        String[] permissions = getPermissionsByFeature(requestCode);

        // Parallel to the group: index i tells whether permissions[i] is held. Example: code 107
        // with READ_CONTACTS held and WRITE_CONTACTS not gives [true, false].
        ArrayList<Boolean> permGranted = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            permGranted.add(granted);
        }

        return permGranted;
    }

    /**
     * Method user to show explanation dialog or not by checking permission is granted or not
     */
    public static boolean shouldShowExplanationDialog(Context context, int requestCode) {
        ArrayList<Boolean> permGranted = getPermissionState(context, requestCode);
        // True as soon as any permission of the feature is missing, so [true, false] gives true
        // and an all-granted feature needs no explanation.
        return permGranted.contains(false);
    }

    /**
     * Method use to show info and request for permission to user.
     */
    public static void showExplanationDialog(final FragmentActivity activity,
                                             String info, final DialogInterface.OnClickListener listener) {
        ExplanationPermissionDialog dialog = ExplanationPermissionDialog.newInstance(info, listener);
        // The dialog's class name is the tag, so both overloads tag these dialogs the same way.
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Method use to show info and request for permission to user.
     */
    public static void showExplanationDialog(final Fragment fragment,
                                             String info, final DialogInterface.OnClickListener listener) {
        ExplanationPermissionDialog dialog = ExplanationPermissionDialog.newInstance(info, listener);
        // getFragmentManager() is the manager the fragment belongs to, so the fragment must be
        // attached when this is called.
        dialog.show(fragment.getFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Start Activity Info of app.
     */
    public static void startAppInfoActivity(Context context) {
        try {
            // Opens the system's details page for this package, where the user can turn on
            // permissions that are blocked.
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // On a device without that settings page, the failure is only printed and nothing
            // opens.
            ex.printStackTrace();
        }
    }

    /**
     * Run-Time feature callback for handling grant result(SUCCESS|FAILED)
     */
    public interface RunTimePermissionCallBack {
        /**
         * requestAction is whatever the caller passed to checkPermission, returned unchanged;
         * requestCode names the feature.
         */
        void onRequestPermissionGranted(int requestCode, int requestAction);

        void onRequestPermissionFailed(int requestCode, int requestAction);
    }
}
