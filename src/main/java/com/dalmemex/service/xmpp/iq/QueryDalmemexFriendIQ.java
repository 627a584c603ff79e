/*
 * Builds and parses IQ packets in the "cz_fd" namespace. The no-argument constructor makes a
 * parameterless GET to DOMAIN that serialises as an empty query element. The string constructor
 * holds a reply, passes it to processResultStr from DalmemexBaseIQ, and serialises it inside a
 * result element.
 */
package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.util.Log;
import java.io.IOException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryDalmemexFriendIQ extends DalmemexBaseIQ{
    public static final String NAME_SPACE = "cz_fd";

    /**
     * processResultStr is called even for null or empty text; no emptiness check is made here.
     */
    public QueryDalmemexFriendIQ(String strResult)
    {
        mResultStr = strResult;
        processResultStr(mResultStr);
    }

    public QueryDalmemexFriendIQ()
    {
        this.setTo(DOMAIN);
        this.setType(Type.GET);
    }


    public String getNameSpace()
    {
        return NAME_SPACE;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder responseResultStr = new StringBuilder();
        if (TextUtils.isEmpty(mResultStr))
        {
            responseResultStr.append("<query xmlns=\"" + getNameSpace() + "\"/>");
        }else {
            responseResultStr.append("<result xmlns=\"" + getNameSpace() + "\">");
            // The reply text is appended as is, with no XML escaping.
            responseResultStr.append(mResultStr);
            responseResultStr.append("</result>");
        }
        return responseResultStr.toString();
    }

    public static class Provider implements IQProvider {
        private final static String TAG = "QueryDalmemexFriendIQ";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean completed = false;
            QueryDalmemexFriendIQ QueryResult = new QueryDalmemexFriendIQ();
            String result = "";
            while (!completed) {

                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    result = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.v(TAG, "XmlPullParser.END_TAG , element name = ", parser.getName());
                    if (parser.getName().equals("result")) {
                        if (!TextUtils.isEmpty(result)) {
                            QueryResult = new QueryDalmemexFriendIQ(result);
                        }
                        completed = true;
                    }
                }
            }
            return QueryResult;
        }
    }
}
