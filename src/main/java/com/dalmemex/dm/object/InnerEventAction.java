package com.dalmemex.dm.object;

/**
 * Event Action defined
 */
public class InnerEventAction {
	/** register action */
	public final static String ACTION_REGISTER = "reg";
	/** delete action */
	public final static String ACTION_DELETE = "del";
	/** transfer action */
	public final static String ACTION_TRANSFER = "trans";

	/** action for dalmemex transfer get */
	public final static String ACTION_TRANSFER_GET = "get";
	/** action for dalmemex transfer set */
	public final static String ACTION_TRANSFER_SET = "set";
	/** action for dalmemex transfer retrieve */
	public final static String ACTION_TRANSFER_RETRIEVE = "rtv";
}
