package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.dalmemex.client.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the verification code out of an incoming SMS into the code entry. */
public class SmsReceiver extends BroadcastReceiver {
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4,8})\\b");
    private final Activity activity;

    public SmsReceiver(Activity activity, Object unused) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = intent.getExtras() == null ? null : (Object[]) intent.getExtras().get("pdus");
        if (pdus == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            body.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
        }
        Matcher m = CODE.matcher(body);
        EditText entry = activity.findViewById(R.id.phone_number_entry);
        if (m.find() && entry != null) {
            entry.setText(m.group(1));
        }
    }
}
