/*
 * Keeps forum users by id: a second user with the same id replaces the stored one, and getUserById
 * returns null for an id it has not seen.
 */
package com.dalmemex.client.forums;

import com.dalmemex.client.forums.data.ForumUser;

import java.util.HashMap;

public class PosterRefs {
    private HashMap<Integer, ForumUser> users = new HashMap<Integer, ForumUser>();

    public PosterRefs() {

    }

    public void setForumRefsUser(ForumUser user) {
        if (users.containsKey(user.id)) {
            users.remove(user.id);
        }
        users.put(user.id, user);
    }

    public ForumUser getUserById(int id) {
        if ((users == null) || users.isEmpty() || !users.containsKey(id)) {
            return null;
        } else {
            return users.get(id);
        }
    }
}
