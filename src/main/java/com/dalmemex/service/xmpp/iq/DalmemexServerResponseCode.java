package com.dalmemex.service.xmpp.iq;

/**
 * Codes carried in an IQ's result code. Most follow HTTP classes, but 402 here means a wrong
 * username or password, and 600 lies outside HTTP for XMPP-level errors.
 */
public class DalmemexServerResponseCode {
	//Status code definitions
	
	public static final int GENERAL_NOTICE      = 100;
	
	/**
	 * Notices sit below the 200 success range, so a success check over 200 to 299 leaves them out.
	 */
	public static final int IMPORTANT_NOTICE    = 101;
	
	//HTTP status code 200s, success
	
	//200 OK Standard response for successful HTTP requests. The actual response will depend on the request method used. 
	//In a GET request, the response will contain an entity corresponding to the requested resource. In a POST request 
	//the response will contain an entity describing or containing the result of the action.
	public static final int STATUS_OK           =  200;
	
	//201 Created The request has been fulfilled and resulted in a new resource being created.
	public static final int STATUS_OK_CREATED   =  201;
	
	//202 Accepted The request has been accepted for processing, but the processing has not been completed. 
	//The request may or may not eventually be acted upon, as it may be disallowed when processing actually 
	//takes place. There is no facility in HTTP to re-send an asynchronous request with the result of processing 
	//at a later time.
	public static final int STATUS_ACCEPTED     =  202;
	
	//HTTP status code 400s, clients error (client seems have errors)
	public static final int ERROR_BAD_REQUEST                  = 400;
	
	//401 Unauthorized Similar to 403 Forbidden, but specifically for use when authentication is required and 
	//has failed or has not yet been provided. The response must include a WWW-Authenticate header field containing 
	//a challenge applicable to the requested resource. See Basic access authentication and Digest access authentication.
	public static final int ERROR_NOT_AUTHORIZED               = 401;

	//402 Incorrect Username or Password This is for identification error of Username or password in login process
	public static final int ERROR_INCORRECT_USERNAME_OR_PASSWORD = 402;
	
	//403 Forbidden The request was a legal request, but the server is refusing to respond to it. Unlike a 401 
	//Unauthorized response, authenticating will make no difference.
	public static final int ERROR_FORRBIDEEN                   = 403;
	
	//404 Not Found The requested resource could not be found but may be available again in the future. 
	//Subsequent requests by the client are permissible.
	public static final int ERROR_USER_OR_CHATROOM_NOT_FOUND   = 404;
	
	//HTTP status code 500s, server errors (server seems have errors)
	public static final int INTERNAL_SERVER_ERROR = 500; 
	
	// XMPP server response error
	public static final int XMPP_ERROR	= 600;
}
