package com.welvotra.dairyqueen.mydq.response;

import com.dradelio.libdroid.network.Response;

/**
 * The gateway's reply envelope: a status, a message and an error code. Subclasses add the data.
 */
public class GatewayResponse implements Response {
	/**
	 * Sent as "Success" or "Failure". Any other value, or none, parses as null.
	 */
	public enum ResponseStatus {
		Success, Failure
	}

	private ResponseStatus status;
	private String message;
	private String errorCode;

	public ResponseStatus getStatus() {
		return status;
	}

	public void setStatus(ResponseStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Only a Success status is ok, so a reply without a status is not.
	 */
	public boolean isOk() {
		return status == ResponseStatus.Success;
	}
}
