/*
 * Asks the server when a list of users was last online, and carries the server's reply. The list
 * constructor makes a GET packet whose query holds the Gson JSON of a GetLastSeenRequest. The
 * no-argument constructor makes a RESULT packet that the nested Provider fills from incoming XML.
 * getChildElementXML picks its output by type, so the same class writes both the request form and
 * the reply form. The reply body stays as raw text in mResultBody for callers to decode.
 */
package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.client.model.request.iq.GetLastSeenRequest;
import com.dalmemex.service.xmpp.iq.utils.DalmemexPacketParserUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DalmemexLastOnlineIQ extends DalmemexBaseIQ{

	public final static String NAME_SPACE = "cz_last";
	/**
	 * Set only by the list constructor, so it is null on packets built by the Provider.
	 */
	private GetLastSeenRequest lastSeenRequest;
	
	public DalmemexLastOnlineIQ(List<String> ids){
		super();
		setType(IQ.Type.GET);
		lastSeenRequest = new GetLastSeenRequest(ids);
	}
	
	public DalmemexLastOnlineIQ(){
		super();
		setType(IQ.Type.RESULT);
	}
	
	@Override
	public String getNameSpace() {
		return NAME_SPACE;
	}

	private String requestJson(){
		return GsonHelper.toJson(lastSeenRequest);
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		// Any type other than GET, including SET and ERROR, falls through to the reply form.
		if (getType() == Type.GET) {
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\">");
			sb.append(requestJson());
			sb.append("</"+DalmemexBaseIQ.TAG_QUERY+">");
		}else{
			sb.append("<"+DalmemexBaseIQ.TAG_QUERY+" xmlns=\"" + getNameSpace() + "\"/>");
			sb.append("<").append(DalmemexBaseIQ.TAG_RESULT).append(" ").append(DalmemexBaseIQ.RESULT_ATTRIBUTE_CODE);
			sb.append("=\"" + getResultCode() + "\"");
			if (!TextUtils.isEmpty(getResultText())) {
				sb.append(" ").append(DalmemexBaseIQ.RESULT_ATTRIBUTE_TEXT).append("=\"");
				sb.append(TextUtils.htmlEncode(getResultText())).append("\"");
			}
			// Unlike buildResultTag, the reply form wraps a non-empty body, as in <query
			// xmlns="cz_last"/><result code="200">body</result>; with no body the result tag
			// self-closes.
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
        	String tag = "DalmemexLastOnlineIQ";
        	DalmemexLastOnlineIQ iq = new DalmemexLastOnlineIQ();
            boolean done = false;
            // Starts empty, so text read before the loop's first start tag is credited to no
            // element. After that, each text event goes to the most recently opened element.
            String elementName = "";
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                	Log.v(tag,"XmlPullParser.START_TAG");
                	elementName = parser.getName();
                	Log.v(tag,"elementName = ",elementName);
					// The iq and the parser, still positioned on the result start tag, go to
					// DalmemexPacketParserUtils.parseResultTag.
					if(elementName.equals(DalmemexBaseIQ.TAG_RESULT)){
                		DalmemexPacketParserUtils.parseResultTag(tag, iq, parser);
                	}
                } else if (eventType == XmlPullParser.TEXT) {
                	if(elementName.equals(DalmemexBaseIQ.TAG_RESULT)) {
                		Log.v(tag,"XmlPullParser.TEXT , text = ",parser.getText());
                		iq.setResultBody(parser.getText());
                	}
                	if(elementName.equals(DalmemexBaseIQ.TAG_QUERY)){
                		iq.setQueryString(parser.getText());
                	}
                } else if (eventType == XmlPullParser.END_TAG) {
                	Log.v(tag,"XmlPullParser.END_TAG , element name = ",parser.getName());
                	// The closing result tag, or the closing error tag of an error reply, ends the
                	// loop, as does the end of the document. A closing query tag does not.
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
