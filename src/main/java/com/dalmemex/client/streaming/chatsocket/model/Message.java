/*
 * Immutable chat entry built only through its Builder, holding a type code, a username and a text.
 * MessageAdapter reads these values and uses the type as the row view type.
 */
package com.dalmemex.client.streaming.chatsocket.model;

public class Message {

    /**
     * The type codes double as RecyclerView view types, so each value must stay distinct.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_LOG = 1;
    public static final int TYPE_ACTION = 2;
    public static final int TYPE_USER_STATUS = 3;

    private int type;
    private String message;
    private String username;

    private Message() {}

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getUsername() {
        return username;
    }

    public static class Builder {
        private final int type;
        private String username;
        private String message;

        public Builder(int type) {
            this.type = type;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Each build copies the builder's current values into a new Message, so one builder can
         * produce several messages.
         */
        public Message build() {
            Message message = new Message();
            message.type = this.type;
            message.username = this.username;
            message.message = this.message;
            return message;
        }
    }
}
