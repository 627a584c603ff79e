/*
 * Reuses the three profile lookup maps of UsersProfileResponse unchanged for explore results.
 */
package com.dalmemex.edge.response.explore;

import com.dalmemex.edge.response.UsersProfileResponse;

public class ExploreUsersData extends UsersProfileResponse {

}
