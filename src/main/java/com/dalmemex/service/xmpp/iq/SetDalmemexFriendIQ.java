/*
 * Sends a friend-list change to the server as JSON inside an IQ query element, and reads the
 * server's replies back. The action-and-list constructor turns both values into the inherited
 * mQueryStr, addresses the packet to DOMAIN and marks it SET. getChildElementXML then wraps
 * mQueryStr in a query element, or, when mQueryStr is empty, wraps mResultStr in a result element.
 * Provider walks the incoming XML until the closing result tag. It builds an instance from result
 * text and passes any query text to setQueryString.
 */
package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetDalmemexFriendIQ extends DalmemexBaseIQ {

    public static final String NAME_SPACE = "cz_fd";

    private final String idsKey = "ids";
    private final String actKey = "act";
    private String action;
    private List<String> friendIds;

    public SetDalmemexFriendIQ() {
    }

    /**
     * Stores the reply text before handing it to processResultStr, so mResultStr is set even if
     * that call only reads it.
     */
    public SetDalmemexFriendIQ(String result) {
        this.mResultStr = result;
        processResultStr(this.mResultStr);
    }

    /**
     * The payload is fixed here from both arguments; later changes to the list do not reach it,
     * and only setQueryString replaces it afterwards.
     */
    public SetDalmemexFriendIQ(String action, List<String> friendIds) {
        this.action = action;
        this.friendIds = friendIds;
        mQueryStr = buildJson();

        setTo(DOMAIN);
        setType(Type.SET);
    }

    public String getNameSpace() {
        return NAME_SPACE;
    }

    @Override
    public void setQueryString(String jsonStrs) {
        this.mQueryStr = jsonStrs;
    }

    private String buildJson() {
        JSONObject json = new JSONObject();
        try {
            // Example: friendIds ["a","b"] with action "add" yields an object holding ids
            // ["a","b"] and act "add".
            json.put(idsKey, new JSONArray(friendIds));
            json.put(actKey, action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        // TextUtils.isEmpty treats null as empty, so an instance with no query text, such as one
        // built from a reply, is written as a result element.
        if (!TextUtils.isEmpty(mQueryStr)) {
            sb.append("<query xmlns=\"" + getNameSpace() + "\">");
            sb.append(mQueryStr);
            sb.append("</query>");
        } else {
            sb.append("<result xmlns=\"" + getNameSpace() + "\">");
            sb.append(mResultStr);
            sb.append("</result>");
        }
        return sb.toString();
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean done = false;
            // Returned unchanged if no non-empty text follows a result or query start tag.
            SetDalmemexFriendIQ iq = new SetDalmemexFriendIQ();
            String value = "";
            String name = "";

            // name is captured at a start tag before advancing, so only the text event that directly
            // follows it is matched to the element that encloses it. The loop ends only at a closing result tag.
            while (!done) {
                name = parser.getEventType() == XmlPullParser.START_TAG ? parser.getName() : "";
                value = "";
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
                        // This replaces the whole instance. Query text seen before the result text
                        // is dropped, and query text seen after it goes onto the new instance.
                        iq = new SetDalmemexFriendIQ(value);
                    } else if ("query".equals(name)) {
                        iq.setQueryString(value);
                    }
                }
            }

            return iq;
        }
    }
}
