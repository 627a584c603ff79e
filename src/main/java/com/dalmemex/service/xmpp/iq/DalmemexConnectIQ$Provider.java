package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <query xmlns="cc_breakdown">
 *      <country>us</country>
 *      <page>1</page>
 * </query>
 *      or
 * <result>...</result>
 */
public class DalmemexConnectIQ$Provider implements IQProvider {

    public DalmemexConnectIQ$Provider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean completed = false;
        DalmemexConnectIQ QueryResult = new DalmemexConnectIQ();
        String country = "";
        String page = "";
        // elementName holds the most recently opened tag. Text is therefore assigned by that tag,
        // including whitespace that follows its closing tag.
        String elementName = "";
        String result = "";

        while (!completed) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.START_TAG");
                elementName = parser.getName();
                Log.v("DalmemexConnectTotalIQProvider", "elementName = ", elementName);

            } else if (eventType == XmlPullParser.TEXT) {
                if (elementName.equals("result")) {
                    Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.TEXT , text = ", parser.getText());
                    result = parser.getText();
                } else if (elementName.equals("country")) {
                    country = parser.getText();
                } else if (elementName.equals("page")) {
                    page = parser.getText();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.END_TAG , element name = ", parser.getName());
                // && binds tighter than ||. Parsing ends at a closing "query" only once country is
                // set, or at any closing "result".
                if (parser.getName().equals("query") && !TextUtils.isEmpty(country) || parser.getName().equals("result")) {
                    completed = true;
                }
            }
        }
        // A non-empty result yields a response IQ. Otherwise a query is rebuilt from the parsed
        // country and page, addressed to the server with type GET.
        if (!TextUtils.isEmpty(result)) {
            QueryResult = new DalmemexConnectIQ(result);
        } else {
            QueryResult = new DalmemexConnectIQ(country, page);
        }

        return QueryResult;
    }
}
