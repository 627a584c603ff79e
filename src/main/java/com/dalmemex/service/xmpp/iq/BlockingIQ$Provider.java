package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlockingIQ$Provider implements IQProvider {

    public BlockingIQ$Provider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // result keeps only the last text event, including whitespace between tags. Empty text
        // leaves a BlockingIQ with no result, which serialises as a query.
        BlockingIQ blockingIQ = new BlockingIQ();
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
                // The loop ends only at a closing "result" tag.
                if (parser.getName().equals("result")) {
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
