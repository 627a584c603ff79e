/*
 * Represents one custom extension element in a message: an element name and namespace, a message
 * type, and a flat map of child names to text. The type is kept both as a string and as a numeric
 * code, and each constructor and setType derive one form from the other through the two private
 * mapping methods. The provider fills the map with setValue while parsing, and toXML turns the
 * same map back into one child element per entry.
 */
package com.dalmemex.xmpp.extension;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class DalmemexPacketExtension implements PacketExtension {

    private String elementName;
    private String namespace;
    /**
     * Stays -1 whenever the string type has no numeric code, for example "stream" or an empty
     * type.
     */
    private int type = -1;
    private String msgType;

    private Map<String, String> attributes;
    private Map<String, String> values;

    public DalmemexPacketExtension(String elementName, String namespace, int type) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.type = type;
        this.msgType = typeToMsgType(type);
    }

    /**
     * The numeric code is derived by prefix, so "game:start" yields 6 and "stream" yields -1.
     */
    public DalmemexPacketExtension(String elementName, String namespace, String msgType) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.msgType = msgType;
        this.type = msgTypeToType(msgType);
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Deprecated
    public int getType() {
        return type;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setType(int type) {
        this.type = type;
        this.msgType = typeToMsgType(type);
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * Maps the even codes 0, 2, 4 and 6 to type strings; any other code, including -1, gives an
     * empty string.
     */
    private String typeToMsgType(int type) {
        String ret = "";

        switch (type) {
            case 0:
                ret = DalmemexMsgType.TEXT;
                break;
            case 2:
                ret = DalmemexMsgType.IMAGE;
                break;
            case 4:
                ret = DalmemexMsgType.VOICE;
                break;
            case 6:
                ret = DalmemexMsgType.GAME;
                break;
        }

        return ret;
    }

    private int msgTypeToType(String msgType) {
        int ret = -1;

        if (TextUtils.isEmpty(msgType)) {
            return ret;
        }

        // Tested in this order with startsWith, so any string that begins with a known type takes
        // that type's code; for example, "textual" gives 0.
        if (msgType.startsWith(DalmemexMsgType.TEXT)) {
            ret = 0;
        }
        else if (msgType.startsWith(DalmemexMsgType.IMAGE)) {
            ret = 2;
        }
        else if (msgType.startsWith(DalmemexMsgType.VOICE)) {
            ret = 4;
        }
        else if (msgType.startsWith(DalmemexMsgType.GAME)) {
            ret = 6;
        }

        return ret;
    }

    /**
     * Example: element cz, namespace cz:ext, type text and one value data=hi produce a cz element
     * with xmlns and type attributes wrapping a single data child that holds hi. With no values,
     * the element is self-closing instead.
     */
    @Override
    public String toXML() {
        StringBuilder sBuf = new StringBuilder();
        sBuf.append("<")
                .append(elementName)
                .append(" xmlns=\"")
                .append(namespace)
                .append("\"")
                .append(" type=\"")
                .append(StringUtils.escapeForXML(msgType));

        if (getNames().isEmpty() == false) {
            sBuf.append("\">");

            for (String name : getNames()) {
                String value = getValue(name);
                // Entries whose value is null are skipped, so a name can appear in getNames and
                // still produce no child element.
                if (value == null) {
                    continue;
                }
                sBuf.append("<").append(name).append(">");
                sBuf.append(StringUtils.escapeForXML(value));
                sBuf.append("</").append(name).append(">");
            }

            sBuf.append("</").append(elementName).append(">");
        }
        else {
            sBuf.append("\"/>");
        }

        return sBuf.toString();
    }

    /**
     * Returns an unmodifiable copy of the current keys, so callers such as toXML iterate a
     * snapshot that later setValue calls do not change.
     */
    public synchronized Collection<String> getNames() {
        if (values == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new HashMap<>(values).keySet());
    }

    public synchronized String getValue(String name) {
        if (values == null) {
            return null;
        }
        return values.get(name);
    }

    /**
     * Creates the map on first use; setting a name that already exists replaces its value.
     */
    public synchronized void setValue(String name, String value) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(name, value);
    }

    public synchronized String getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(name, value);
    }
}
