/*
 * Gateway reply for a login. Its payload bundles a session token, a messaging token, the user, an
 * optional warning message, and two flags: one for a required password reset and one for a missing
 * PIN.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.gateway.User;

public class LoginResponse extends GatewayResponse {
	
	/**
	 * This is an inner, non-static class, so code that creates a LoginData needs an enclosing
	 * LoginResponse instance.
	 */
	public class LoginData {
		private String token;
		private String messagingToken;
		private User user;
		private String warningMessage;
		/**
		 * Both flags start as false, so an object built without setting them reports no reset and
		 * no missing PIN. Setting either flag to null makes its getter return null.
		 */
		private Boolean passwordRequiresReset = false;
		private Boolean WORKAROUND_IS_PIN_MISSING = false;
		
		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getMessagingToken() {
			return messagingToken;
		}

		public void setMessagingToken(String messagingToken) {
			this.messagingToken = messagingToken;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public Boolean getPasswordRequiresReset() {
			return passwordRequiresReset;
		}

		public void setPasswordRequiresReset(Boolean passwordRequiresReset) {
			this.passwordRequiresReset = passwordRequiresReset;
		}
		
		public Boolean isPinMissing() {
			return WORKAROUND_IS_PIN_MISSING;
		}
		
		public void setIsPinMissing(Boolean isPinMissing) {
			this.WORKAROUND_IS_PIN_MISSING = isPinMissing;
		}
		
		public String getWarningMessage() {
			return warningMessage;
		}
		
		public void setWarningMessage(String warningMessage) {
			this.warningMessage = warningMessage;
		}
	}
	
	private LoginData data;
	
	public LoginData getData() {
		return data;
	}
	
	public void setData(LoginData data) {
		this.data = data;
	}
}
