/*
 * Wraps a chat room's ChatTheme, which Gson maps under the JSON key "theme" rather than the field
 * name.
 */
package com.dalmemex.client.model.chat;

import com.google.gson.annotations.SerializedName;

public class ChatRoomConfig {
	
	@SerializedName("theme")
	private ChatTheme chatTheme;

    public ChatTheme getChatTheme() {
        return chatTheme;
    }

    public void setChatTheme(ChatTheme chatTheme) {
        this.chatTheme = chatTheme;
    }
}
