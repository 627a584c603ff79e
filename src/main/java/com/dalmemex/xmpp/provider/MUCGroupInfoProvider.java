/*
 * Parses a muc#groupinfo query reply into a MUCGroupInfo by stepping through parser events until
 * an end tag named query. The children subject, icon, thumbnail and timestamp are read with
 * nextText and passed to the matching setter. nextText leaves the parser on that child's end tag,
 * and each tag the loop itself sees is logged at debug level.
 */
package com.dalmemex.xmpp.provider;

import android.util.Log;

import com.dalmemex.xmpp.packet.MUCGroupInfo;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MUCGroupInfoProvider implements IQProvider {

    @Override
    public IQ parseIQ(final XmlPullParser parser) throws IOException, XmlPullParserException {
        final String _TAG   = "MUCGroupInfo";

        MUCGroupInfo ret    = new MUCGroupInfo();
        final String END    = "query";
        boolean done        = false;

        while (done == false) {
            final int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                final String tag = parser.getName();

                Log.d(_TAG, "<" + tag + ">");

                // nextText returns an empty string for an empty child, and the setter stores it
                // because it ignores only null.
                if (tag.equals("subject")) {
                    ret.setSubject(parser.nextText());
                }
                else if (tag.equals("icon")) {
                    ret.setIcon(parser.nextText());
                }
                else if (tag.equals("thumbnail")) {
                    ret.setThumbnail(parser.nextText());
                }
                else if (tag.equals("timestamp")) {
                    boolean success     = false;
                    final String tsStr  = parser.nextText();
                    Date ts             = null;

                    // success is set only after parseDate returns, so a ParseException leaves it
                    // false and the finally block substitutes new Date(0), the epoch.
                    try {
                        ts = XmppDateTime.parseDate(tsStr);
                        success = true;
                    }
                    catch (ParseException e) {
                        // fall back to the epoch below
                    }
                    finally {
                        if (!success) {
                            ts = new Date(0);
                        }
                    }

                    ret.setTimestamp(ts);
                }
                else {
                    // skip tags without a handler
                    try {
                        // Consumes the text of an unhandled child. The exception is swallowed so
                        // that a child holding nested elements does not abort parsing.
                        parser.nextText();
                    }
                    catch (Exception e) {
                        // nextText fails when the tag has no text content
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                final String tag = parser.getName();

                Log.d(_TAG, "</" + tag + ">");

                // Only the end of query stops the loop; the end tags of other children pass
                // through.
                if (tag.equals(END)) {
                    done = true;
                }
            }
        }

        return ret;
    }
}
