/*
 * Builds and parses IQ packets in the "cc_overview" namespace, a request with no parameters. The
 * no-argument constructor makes a GET to ChatServer.DOMAIN. A non-empty result makes
 * getChildElementXML write the empty query followed by a result element holding the text. The
 * nested Provider returns a request-form instance unless it reads text inside a result element.
 */
package com.dalmemex.service.xmpp.iq;

import com.dalmemex.util.Log;
import java.io.IOException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;

import org.jivesoftware.smack.packet.IQ;

/**
 * <query xmlns="cc_overview"/>
 * or
 * <query xmlns="cc_overview"/>
 * <result>...</result>
 */
public class DalmemexConnectTotalIQ extends IQ {

    public static final String NAME_SPACE = "cc_overview";
    public static final String TAG_QUERY = "query";

    private String result = "";

    public DalmemexConnectTotalIQ() {
        this.setTo(ChatServer.DOMAIN);
        this.setType(Type.GET);
    }

    /**
     * Sets no destination or type; only the text is recorded.
     */
    public DalmemexConnectTotalIQ(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultTag() {
        return "result";
    }

    public String getElementName() {
        return TAG_QUERY;
    }

    public String getNameSpace() {
        return NAME_SPACE;
    }


    @Override
    public String getChildElementXML() {
        String queryResultStr = null;
        if (TextUtils.isEmpty(this.result)) {
            StringBuilder queryElement = new StringBuilder();
            queryElement.append("<" + getElementName() + " xmlns=\"" + getNameSpace() + "\"/>");
            queryResultStr = queryElement.toString();
        } else {
            StringBuilder responseResultStr = new StringBuilder();
            responseResultStr.append("<" + getElementName() + " xmlns=\"" + getNameSpace() + "\"/>");
            // The result text is inserted without escaping, so any markup in it is sent as markup.
            responseResultStr.append("<" + getResultTag() + ">" + this.result + "</" + getResultTag() + ">");
            queryResultStr = responseResultStr.toString();
        }
        return queryResultStr;
    }

    public static class Provider implements IQProvider {

        public Provider() {

        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            DalmemexConnectTotalIQ QueryResult = new DalmemexConnectTotalIQ();
            boolean completed = false;
            String elementName = "";
            int startDepth = parser.getDepth();
            while (!completed) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.START_TAG");
                    elementName = parser.getName();
                    Log.v("DalmemexConnectTotalIQProvider", "elementName = ", elementName);

                } else if (eventType == XmlPullParser.TEXT) {
                    if (elementName.equals("result")) {
                        Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.TEXT , text = ", parser.getText());
                        QueryResult = new DalmemexConnectTotalIQ(parser.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.END_TAG , element name = ", parser.getName());
                    // Parsing ends at a closing "result" or "error" tag, when the enclosing element
                    // closes, or at the end of the document.
                    if (parser.getName().equals("result") || parser.getName().equals("error")
                            || parser.getDepth() < startDepth) {
                        completed = true;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    completed = true;
                }
            }
            return QueryResult;
        }
    }
}
