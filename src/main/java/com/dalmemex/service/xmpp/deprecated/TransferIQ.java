/*
 * Builds and parses IQ packets in the "cz_transfer" namespace that carry a JSON payload as element
 * text. The two-argument constructor makes a GET with number and auth code only. The four-argument
 * constructor makes a SET that also carries option flags. Both serialise through buildJsonQuery
 * into mQueryStr, which getChildElementXML wraps in a query element. The single-string constructor
 * and the nested Provider represent a server reply: the text goes to mResultStr and to
 * processResultStr from DalmemexBaseIQ, and with no query string the packet serialises as a result
 * element.
 */
package com.dalmemex.service.xmpp.deprecated;

import android.text.TextUtils;

import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferIQ extends DalmemexBaseIQ {
    public static final String NAME_SPACE = "cz_transfer";
    public static final int KEEP_GROUP_CHATS = 0;
    public static final int NOT_KEEP_GROUP_CHATS = 1;
    public static final int NOT_SHARE_BLOCKLIST = 0;
    public static final int SHARE_BLOCKLIST = 1;

    public TransferIQ() {
    }

    /*
     * 发送 query auth code IQ请求。
     * num, and auth_code 是 JSONObject 的key
     */
    public TransferIQ(String num, String auth_code) {
        this.num = num;
        this.auth_code = auth_code;

        this.setTo(DOMAIN);
        this.setType(Type.GET);
        // Passing -1 for both flags keeps the "option" object out of the GET payload entirely.
        mQueryStr = buildJsonQuery(num, auth_code, -1, -1);
    }

    /*
     * 发送 set auth code IQ请求。
     * num, auth_code, option, share_b_list, leave_gp 是 JSONObject 的 key
     * share_b_list : 是否分享Blocklist列表。 应该输入整型。// 1 or 0
     * 负数的 share_b_list 或 leave_gp 不会写入 option。
     */
    public TransferIQ(String num, String auth_code, int shareBlockList, int leaveGroupChats)
    {
        this.num = num;
        this.auth_code = auth_code;
        this.share_b_list = shareBlockList;
        this.leave_gp = leaveGroupChats;

        this.setTo(DOMAIN);
        this.setType(Type.SET);
        // A negative flag here also drops its key, so either option can be sent alone.
        mQueryStr = buildJsonQuery(num, auth_code, shareBlockList, leaveGroupChats);
     }

    /**
     * An empty or null reply is stored but not processed.
     */
    public TransferIQ(String mResultStr) {
        this.mResultStr = mResultStr;
        if (!TextUtils.isEmpty(mResultStr))
            processResultStr(mResultStr);
    }

    /*
     * NAME_SPACE , "cz_transfer" 是 IQ 命名空间
     */
    @Override
    public String getChildElementXML() {
        // The JSON text is escaped for XML so quotes and angle brackets in it cannot break the
        // stanza. The query form is chosen whenever mQueryStr is non-empty.
        StringBuilder queryElement = new StringBuilder();
        if (!TextUtils.isEmpty(mQueryStr)) {
            queryElement.append("<query" + XML_NS + "\"" + NAME_SPACE + "\">");
            queryElement.append(StringUtils.escapeForXML(mQueryStr));
            queryElement.append("</query>");
        } else {
            queryElement.append("<result" + XML_NS + "\"" + NAME_SPACE + "\">");
            queryElement.append(StringUtils.escapeForXML(mResultStr));
            queryElement.append("</result>");
        }
        return queryElement.toString();
    }

    /**
     * These fields record the constructor arguments, but buildJsonQuery reads its parameters
     * rather than these fields. The defaults apply only to instances from the no-argument or reply
     * constructors.
     */
    private String num;
    private String auth_code;
    private int share_b_list = SHARE_BLOCKLIST;
    private int leave_gp = NOT_KEEP_GROUP_CHATS;

    private final String authCodeKey = "auth_code";
    private final String shareBlocklistKey = "share_b_list";
    private final String leaveGroupKey = "leave_gp";
    private final String optionKey = "option";
    private final String numKey = "num";

    /**
     * Example: ("123", "abc", 1, -1) gives an object with num "123", auth_code "abc" and option
     * {share_b_list: 1}; with both flags negative, option is omitted. A JSONException is printed,
     * and whatever was added before it is returned.
     */
    private String buildJsonQuery(String num, String auth_code, int share_b_list, int leave_gp) {
        JSONObject queryContent = new JSONObject();
        JSONObject optionContent = new JSONObject();
        try {
            queryContent.put(numKey, num);
            queryContent.put(authCodeKey, auth_code);
            if (share_b_list >= 0)
                optionContent.put(shareBlocklistKey, share_b_list);
            if (leave_gp >= 0)
                optionContent.put(leaveGroupKey, leave_gp);
            if (optionContent.length() > 0)
                queryContent.put(optionKey, optionContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return queryContent.toString();
    }

    @Override
    public String getNameSpace() {
        return NAME_SPACE;
    }

    public static class Provider implements IQProvider {

        public Provider() {
            super();
        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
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
                    if (parser.getName().equals("result")) {
                        done = true;
                    }
                }
            }
            return dalmemexIQ;
        }

    }
}
