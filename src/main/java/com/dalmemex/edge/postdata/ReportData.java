package com.dalmemex.edge.postdata;

/**
 * Body of POST /v1/users/{id}/reports: {"type":"spam"} and the like.
 */
public class ReportData {
    private final String type;

    public ReportData(String type) {
        this.type = type;
    }
}
