/*
 * Read-only holder for a Facebook profile parsed from JSON: id, full, first and last names, email,
 * link, gender and a verified flag. MyUserProfileResponse nests one under facebook_profile.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class FacebookProfileResponse {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("link")
    private String link;

    @SerializedName("gender")
    private String gender;

    /**
     * Stays false when verified is absent.
     */
    @SerializedName("verified")
    private boolean verified;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getLink() {
        return link;
    }

    public String getGender() {
        return gender;
    }

    public boolean isVerified() {
        return verified;
    }
}
