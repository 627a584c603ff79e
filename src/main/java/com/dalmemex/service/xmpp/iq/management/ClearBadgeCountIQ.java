/*
 * Sends a request to clear the badge count: an IQ that the constructor always sets to type SET,
 * with an empty query element in the cz_badge namespace and no payload.
 */
package com.dalmemex.service.xmpp.iq.management;

import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;

import org.jivesoftware.smack.packet.IQ;

public class ClearBadgeCountIQ extends DalmemexBaseIQ {

	public static final String NAME_SPACE = "cz_badge";

	public ClearBadgeCountIQ() {
		super();
		setType(IQ.Type.SET);
	}

	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {

		StringBuilder builder = new StringBuilder();

		String nameSpace = getNameSpace();
		builder.append("<query xmlns='" + nameSpace + "'/>");

		return builder.toString();
	}
}
