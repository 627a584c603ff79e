/*
 * Assembles a GoRequest step by step. The header setters append to one shared list, and
 * setRequestBody turns the body object into JSON text. build() then copies the headers, method,
 * relative URL and body into a new request. Every setter returns the builder, so calls can be
 * chained in any order before build().
 */
package com.dalmemex.client.model.utils;

import com.dalmemex.client.model.request.batch.GoRequest;
import com.dalmemex.client.model.request.batch.HttpHeader;
import com.dalmemex.dm.object.ISO8601Adapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

public class GoRequestBuilder {

    private ArrayList<HttpHeader> headers = new ArrayList<>();
    private String relativeUrl;
    private String requestMethod;
    private String body = null;

    /**
     * Each call appends another header rather than replacing one, so calling this twice sends two
     * Content-Type entries.
     */
    public GoRequestBuilder setContentType(String contentType){
        HttpHeader contentTypeHeader = new HttpHeader();
        contentTypeHeader.setName("Content-Type");
        contentTypeHeader.setValue(contentType);
        headers.add(contentTypeHeader);
        return this;
    }

    public GoRequestBuilder setAuthorizationToken(String token){
        HttpHeader authorizationHeader = new HttpHeader();
        authorizationHeader.setName("Authorization");
        // The token is prefixed with "Bearer ", so a token of abc gives the header value "Bearer
        // abc".
        authorizationHeader.setValue("Bearer "+ token);
        headers.add(authorizationHeader);
        return this;
    }

    public GoRequestBuilder setRequestMethod(String method){
        this.requestMethod =method;
        return this;
    }

    public GoRequestBuilder setRequestBody(Object body){

      // A new Gson per call; Date fields go through ISO8601Adapter.
      Gson gson =  new GsonBuilder()
              .registerTypeAdapter(Date.class, new ISO8601Adapter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

        this.body = gson.toJson(body);
        return this;
    }

    public GoRequestBuilder setRelativeUrl(String url){
        this.relativeUrl = url;
        return this;
    }

    /**
     * Any value that was never set reaches the request as null; body stays null unless
     * setRequestBody was called.
     */
    public GoRequest build(){
        GoRequest request = new GoRequest();
        request.setHeaders(headers);
        request.setMethod(requestMethod);
        request.setRelativeUrl(relativeUrl);
        request.setBody(body);
        return request;
    }
}
