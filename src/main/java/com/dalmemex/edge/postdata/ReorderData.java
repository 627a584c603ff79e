package com.dalmemex.edge.postdata;

/**
 * Body of PUT /v1/user/profile_canopys/_order: {"keys":[..]} in the new order.
 */
public class ReorderData {
    private final String[] keys;

    public ReorderData(String[] keys) {
        this.keys = keys;
    }
}
