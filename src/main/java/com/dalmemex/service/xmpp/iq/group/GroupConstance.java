/*
 * Key names used in the group JSON payloads, plus the namespace prefix the group IQs share, as in
 * cz_group# followed by create.
 */
package com.dalmemex.service.xmpp.iq.group;

public class GroupConstance {
	public static final String ICON = "group_image_url";
	public static final String THUMBNAIL = "group_thumbnail_url";
	public static final String SUBJECT = "subject";
	public static final String MEMBERS = "members";
	public static final String ADMIN = "admin";
	public static final String USER_ID = "user_id";
	public static final String GROUP_NAME_SPACE_BASE = "cz_group#";
	public static final String HOST = "host";
}
