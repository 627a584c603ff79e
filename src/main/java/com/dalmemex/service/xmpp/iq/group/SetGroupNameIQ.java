/*
 * Builds the custom XMPP IQ that renames a group, and parses replies to it. The two-argument
 * constructor makes a SET request whose payload is the Gson JSON of SubjectPayload, so a subject
 * of Team becomes {"subject":"Team"}. getChildElementXML places that string inside a query element
 * in the cz_group#subject namespace, and for other types writes an empty query followed by
 * buildResultTag(). Provider reads the reply in the same event loop that SetGroupIconIQ uses.
 */
package com.dalmemex.service.xmpp.iq.group;

import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.utils.DalmemexPacketParserUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetGroupNameIQ extends DalmemexBaseIQ {
	public static final String NAME_SPACE = "cz_group#subject";
	/**
	 * Holds the JSON text as it is sent, not a parsed object.
	 */
	private String payload;

	public SetGroupNameIQ() {
	}

	public SetGroupNameIQ(String to, String subject) {
		setTo(to);
		setType(IQ.Type.SET);
		this.payload = GsonHelper.toJson(new SubjectPayload(subject));
	}

	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {

		StringBuilder builder = new StringBuilder();

		if (getType() == IQ.Type.SET) {
			builder.append("<query xmlns=\"" + getNameSpace() + "\">");
			// The JSON is appended as it is, without XML escaping.
			builder.append(payload);
			builder.append("</query>");
		}
		else {
			builder.append("<query xmlns=\"" + getNameSpace() + "\"/>");
			builder.append(buildResultTag());
		}

		return builder.toString();
	}

	/**
	 * Exists only to give Gson a shape: its single field is written under the key "subject".
	 */
	class SubjectPayload{
		@SerializedName("subject")
		private String subject;

		public SubjectPayload(String subject){
			this.subject = subject;
		}
	}

	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {

			SetGroupNameIQ iq = new SetGroupNameIQ();

			// Because elementName starts empty, TEXT events are skipped until the first start tag
			// is read, and only text that follows a query start tag is stored.
			String elementName = "";
			boolean done = false;

			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					Log.v("SetGroupNameIQ", "XmlPullParser.START_TAG");
					elementName = parser.getName();
					Log.v("SetGroupNameIQ", "elementName = ", elementName);

					if (elementName.equals("result")) {
						DalmemexPacketParserUtils.parseResultTag("SetGroupNameIQ", iq, parser);
					}
				}
				else if (eventType == XmlPullParser.TEXT) {
					if (elementName.equals("query")) {
						iq.setQueryString(parser.getText());
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					Log.v("SetGroupNameIQ", "XmlPullParser.END_TAG , element name = ", parser.getName());

					// The loop stops only at a closing result or error tag.
					if (parser.getName().equals("result") || parser.getName().equals("error")) {
						done = true;
					}
				}
			}

			return iq;
		}
	}
}
