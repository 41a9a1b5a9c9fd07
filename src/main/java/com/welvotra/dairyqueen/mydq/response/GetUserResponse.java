package com.welvotra.dairyqueen.mydq.response;

/**
 * Gateway reply to a user request. Only its status is read.
 */
public class GetUserResponse extends GatewayResponse {
}
