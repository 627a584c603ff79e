/*
 * One win and loss tally for an opponent uid and game id, read from a scores row. GameManager
 * changes a counter on it and writes it back through updateScore.
 */
package com.dalmemex.client.controller.game;

public class ScoreItem
{
    public String yoUid;
    public String gid;
    public int winCount;
    public int loseCount;

    public ScoreItem(String yoUid, String gid, int winCount, int loseCount)
    {
        this.yoUid = yoUid;
        this.gid = gid;
        this.winCount = winCount;
        this.loseCount = loseCount;
    }

    @Override
    public String toString()
    {
        return "ScoreItem{" +
                "yoUid='" + yoUid + '\'' +
                ", gid='" + gid + '\'' +
                ", winCount=" + winCount +
                ", loseCount=" + loseCount +
                '}';
    }
}
