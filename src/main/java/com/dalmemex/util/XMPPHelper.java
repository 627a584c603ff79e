/*
 * String helpers for XMPP identifiers of the form local@domain/resource. They split full JIDs into
 * their parts, validate ids and JIDs against case-insensitive character-class regexes, and
 * classify ids by fixed markers: the "grp-" prefix, a domain containing "g." and the presence of
 * '-'. All methods are static and keep no state.
 */
package com.dalmemex.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Pattern;

public class XMPPHelper
{
	public static final String GROUP_ID_PREFIX = "grp-";
	public static final String GROUP_JED_IDENTIFY = "g.";
	
	public static String getUuidFromJid(String jid)
	{
		int index = jid.indexOf('@');
		if (index > 0)
			jid = jid.substring(0, index);
		return validUuid(jid) ? jid : "";
	}
	
	public static boolean validUuid(String profileId)
	{
		return !TextUtils.isEmpty(profileId) ? Pattern.compile("(?i)[a-z0-9\\-_\\.]++").matcher(profileId).matches() : false;
	}
	
	public static boolean validJid(String jid)
	{
		return !TextUtils.isEmpty(jid) ? Pattern.compile("(?i)[a-z0-9\\-_\\.]++@[a-z0-9\\-_]++(\\.[a-z0-9\\-_]++)++").matcher(jid).matches() : false;
	}
	
	public static String genGroupUuid()
	{
		return GROUP_ID_PREFIX + UUID.randomUUID().toString();
	}
	
	public static boolean isGroupUuid(String uuid)
	{
		return !TextUtils.isEmpty(uuid) && uuid.startsWith(GROUP_ID_PREFIX);
	}
	
	public static boolean isAccountUuid(String uuid)
	{
		// Any non-empty id except the literal "android" counts as an account id.
		return !TextUtils.isEmpty(uuid) && !"android".equals(uuid);
	}
	
	@SuppressLint("DefaultLocale")
	public static String getJabberID(String jid) {
		final String[] arr = jid.split("/");
		return arr[0].toLowerCase();
	}
	
	@SuppressLint("DefaultLocale")
	public static String getNickname(String jid) {
		final String[] arr = jid.split("/");
		return arr.length > 1 ? arr[1].toLowerCase() : null;
	}

	public static String[] splitJid(String jid) {
		return (!TextUtils.isEmpty(jid) && jid.indexOf("@") >= 0) ? jid.split("@") : null;
	}
	
	public static boolean isGroupJid(String jid)
	{
		return !TextUtils.isEmpty(jid) && jid.contains(".com") && jid.contains(GROUP_JED_IDENTIFY);
	}
	
	public static boolean isGroupDomain(String domain)
	{
		return !TextUtils.isEmpty(domain) && domain.startsWith(GROUP_JED_IDENTIFY);
	}
	
	public static boolean isUserJid(String jid)
	{
		// Ids from genGroupUuid contain '-', so they never count as user ids.
		return !TextUtils.isEmpty(jid) && !jid.contains("-");
	}

}
