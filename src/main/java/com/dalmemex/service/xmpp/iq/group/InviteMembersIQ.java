/*
 * Invites users into a group chat room. The room-and-ids constructor makes a SET packet whose
 * query carries an InviteMemberRequest serialized by GsonHelper. When the Provider reads query
 * text, setQueryString reverses that with GsonHelper.fromJson. Other packet types write an empty
 * query plus the result tag from buildResultTag.
 */
package com.dalmemex.service.xmpp.iq.group;

import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.utils.DalmemexPacketParserUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InviteMembersIQ extends DalmemexBaseIQ {
	//---From Client : <iq type="set" to="[chatroom_jid]"><query xmlns="cz_group#invite">[invite_json]</query></iq>
	public final static String NAME_SPACE = "cz_group#invite";
	/**
	 * Null on Provider-built packets until query text is parsed.
	 */
	private InviteMemberRequest inviteRequest;

	public InviteMembersIQ() {
	}

	public InviteMembersIQ(String chatRoomId, List<String> userIds) {
		this.setTo(chatRoomId);
		this.setType(IQ.Type.SET);
		inviteRequest = new InviteMemberRequest(userIds);
	}

	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		if (getType() == Type.SET) {
			sb.append("<" + DalmemexBaseIQ.TAG_QUERY + " xmlns=\"" + getNameSpace() + "\">");
			// The id list appears under the JSON name user_ids through the SerializedName on
			// InviteMemberRequest.
			sb.append(GsonHelper.toJson(inviteRequest));
			sb.append("</" + DalmemexBaseIQ.TAG_QUERY + ">");
		} else {
			sb.append("<" + DalmemexBaseIQ.TAG_QUERY + " xmlns=\"" + getNameSpace() + "\"/>");
			// The result tag always self-closes, so no reply body is written.
			sb.append(buildResultTag());
		}
		return sb.toString();
	}

	@Override
	public void setQueryString(String queryStr) {
		inviteRequest = GsonHelper.fromJson(queryStr, InviteMemberRequest.class);
	}

	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws IOException,
		XmlPullParserException {
			String tag = "InviteMembersIQ";
			InviteMembersIQ iq = new InviteMembersIQ();
			boolean done = false;
			// Starts from the element the parser is on when called, so query text that follows
			// that opening tag is read without another start tag.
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
					// The closing result tag, or the closing error tag of an error reply, ends
					// parsing. Text inside query is still read before that.
					if(parser.getName().equals(DalmemexBaseIQ.TAG_RESULT) || parser.getName().equals("error")){
						done = true;
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					done = true;
				}
			}
			return iq;
		}
	}
}
