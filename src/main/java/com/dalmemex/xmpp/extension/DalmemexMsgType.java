package com.dalmemex.xmpp.extension;

/**
 * Values of the extension's "type" attribute. DalmemexPacketExtension maps only TEXT, IMAGE, VOICE
 * and GAME to numeric codes, and it matches them by prefix.
 */
public class DalmemexMsgType {
    /*
     * Message
     */
    public static final String TEXT                         = "text";
    public static final String VOICE                        = "voice";
    public static final String IMAGE                        = "image";
    public static final String GAME                         = "game";

    /*
     * Command
     */
    public static final String GAME_START                   = "game:start";
    public static final String STREAM                       = "stream";
    public static final String STREAM_WATCHING              = "watching";
    public static final String STREAM_END                   = "stream-end";
}
