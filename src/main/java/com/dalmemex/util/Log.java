package com.dalmemex.util;

/**
 * The app's logger: android.util.Log with the message given in parts (joined only when the
 * level is logged) and a debug level that ChatServer sets per server stage (1 logs all, 4 only
 * warnings and errors; the levels of android.util.Log less one).
 */
public class Log {

    private static int debugLevel = 1;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void v(String tag, Object... parts) {
        log(android.util.Log.VERBOSE, tag, parts);
    }

    public static void d(String tag, Object... parts) {
        log(android.util.Log.DEBUG, tag, parts);
    }

    public static void i(String tag, Object... parts) {
        log(android.util.Log.INFO, tag, parts);
    }

    public static void w(String tag, Object... parts) {
        log(android.util.Log.WARN, tag, parts);
    }

    public static void e(String tag, Object... parts) {
        log(android.util.Log.ERROR, tag, parts);
    }

    private static void log(int priority, String tag, Object... parts) {
        if (priority - 1 < debugLevel) {
            return;
        }
        StringBuilder message = new StringBuilder();
        Throwable error = null;
        for (Object part : parts) {
            if (part instanceof Throwable && error == null) {
                error = (Throwable) part;
            }
            message.append(part);
        }
        String text = error == null ? message.toString()
                : message + "\n" + android.util.Log.getStackTraceString(error);
        android.util.Log.println(priority, String.valueOf(tag), text);
    }
}
