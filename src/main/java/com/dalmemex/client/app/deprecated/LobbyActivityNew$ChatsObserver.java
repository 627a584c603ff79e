package com.dalmemex.client.app.deprecated;

import android.database.ContentObserver;
import android.net.Uri;

/**
 * Refreshes the chat list shortly after the chats table changes.
 */
public class LobbyActivityNew$ChatsObserver extends ContentObserver {
  final LobbyActivityNew activity;

  public LobbyActivityNew$ChatsObserver(LobbyActivityNew activity) {
    super(LobbyActivityNew.getHandler(activity));
    this.activity = activity;
  }

  @Override
  public void onChange(boolean selfChange) {
    // 5 is MSG_ID_REFRESH_LIST. The 200 ms delay lets a burst of writes land before the rebuild,
    // yet every change still posts its own message.
    LobbyActivityNew.getHandler(activity).sendEmptyMessageDelayed(5, 200L);
  }

  @Override
  public void onChange(boolean selfChange, Uri uri) {
    LobbyActivityNew.getHandler(activity).sendEmptyMessageDelayed(5, 200L);
  }
}
