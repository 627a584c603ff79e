package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dalmemex.client.widget.deprecated.SoundRecorderDialog;

/** A call ringing or taken while recording stops the recording as cut by a call. */
public class CallStateListener extends PhoneStateListener {
    private final SoundRecorderDialog dialog;

    public CallStateListener(SoundRecorderDialog dialog, Object unused) {
        this.dialog = dialog;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state != TelephonyManager.CALL_STATE_IDLE && SoundRecorderDialog.isRecording(dialog)) {
            SoundRecorderDialog.setIncomingCall(dialog, true);
            SoundRecorderDialog.requestStop(dialog);
        }
    }
}
