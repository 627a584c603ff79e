/*
 * A checked exception whose message carries the malformed address string as given.
 */
package com.dalmemex.exceptions;

public class MyXMPPAdressMalformedException extends Exception {
	public MyXMPPAdressMalformedException(String malformedString) {
		super(malformedString);
	}

	private static final long serialVersionUID = 1L;

}
