/*
 * Forum user profile listed in a response's refs; it implements Serializable.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ForumUser implements Serializable{
    @SerializedName("id")
    public int id;

    @SerializedName("status")
    public String status;

    @SerializedName("msisdn")
    public String msisdn;

    @SerializedName("dalmemex_number")
    public String dalmemexNumber;

    @SerializedName("dalmemex_id")
    public String dalmemexId;

    @SerializedName("jid")
    public String jid;

    @SerializedName("name")
    public String name;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("country")
    public String country;

    /**
     * Identity rests on id alone: two users are equal when their ids match and are non-negative,
     * so a negative id makes an object unequal to every user, itself included.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ForumUser) {
            return id >= 0 && id == ((ForumUser) o).id;
        }
        return false;
    }
}
