package com.dalmemex.service.xmpp.iq;

import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DalmemexConnectTotalIQ$Provider implements IQProvider {

    public DalmemexConnectTotalIQ$Provider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts as a request-style IQ. Only text whose latest opened tag is "result" replaces it,
        // and the last such text wins.
        DalmemexConnectTotalIQ QueryResult = new DalmemexConnectTotalIQ();
        boolean completed = false;
        String elementName = "";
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
                // Parsing ends only at a closing "result" tag, so a reply without one keeps the
                // parser reading.
                if (parser.getName().equals("result")) {
                    completed = true;
                }
            }
        }
        return QueryResult;
    }
}
