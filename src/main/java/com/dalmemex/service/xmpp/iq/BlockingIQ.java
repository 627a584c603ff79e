/*
 * Builds and parses IQ packets in the "cz_blocking" namespace. An instance is an outgoing query
 * while result is empty and a reply otherwise, and getChildElementXML picks the element to write
 * from that test. The nested Provider collects the text inside the received element and wraps it
 * in the reply form.
 */
package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;

import org.jivesoftware.smack.packet.IQ;

import com.dalmemex.util.Log;
import java.io.IOException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlockingIQ extends IQ {

    public static final String NAME_SPACE = "cz_blocking";
    public static final String TAG_QUERY = "query";
    public static final String TAG_RESULT = "result";

    private String result = "";
    private String queryContent;

    public BlockingIQ() {

    }

    public BlockingIQ(String result) {
        this.result = result;
    }

    /**
     * The packet is addressed to ChatServer.DOMAIN, but no IQ type is set here, so the Smack IQ
     * default applies.
     */
    public BlockingIQ(String operation, String queryContent) {
        this.setTo(ChatServer.DOMAIN);
        this.queryContent = queryContent;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultTag() {
        return TAG_RESULT;
    }

    public String getElementName() {
        return TAG_QUERY;
    }

    public String getNameSpace() {
        return NAME_SPACE;
    }


    /**
     * queryContent is appended as raw markup, so it must already be valid XML. The result text, by
     * contrast, is HTML-encoded so any markup in it becomes character entities.
     */
    @Override
    public String getChildElementXML() {
        String queryResultStr = null;
        if (TextUtils.isEmpty(this.result)) {
            StringBuilder queryElement = new StringBuilder();
            queryElement.append("<" + getElementName() + " xmlns=\"" + getNameSpace() + "\">");
            queryElement.append(queryContent);
            queryElement.append("</" + getElementName() + ">");
            queryResultStr = queryElement.toString();
        } else {
            StringBuilder responseResultStr = new StringBuilder();
            responseResultStr.append("<" + getResultTag() + " xmlns=\"" + getNameSpace() + "\">");
            responseResultStr.append(TextUtils.htmlEncode(this.result));
            responseResultStr.append("</" + getResultTag() + ">");
            queryResultStr = responseResultStr.toString();
        }
        return queryResultStr;
    }

    public static class Provider implements IQProvider {

        public Provider() {

        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            BlockingIQ blockingIQ = new BlockingIQ();
            int initialDepth = parser.getDepth();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    Log.v("BlockingIQProvider", "XmlPullParser.START_TAG");
                    String elementName = parser.getName();
                    Log.v("BlockingIQProvider", "elementName = ", elementName, " object = ", result);
                } else if (eventType == XmlPullParser.TEXT) {
                    Log.v("BlockingIQProvider", "XmlPullParser.TEXT , text = ", parser.getText());
                    result = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.v("BlockingIQProvider", "XmlPullParser.END_TAG , element name = ", parser.getName());
                    // The loop ends at the closing tag of the child element it started on.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                }
            }
            if (!TextUtils.isEmpty(result)) {
                blockingIQ = new BlockingIQ(result);
            }
            return blockingIQ;
        }
    }
}
