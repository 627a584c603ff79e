/*
 * Supplies the fixed numeric code used for a connection error.
 */
package com.dalmemex.bate.app.chatsocket.exception;

public class ErrorConstants {

	/**
     * Connection errors.
     */

    public static int getConnectionError(){
           // Always returns 1; callers comparing error codes depend on this value staying fixed.
           return 1;
    }
}
