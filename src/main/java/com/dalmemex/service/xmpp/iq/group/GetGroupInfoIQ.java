/*
 * Requests a group's info and holds the reply. The room constructor addresses a GET packet whose
 * query element is always empty, so the room is chosen only by the to address. Replies are written
 * and read with the server's JSON kept as the text of the result element. getChildElementXML puts
 * mResultBody inside result, and the Provider copies result text into mResultBody.
 */
package com.dalmemex.service.xmpp.iq.group;

import android.text.TextUtils;

import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.utils.DalmemexPacketParserUtils;
import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetGroupInfoIQ extends DalmemexBaseIQ{
	//Client send：<iq to='[group_id]' type='get'><query xmlns="cz_group#info"/></iq>
	//Server return：<iq type="result" to=""><query xmlns="cz_group#info"/><result code="" text="">[Group_info_json]</result></iq>
	public final static String NAME_SPACE = "cz_group#info";
	/**
	 * Sets no type or address; the Provider builds replies through it.
	 */
	public GetGroupInfoIQ() {}
	
	public GetGroupInfoIQ(String chatRoomId) {
		//Get chatRoomInfo
		this.setTo(chatRoomId);
		this.setType(IQ.Type.GET);
	}


	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		if (getType() == Type.GET) {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\"/>");
		} else {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\"/>");
			sb.append("<").append(DalmemexBaseIQ.TAG_RESULT).append(" ").append(DalmemexBaseIQ.RESULT_ATTRIBUTE_CODE);
			sb.append("=\"" + getResultCode() + "\"");
			if (!TextUtils.isEmpty(getResultText())) {
				sb.append(" ").append(DalmemexBaseIQ.RESULT_ATTRIBUTE_TEXT).append("=\"");
				sb.append(TextUtils.htmlEncode(getResultText())).append("\"");
			}
			if (!TextUtils.isEmpty(mResultBody)) {
				sb.append(">");
				sb.append(mResultBody);
				sb.append("</"+DalmemexBaseIQ.TAG_RESULT+">");
			}else{
				sb.append("/>");
			}
		}
		return sb.toString();
	}
    
	public static class Provider implements IQProvider {
    	@Override
    	public IQ parseIQ(XmlPullParser parser) throws IOException,
    			XmlPullParserException {
    		String tag = "GetGroupInfoIQ";
    		GetGroupInfoIQ iq = new GetGroupInfoIQ();
    		boolean done = false;
    		// Starts empty, so only text after a start tag seen inside the loop is credited to an
    		// element.
    		String elementName = "";
    		while (!done) {
    			int eventType = parser.next();
    			if (eventType == XmlPullParser.START_TAG) {
                	Log.v(tag,"XmlPullParser.START_TAG");
                	elementName = parser.getName();
                	Log.v(tag,"elementName = ",elementName);
                	if(elementName.equals(DalmemexBaseIQ.TAG_RESULT)){
                		// The iq and the parser, still on the result start tag, go to the shared
                		// helper before the result text is read.
                		DalmemexPacketParserUtils.parseResultTag(tag, iq, parser);
                	}
    			} else if (eventType == XmlPullParser.TEXT) {
    				if(elementName.equals(DalmemexBaseIQ.TAG_QUERY)){
                		
                	}
    				// The body is taken from the text event inside result, overwriting any earlier
    				// value.
    				if(elementName.equals(DalmemexBaseIQ.TAG_RESULT)) {
                		iq.setResultBody(parser.getText());
                	}
    			} else if (eventType == XmlPullParser.END_TAG) {
                	Log.v(tag,"XmlPullParser.END_TAG , element name = ",parser.getName());
                	// The closing result tag, or the closing error tag of an error reply, ends
                	// parsing, so text inside result is read before the loop stops.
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
