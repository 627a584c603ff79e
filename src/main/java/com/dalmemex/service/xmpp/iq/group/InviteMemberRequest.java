/*
 * Gson payload for a group invite, written as {"user_ids":[...]} from the given id list.
 */
package com.dalmemex.service.xmpp.iq.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InviteMemberRequest {
	
	@SerializedName("user_ids")
	private List<String> userIds;
	
	public InviteMemberRequest(List<String> ids){
		userIds = ids;
	}

}
