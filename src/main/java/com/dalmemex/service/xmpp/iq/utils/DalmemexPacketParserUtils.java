package com.dalmemex.service.xmpp.iq.utils;

import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class DalmemexPacketParserUtils {

    /**
     * Reads the code and text attributes of the result element the parser stands on into the IQ,
     * without moving the parser. A missing or non-numeric code leaves the IQ's code as it was.
     */
    public static void parseResultTag(String tag, DalmemexBaseIQ iq, XmlPullParser parser) {
        String code = parser.getAttributeValue(null, DalmemexBaseIQ.RESULT_ATTRIBUTE_CODE);
        String text = parser.getAttributeValue(null, DalmemexBaseIQ.RESULT_ATTRIBUTE_TEXT);
        Log.v(tag, "result code = ", code, ", text = ", text);
        if (code != null) {
            try {
                iq.setResultCode(Integer.parseInt(code.trim()));
            } catch (NumberFormatException e) {
                Log.w(tag, "result code is not a number: ", code);
            }
        }
        if (text != null) {
            iq.setResultText(text);
        }
    }
}
