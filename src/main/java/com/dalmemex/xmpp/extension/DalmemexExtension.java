/*
 * Holds the string constants that name the custom message extension: its element name, its
 * namespace, and short tag names for its content. DalmemexPacketExtensionProvider builds each
 * parsed extension from TAG_APP and PACKET_EXTENSION_NAMESPACE and reads TAG_MESSAGE_TYPE as an
 * attribute. Because the provider stores every child element under its own tag name, these tag
 * strings are also the keys that getValue and setValue take on DalmemexPacketExtension.
 */
package com.dalmemex.xmpp.extension;

public class DalmemexExtension {

    public static final String PACKET_EXTENSION_NAMESPACE   = "cz:ext";

    /**
     * Also ends parsing: the provider stops at the first end tag with this name, so the extension
     * element must carry exactly this name.
     */
    public static final String TAG_APP                      = "cz";

    // Message common
    public static final String TAG_MESSAGE_TYPE             = "type";
    public static final String TAG_ID                       = "mid";
    public static final String TAG_VERSION                  = "v";
    public static final String TAG_SENDER                   = "sender";
    public static final String TAG_SENDER_PROFILE_TS        = "senderpts";
    public static final String TAG_SENDER_NAME              = "sendername";
    public static final String TAG_UUID                     = "uuid";
    public static final String TAG_RECIPIENT                = "recipient";
    public static final String TAG_SECRET_TIME              = "stime";

    public static final String TAG_DATA                     = "data";
    public static final String TAG_URL                      = "url";
    public static final String TAG_PREVIEW                  = "preview";
    public static final String TAG_SIZE                     = "size";
    public static final String TAG_DURATION                 = "duration";
    public static final String TAG_BG_COLOR                 = "bghex";
    public static final String TAG_INFO                     = "info";

    // Group related
    public static final String TAG_GROUP_ID                 = "groupid";
    public static final String TAG_AVATAR                   = "avatar";
    public static final String TAG_DESCRIPTION              = "description";

    // Stream related
    public static final String TAG_STREAM_ID                = "streamid";
    public static final String TAG_STREAM_PROTOCOL          = "protocol";
    public static final String TAG_STREAM_HOST              = "host";
    public static final String TAG_STREAM_PORT              = "port";
    public static final String TAG_STREAM_APP               = "app";
    public static final String TAG_STREAM_ANIMATION         = "animation";

    // GAME
    public static final String TAG_RESID                    = "resid";

    // Group common
    public static final String TAG_UPDATE                   = "update";

    public static final String TAG_NAV                      = "navtype";

    public static final String SPACE                        = " ";
}
