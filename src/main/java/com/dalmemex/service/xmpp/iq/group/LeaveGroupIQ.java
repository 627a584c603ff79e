/*
 * Makes the current user leave a group chat room, with the room named only by the to address. A
 * SET packet sends just an empty query element. Any other type writes that empty query plus the
 * self-closing result tag from buildResultTag. The Provider reads no query content and only hands
 * the result tag to the parser helper, so whatever a parsed reply holds comes from that helper.
 */
package com.dalmemex.service.xmpp.iq.group;

import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.utils.DalmemexPacketParserUtils;
import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LeaveGroupIQ extends DalmemexBaseIQ{
	//From Client : <iq type="set" to="[chatroom_jid]"><query xmlns="cz_group#leave"/></iq>
	//To Client :   <query xmlns="cz_group#leave"/><result code="" text=""/>
	public final static String NAME_SPACE = "cz_group#leave";
	/**
	 * Used by the Provider to build replies.
	 */
	public LeaveGroupIQ() {}
	
	public LeaveGroupIQ(String chatRoomId) {
		this.setTo(chatRoomId);
		this.setType(IQ.Type.SET);
	}

	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		if (getType() == Type.SET) {
			// For example, a SET packet to any room gives <query xmlns="cz_group#leave"/> as its
			// only child.
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\"/>");
		} else {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\"/>");
			sb.append(buildResultTag());
		}
		return sb.toString();
	}
	
	public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException,
                XmlPullParserException {
        	String tag = "LeaveGroupIQ";
        	LeaveGroupIQ iq = new LeaveGroupIQ();
            boolean done = false;
            // Starts empty and is updated on each start tag; text events change nothing in this
            // parser.
            String elementName = "";
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                	Log.v(tag,"XmlPullParser.START_TAG");
                	elementName = parser.getName();
                	Log.v(tag,"elementName = ",elementName);
                	// The iq and the parser, still on the result start tag, go to the shared
                	// helper.
                	if(elementName.equals(DalmemexBaseIQ.TAG_RESULT)){
                		DalmemexPacketParserUtils.parseResultTag(tag, iq, parser);
                	}
                } else if (eventType == XmlPullParser.TEXT) {
                	if(elementName.equals(DalmemexBaseIQ.TAG_QUERY)){
                		
                	}
                } else if (eventType == XmlPullParser.END_TAG) {
                	Log.v(tag,"XmlPullParser.END_TAG , element name = ",parser.getName());
                	// The closing result tag, or the closing error tag of an error reply, ends parsing.
                	// The empty query element is passed over.
                	if(parser.getName().equals(DalmemexBaseIQ.TAG_RESULT) || parser.getName().equals("error")){
                		done = true;
                	}
                }
            }
            return iq;
        }
    }
}
