/*
 * Names three server reply status codes as public static ints that are not final.
 */
package com.dalmemex.util;

public class ServerReplyUtils {
    public static int OK = 200;
    public static int INPUT_ERROR = 402;
    public static int INTERNAL_SERVER_ERROR = 500;
}
