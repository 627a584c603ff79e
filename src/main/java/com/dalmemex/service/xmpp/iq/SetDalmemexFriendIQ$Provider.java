package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a cz_fd reply. Text under result creates a new IQ from that text; text under query becomes
 * the query string of the current IQ.
 */
public class SetDalmemexFriendIQ$Provider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean done = false;
        SetDalmemexFriendIQ iq = new SetDalmemexFriendIQ();
        String value = "";
        String name = "";

        // name is captured before advancing, so the text event that follows is matched to the
        // element that encloses it. The loop ends only at a closing result tag.
        while (!done) {
            name = parser.getName();
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                value = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("result")) {
                    done = true;
                }
            }
            if (!TextUtils.isEmpty(value)) {
                if ("result".equals(name)) {
                    iq = new SetDalmemexFriendIQ(value);
                } else if ("query".equals(name)) {
                    iq.setQueryString(value);
                }
            }
        }

        return iq;
    }
}
