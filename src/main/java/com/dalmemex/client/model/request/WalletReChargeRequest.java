package com.dalmemex.client.model.request;

/**
 * Body of POST /v1/wallet/redeems. No screen builds one any more, so no field is set or read.
 */
public class WalletReChargeRequest {
}
