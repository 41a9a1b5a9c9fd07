package com.welvotra.dairyqueen.mydq.response;

/**
 * Gateway reply to a wallet list request. Its data is not read.
 */
public class ListWalletResponse extends GatewayResponse {
}
