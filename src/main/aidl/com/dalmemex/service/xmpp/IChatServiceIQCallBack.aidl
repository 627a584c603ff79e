package com.dalmemex.service.xmpp;

import com.dalmemex.service.xmpp.IQResponse;

interface IChatServiceIQCallBack {
    void onReceiveIQ(in IQResponse response);
}
