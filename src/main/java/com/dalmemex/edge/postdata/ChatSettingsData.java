package com.dalmemex.edge.postdata;

/**
 * Body of PUT /v1/chat/settings: {"notification":{"sound":..,"vibration":..,"preview":..}}.
 */
public class ChatSettingsData {
    private final Notification notification;

    public ChatSettingsData(Notification notification) {
        this.notification = notification;
    }

    public static class Notification {
        private final boolean sound;
        private final boolean vibration;
        private final boolean preview;

        public Notification(boolean sound, boolean vibration, boolean preview) {
            this.sound = sound;
            this.vibration = vibration;
            this.preview = preview;
        }
    }
}
