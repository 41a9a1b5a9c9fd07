/*
 * Holds a gateway reply whose payload gives a minimum API level, a warning API level and a warning
 * message. The two levels are Integer and the message is a String, so each one is null until it is
 * set.
 */
package com.welvotra.dairyqueen.mydq.response;

public class CheckApiLevelResponse extends GatewayResponse {
	/**
	 * Declared static, so a CheckApiLevelData can be created on its own, without an enclosing
	 * response object.
	 */
	public static class CheckApiLevelData {
		private Integer minApiLevel;
		private Integer warningApiLevel;
		private String warningMessage;
		
		public Integer getMinApiLevel() {
			return minApiLevel;
		}
		public void setMinApiLevel(Integer minApiLevel) {
			this.minApiLevel = minApiLevel;
		}
		public Integer getWarningApiLevel() {
			return warningApiLevel;
		}
		public void setWarningApiLevel(Integer warningApiLevel) {
			this.warningApiLevel = warningApiLevel;
		}
		public String getWarningMessage() {
			return warningMessage;
		}
		public void setWarningMessage(String warningMessage) {
			this.warningMessage = warningMessage;
		}		
	}
	
	private CheckApiLevelData data;

	public CheckApiLevelData getData() {
		return data;
	}

	public void setData(CheckApiLevelData data) {
		this.data = data;
	}	
}
