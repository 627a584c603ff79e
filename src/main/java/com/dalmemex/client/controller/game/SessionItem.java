/*
 * Mirrors one row of the sessions table, keyed by the opponent's uid and the game id. It holds the
 * latest message id, move type, state and whose turn it is, plus both profiles and game data as
 * JSON text, with me_profile from the local user's side.
 */
package com.dalmemex.client.controller.game;

public class SessionItem
{
    public String yoUid;
    public String gid;
    public long msgId;
    public String type;
    public String state;
    public String turn;
    public String meProfile;
    public String yoProfile;
    public String data;
    public String timestamp;

    public SessionItem(String yoUid, String gid, long msgId, String type, String state, String turn, String meProfile,
            String yoProfile, String data, String timestamp)
    {
        this.yoUid = yoUid;
        this.gid = gid;
        this.msgId = msgId;
        this.type = type;
        this.state = state;
        this.turn = turn;
        this.meProfile = meProfile;
        this.yoProfile = yoProfile;
        this.data = data;
        this.timestamp = timestamp;
    }
    
    /**
     * Builds a fresh, unsaved session: msgId 0, type "start", null state and turn, and "{}" for
     * both profiles and data, so parsing those yields empty objects.
     */
    public SessionItem(String yoUid, String gid, String timestamp)
    {
        this(yoUid, gid, 0, "start", null, null, "{}", "{}", "{}", timestamp);
    }

    /**
     * end, quit and cancel count as finished; start, move or any other type counts as ongoing.
     * type must not be null.
     */
    public boolean isOver()
    {
        return type.equals("end") || type.equals("quit") || type.equals("cancel");
    }
    
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("yoUid: ").append(yoUid).append("\n");
        b.append("gid: ").append(gid).append("\n");
        b.append("msgid: ").append(msgId).append("\n");
        b.append("type: ").append(type).append("\n");
        b.append("state: ").append(state).append("\n");
        b.append("turn: ").append(turn).append("\n");
        b.append("me: ").append(meProfile).append("\n");
        b.append("yo: ").append(yoProfile).append("\n");
        b.append("data: ").append(data).append("\n");
        b.append("timestamp: ").append(timestamp);
        return b.toString();
    }
}
