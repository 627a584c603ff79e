/*
 * Registers MUCGroupInfoProvider with Smack, so incoming query elements in the muc#groupinfo
 * namespace parse into MUCGroupInfo.
 */
package com.dalmemex.xmpp.provider;

import org.jivesoftware.smack.provider.ProviderManager;

public class DalmemexProviderManager {

    public static void initDalmemexCustomProvider() {
        ProviderManager.addIQProvider(
                "query",
                "http://jabber.org/protocol/muc#groupinfo",
                new MUCGroupInfoProvider());
    }
}
