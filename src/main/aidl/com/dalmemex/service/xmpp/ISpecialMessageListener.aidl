package com.dalmemex.service.xmpp;

import com.dalmemex.service.xmpp.IMessage;

interface ISpecialMessageListener {
    void onReceiveSpecialMessage(in IMessage message);
}
