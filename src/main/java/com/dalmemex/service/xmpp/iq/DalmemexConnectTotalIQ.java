package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;

import org.jivesoftware.smack.packet.IQ;

/**
 * <query xmlns="cc_overview"/>
 * or
 * <query xmlns="cc_overview"/>
 * <result>...</result>
 */
public class DalmemexConnectTotalIQ extends IQ {

    public static final String NAME_SPACE = "cc_overview";
    public static final String TAG_QUERY = "query";

    private String result = "";

    /**
     * The no-argument constructor is the outgoing request, addressed to the server with type GET.
     * The result constructor sets neither.
     */
    public DalmemexConnectTotalIQ() {
        this.setTo(ChatServer.DOMAIN);
        this.setType(Type.GET);
    }

    public DalmemexConnectTotalIQ(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultTag() {
        return "result";
    }

    public String getElementName() {
        return TAG_QUERY;
    }

    public String getNameSpace() {
        return NAME_SPACE;
    }


    @Override
    public String getChildElementXML() {
        String queryResultStr = null;
        // Both forms start with the empty "cc_overview" query element. A non-empty result adds a
        // sibling result element holding the raw text.
        if (TextUtils.isEmpty(this.result)) {
            StringBuilder queryElement = new StringBuilder();
            queryElement.append("<" + getElementName() + " xmlns=\"" + getNameSpace() + "\"/>");
            queryResultStr = queryElement.toString();
        } else {
            StringBuilder responseResultStr = new StringBuilder();
            responseResultStr.append("<" + getElementName() + " xmlns=\"" + getNameSpace() + "\"/>");
            responseResultStr.append("<" + getResultTag() + ">" + this.result + "</" + getResultTag() + ">");
            queryResultStr = responseResultStr.toString();
        }
        return queryResultStr;
    }
}
