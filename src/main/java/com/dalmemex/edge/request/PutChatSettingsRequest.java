/*
 * Sends three chat notification switches (sound, vibration and preview) to /v1/chat/settings as a
 * put() body built from ChatSettingsData. The values are captured at construction and wrapped in a
 * Notification object only when newBuilder runs. The sendResult and onFailure overrides only call
 * the base class, so results and failures reach the caller just as the base class delivers them.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;

import com.dalmemex.edge.postdata.ChatSettingsData;

import java.io.IOException;

import okhttp3.Call;

public class PutChatSettingsRequest extends EdgeRequest {

    private boolean vibrationEnabled;
    private boolean soundEnabled;
    private boolean previewEnabled;

    /**
     * Mind the argument order: sound comes before vibration, then preview.
     */
    public PutChatSettingsRequest(Handler handler, int requestCode, boolean soundEnabled, boolean vibrationEnabled,
                                  boolean previewEnable) {
        super(handler, requestCode);
        this.soundEnabled = soundEnabled;
        this.vibrationEnabled = vibrationEnabled;
        this.previewEnabled = previewEnable;
    }

    public PutChatSettingsRequest(Receiver receiver, boolean soundEnabled, boolean vibrationEnabled,
                                  boolean previewEnable) {
        super(receiver);
        this.soundEnabled = soundEnabled;
        this.vibrationEnabled = vibrationEnabled;
        this.previewEnabled = previewEnable;
    }

    @Override
    protected Builder newBuilder() {
        ChatSettingsData.Notification noti = new ChatSettingsData.Notification(soundEnabled, vibrationEnabled,
                previewEnabled);
        ChatSettingsData data = new ChatSettingsData(noti);
        return new Builder().relativeUrl("/v1/chat/settings").put(data);
    }

    @Override
    protected void sendResult(Bundle bundle) {
        super.sendResult(bundle);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
    }

}
