package com.dalmemex.service.xmpp.deprecated;

import android.text.TextUtils;

import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransferIQ$Provider implements IQProvider {

    public TransferIQ$Provider() {
        super();
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Only text containing "resp" replaces the empty TransferIQ, and the last such text wins.
        // Any other text is ignored.
        TransferIQ dalmemexIQ = new TransferIQ();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                Log.v("TransferIQProvider", "XmlPullParser.START_TAG");
                String elementName = parser.getName();
                Log.v("TransferIQProvider", "elementName = ", elementName);

            } else if (eventType == XmlPullParser.TEXT) {
                String result = parser.getText();
                if (!TextUtils.isEmpty(result)) {
                    if (result.contains("resp"))
                        dalmemexIQ = new TransferIQ(result);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.v("TransferIQProvider", "XmlPullParser.END_TAG , element name = ", parser.getName());
                // Only a closing "result" tag ends the loop. A reply without one keeps the parser
                // reading.
                if (parser.getName().equals("result")) {
                    done = true;
                }
            }
        }
        return dalmemexIQ;
    }

}
