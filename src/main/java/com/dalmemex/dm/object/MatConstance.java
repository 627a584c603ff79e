package com.dalmemex.dm.object;

/**
 * Event constants used by MAT
 */
public class MatConstance {
	/** register JID */
	public static final int EVENT_ID_REG_JID = 933000892;
	/** SMS verified */
	public static final int EVENT_ID_SMS_VERIFY = 933019346;

	/**
	 * String event names paired with the numeric ids above.
	 */
	public static final String EVENT_REG_JID = "register";
	public static final String EVENT_SMS_VERIFY = "sms_verify";
}
