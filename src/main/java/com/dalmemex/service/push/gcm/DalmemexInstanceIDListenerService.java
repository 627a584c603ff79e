/*
 * On a GCM token refresh, removes the stored GCM record and then starts PushControlServices with
 * ACTION_INIT_GCM_SERVICES. The order matters because that service registers only when GcmUtils
 * reports no stored registration ID.
 */
package com.dalmemex.service.push.gcm;

import android.content.Intent;

import com.dalmemex.service.push.PushControlServices;
import com.dalmemex.util.GcmUtils;
import com.google.android.gms.iid.InstanceIDListenerService;

public class DalmemexInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, PushControlServices.class);
        intent.setAction(PushControlServices.ACTION_INIT_GCM_SERVICES);
        GcmUtils.removeGcmRecord(this);
        startService(intent);
    }


}
