/*
 * Callback interface for a clicked game item, given with a user id and a close flag, and for game
 * JSON.
 */
package com.dalmemex.client.app.game;

import com.dalmemex.client.controller.game.GameItem;

public interface OnGameEventListener {
    void onGameItemClick(GameItem gameItem, String uid, boolean toClose);
    void onGameJson(String json);
}
