/*
 * Builds the request that creates a group chat room, and parses the server's reply to it. The
 * four-argument constructor addresses a SET packet to the room. It stores the icon URL, thumbnail
 * URL and name as a JSON object under the GroupConstance keys. getChildElementXML writes that
 * object, XML-escaped, inside the query element. The Provider fills a bare instance, sending query
 * text back through setQueryString and handing the result tag to the parser helper.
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
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreateGroupIQ extends DalmemexBaseIQ {
	//From Client : <iq type="set" to="[chatroom_jid]"><query xmlns="cz_group#create">[Group_create_json]</query></iq>
	public final static String NAME_SPACE = "cz_group#create";
	private JSONObject groupData;

	/**
	 * Used by the Provider; groupData stays null until setQueryString runs.
	 */
	public CreateGroupIQ() {}

	public CreateGroupIQ(String chatRoomId, String groupName, String iconUrl, String thumbNailUrl) {
		this.setTo(chatRoomId);
		this.setType(IQ.Type.SET);
		JsonObjectBuilder jb = new JsonObjectBuilder();
		jb.putString(GroupConstance.ICON, iconUrl);
		jb.putString(GroupConstance.THUMBNAIL, thumbNailUrl);
		jb.putString(GroupConstance.SUBJECT, groupName);
		groupData =jb.build();
	}

	@Override
	public String getNameSpace(){
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		if (getType() == Type.SET) {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\">");
			sb.append(StringUtils.escapeForXML(groupData.toString()));
			sb.append("</"+DalmemexBaseIQ.TAG_QUERY+">");
		} else {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\"/>");
			sb.append(buildResultTag());
		}
		return sb.toString();
	}

	@Override
	public void setQueryString(String queryStr){
		groupData = DalmemexJsonHelper.stringToJSONObject(queryStr);
	}
	public static class Provider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws IOException,
		XmlPullParserException {
			String tag = "CreateGroupIQ";
			CreateGroupIQ iq = new CreateGroupIQ();
			boolean done = false;
			// Starts from the element the parser sits on when the Provider is called. When that
			// element is the query, the text right after its opening tag is credited to it.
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
					// parsing; the query before it is read on the way.
					if(parser.getName().equals(DalmemexBaseIQ.TAG_RESULT)||parser.getName().equals("error")){
						done = true;
					}
				}
			}
			return iq;
		}
	}
}
