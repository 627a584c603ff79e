/*
 * Gson model for a paged list of categories, read from the JSON "data" array and returned by
 * getData.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserCategoriesResponse extends PagerResponseTemplate{

    @SerializedName("data")
    List<CategoryResponseData> categories;

    public List<CategoryResponseData> getData() {
        return categories;
    }
}
