package com.welvotra.dairyqueen.mydq.response;

/**
 * Gateway reply whose data, if any, is not read: only its status counts.
 */
public class EmptyDataResponse extends GatewayResponse {
}
