package com.dalmemex.service.xmpp;

parcelable IMessage;
