/*
 * Paged Gson model holding GroupInfo entries from the JSON "data" array. Unlike the other list
 * responses here, it also lets callers replace the list through setData.
 */
package com.dalmemex.edge.response.group;

import com.dalmemex.client.model.group.GroupInfo;
import com.dalmemex.edge.response.PagerResponseTemplate;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupListResponse extends PagerResponseTemplate {

    @SerializedName("data")
    List<GroupInfo> groups;

    public List<GroupInfo> getData() {
        return groups;
    }

    public void setData(List<GroupInfo> groups){
        this.groups = groups;
    }
}
