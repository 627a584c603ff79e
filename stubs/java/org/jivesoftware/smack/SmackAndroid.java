// Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid (not the library): readies Smack once
// per process; on the JVM that is loading its configuration (and with it the providers it names).
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {

    private static SmackAndroid instance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            SmackConfiguration.getVersion();
            instance = new SmackAndroid();
        }
        return instance;
    }
}
