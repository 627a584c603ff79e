package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dalmemex.client.app.deprecated.ActivatePhoneNumberActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A code captured from an incoming SMS is verified in silent: a failure shows no error. */
public class SmsCaptureReceiver extends BroadcastReceiver {
    private static final Pattern CODE = Pattern.compile("\\b(\\d{6,8})\\b");
    private final ActivatePhoneNumberActivity activity;

    public SmsCaptureReceiver(ActivatePhoneNumberActivity activity, Object unused) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = intent.getExtras() == null ? null : (Object[]) intent.getExtras().get("pdus");
        if (pdus == null || ActivatePhoneNumberActivity.isVerifying(activity)) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            body.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
        }
        Matcher m = CODE.matcher(body);
        if (m.find()) {
            ActivatePhoneNumberActivity.setActivationCode(activity, m.group(1));
            ActivatePhoneNumberActivity.setActivateInSilent(activity, true);
            ActivatePhoneNumberActivity.setStatus(activity, ActivatePhoneNumberActivity.STATUS_VERIFY_CODE);
            ActivatePhoneNumberActivity.getHandler(activity).sendEmptyMessage(ActivatePhoneNumberActivity.MSG_VERIFY_CODE);
        }
    }
}
