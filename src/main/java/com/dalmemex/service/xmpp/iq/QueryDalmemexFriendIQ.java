package com.dalmemex.service.xmpp.iq;

import android.text.TextUtils;

public class QueryDalmemexFriendIQ extends DalmemexBaseIQ{
    public static final String NAME_SPACE = "cz_fd";

    /**
     * This constructor calls processResultStr without checking for an empty string.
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
        // An empty result gives a bare query element. Otherwise the raw result is wrapped in a
        // result element.
        if (TextUtils.isEmpty(mResultStr))
        {
            responseResultStr.append("<query xmlns=\"" + getNameSpace() + "\"/>");
        }else {
            responseResultStr.append("<result xmlns=\"" + getNameSpace() + "\">");
            responseResultStr.append(mResultStr);
            responseResultStr.append("</result>");
        }
        return responseResultStr.toString();
    }
}
