/*
 * A checked exception that carries a message and, optionally, the underlying cause.
 */
package com.dalmemex.exceptions;

public class MyXMPPException extends Exception {
	private static final long serialVersionUID = 1L;

	public MyXMPPException(String message) {
		super(message);
	}

	public MyXMPPException(String message, Throwable cause) {
		super(message, cause);
	}

}
