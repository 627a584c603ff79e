package com.dalmemex.service.xmpp;

parcelable IQResponse;
