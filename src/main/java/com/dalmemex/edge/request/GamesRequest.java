package com.dalmemex.edge.request;

/**
 * Fetches the game list: GET /v1/games.
 */
public class GamesRequest extends EdgeRequest {

    public GamesRequest(Receiver receiver) {
        super(receiver);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/games").get();
    }
}
