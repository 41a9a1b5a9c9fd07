package com.welvotra.dairyqueen.mydq.response;

/**
 * Gateway reply to a top-up or transaction request. Only its status is read.
 */
public class TransactionResponse extends GatewayResponse {
}
