/*
 * Walks the parser forward from the extension's start tag to its matching end tag. It first builds
 * the extension from the type attribute and then fills the extension's values from each child
 * element's text.
 */
package com.dalmemex.xmpp.extension;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a "cz" element into DalmemexPacketExtension, storing each child element as a flat name/text
 * pair.
 */
public class DalmemexPacketExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {

        String msgTypeStr = parser.getAttributeValue(null, DalmemexExtension.TAG_MESSAGE_TYPE);
        DalmemexPacketExtension czExtension =
                new DalmemexPacketExtension(DalmemexExtension.TAG_APP, DalmemexExtension.PACKET_EXTENSION_NAMESPACE, msgTypeStr);

        boolean done = false;

        while (done == false) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();

                // A self-closing child is stored with an empty string, so its name is still
                // present.
                if (parser.isEmptyElementTag()) {
                    czExtension.setValue(tagName, "");
                }
                else {
                    // Reads one event past the child's start tag and stores it only if it is text.
                    // A child that opens and closes with no text records no value, and a repeated
                    // child name keeps the last text.
                    if (parser.next() == XmlPullParser.TEXT) {
                        czExtension.setValue(tagName, parser.getText());
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                String tagName = parser.getName();

                if (tagName.equals(DalmemexExtension.TAG_APP)) {
                    done = true;
                }
            }
        }

        return czExtension;
    }
}
