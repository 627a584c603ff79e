/*
 * Builds and parses IQ packets in the "cc_breakdown" namespace that request one page of data for a
 * country. The country-and-page constructor makes a GET to ChatServer.DOMAIN whose query carries
 * country and page child elements, and the single-string constructor holds a reply.
 * getChildElementXML writes the request form while result is empty; otherwise it writes an empty
 * query followed by a sibling result element. The nested Provider fills either form from the
 * incoming stanza.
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

public class DalmemexConnectIQ extends IQ {

    public static final String NAME_SPACE = "cc_breakdown";
    public static final String TAG_QUERY = "query";

    private String result = "";
    private String country = "";
    private String pageNum = "";

    public DalmemexConnectIQ() {

    }

    public DalmemexConnectIQ(String result) {
        this.result = result;
    }

    /**
     * Used both for outgoing requests and by the Provider when no result text arrives, so a parsed
     * packet without a result also gets the domain and the GET type.
     */
    public DalmemexConnectIQ(String country, String pageNum) {
        this.setTo(ChatServer.DOMAIN);
        this.setType(Type.GET);
        this.pageNum = pageNum;
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getPageNum() {
        return pageNum;
    }

    public String getResult() {
        return result;
    }

    private String getCountryTag() {
        return "country";
    }

    private String getPageTag() {
        return "page";
    }

    private String getResultTag() {
        return "result";
    }

    private String getQueryTag() {
        return TAG_QUERY;
    }

    private String getXmlNamespace() {
        return NAME_SPACE;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder responseResultStr = new StringBuilder();
        if (TextUtils.isEmpty(this.result)) {
            // Country and page are inserted without XML escaping, as is the result below, so they
            // must not contain markup characters.
            responseResultStr.append("<" + getQueryTag() + " xmlns=\"" + getXmlNamespace() + "\">");
            responseResultStr.append("<" + getCountryTag() + ">" + getCountry() + "</" + getCountryTag() + ">");
            responseResultStr.append("<" + getPageTag() + ">" + getPageNum() + "</" + getPageTag() + ">");
            responseResultStr.append("</" + getQueryTag() + ">");
        } else {
            responseResultStr.append("<" + getQueryTag() + " xmlns=\"" + getXmlNamespace() + "\"/>");
            responseResultStr.append("<" + getResultTag() + ">" + this.result + "</" + getResultTag() + ">");
        }
        return responseResultStr.toString();
    }

    public static class Provider implements IQProvider {

        public Provider() {

        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean completed = false;
            DalmemexConnectIQ QueryResult = new DalmemexConnectIQ();
            String country = "";
            String page = "";
            // elementName holds the most recently opened tag and is cleared when a tag closes. Text is
            // therefore assigned only by a tag that is still open.
            String elementName = "";
            String result = "";
            int startDepth = parser.getDepth();
            // Set once any start tag lies deeper than the starting element, which lets an empty
            // query be passed over instead of ending the parse.
            boolean queryHasChild = false;

            while (!completed) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.START_TAG");
                    elementName = parser.getName();
                    if (parser.getDepth() > startDepth) {
                        queryHasChild = true;
                    }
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
                    elementName = "";
                    Log.v("DalmemexConnectTotalIQProvider", "XmlPullParser.END_TAG , element name = ", parser.getName());
                    // && binds tighter than ||. Parsing ends at a closing "query" that had child elements,
                    // at any closing "result" or "error", or when the enclosing element closes.
                    if (parser.getName().equals("query") && queryHasChild || parser.getName().equals("result")
                            || parser.getName().equals("error") || parser.getDepth() < startDepth) {
                        completed = true;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    completed = true;
                }
            }
            // A non-empty result takes priority; otherwise the country and page read, possibly
            // empty, build a request-form packet.
            if (!TextUtils.isEmpty(result)) {
                QueryResult = new DalmemexConnectIQ(result);
            } else {
                QueryResult = new DalmemexConnectIQ(country, page);
            }

            return QueryResult;
        }
    }
}
