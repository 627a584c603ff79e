package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;

import org.jivesoftware.smack.packet.IQ;

/**
 * "cc_breakdown" IQ. It is either a query carrying country and page, or a response in which an
 * empty query element is followed by a result element.
 */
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
     * Country and page are inserted without escaping. For example, ("us", "1") gives <query
     * xmlns="cc_breakdown"><country>us</country><page>1</page></query>.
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
        // A non-empty result selects the response form, with the result text placed raw in a
        // sibling element.
        if (TextUtils.isEmpty(this.result)) {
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

}
