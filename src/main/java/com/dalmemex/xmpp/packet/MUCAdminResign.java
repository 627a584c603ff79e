/*
 * Builds an IQ whose child is a query element in the muc#adminresign namespace, holding only the
 * extensions added to the packet.
 */
package com.dalmemex.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

public class MUCAdminResign extends IQ {

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"http://jabber.org/protocol/muc#adminresign\">");
        sb.append(getExtensionsXML());
        sb.append("</query>");
        return sb.toString();
    }
}
