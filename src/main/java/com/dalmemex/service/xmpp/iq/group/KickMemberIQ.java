/*
 * Removes one user from a group chat room. The room-and-user constructor makes a SET packet whose
 * query holds a JSON object with the user id under user_id, for example {"user_id":"u1"}. The
 * Provider reads such query text back into kickData through setQueryString and passes the result
 * tag to the parser helper. Other packet types write an empty query followed by buildResultTag.
 */
package com.dalmemex.service.xmpp.iq.group;

import com.dalmemex.service.util.DalmemexJsonHelper;
import com.dalmemex.service.util.JsonObjectBuilder;
import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.utils.DalmemexPacketParserUtils;
import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KickMemberIQ extends DalmemexBaseIQ {

	public final static String NAME_SPACE = "cz_group#kick";
	private JSONObject kickData;

	/**
	 * Used by the Provider; kickData stays null until query text is parsed.
	 */
	public KickMemberIQ() {}

	public KickMemberIQ(String chatRoomId, String userId) {
		this.setTo(chatRoomId);
		this.setType(IQ.Type.SET);
		JsonObjectBuilder jb = new JsonObjectBuilder();
		jb.putString(GroupConstance.USER_ID, userId);
		kickData = jb.build();
	}

	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		if (getType() == Type.SET) {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\">");
			// JSONObject.toString writes the object as JSON text inside the query element.
			sb.append(kickData.toString());
			sb.append("</"+DalmemexBaseIQ.TAG_QUERY+">");
		} else {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\"/>");
			sb.append(buildResultTag());
		}
		return sb.toString();
	}

	@Override
	public void setQueryString(String queryStr) {
		// Replaces kickData rather than storing the raw string in mQueryStr.
		this.kickData = DalmemexJsonHelper.stringToJSONObject(queryStr);
	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws IOException,
		XmlPullParserException {
			String tag = "KickMemberIQ";
			KickMemberIQ iq = new KickMemberIQ();
			boolean done = false;
			// Set from the current element so that the query text directly following the opening
			// tag is credited to query.
			String elementName = parser.getName();
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					Log.v(tag,"XmlPullParser.START_TAG");
					elementName = parser.getName();
					Log.v(tag,"elementName = ",elementName);
					if(elementName.equals(DalmemexBaseIQ.TAG_RESULT)){
						DalmemexPacketParserUtils.parseResultTag(tag, iq, parser);
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if(elementName.equals(DalmemexBaseIQ.TAG_QUERY)){
						iq.setQueryString(parser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					Log.v(tag,"XmlPullParser.END_TAG , element name = ",parser.getName());
					// The closing result tag, or the closing error tag of an error reply, ends parsing.
					if(parser.getName().equals(DalmemexBaseIQ.TAG_RESULT)
							|| parser.getName().equals("error")){
						done = true;
					}
				}
			}
			return iq;
		}
	}
}
