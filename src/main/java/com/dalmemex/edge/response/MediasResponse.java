/*
 * Holds the single url field parsed from a media response.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class MediasResponse {

    @SerializedName("url")
    public String url;
}
