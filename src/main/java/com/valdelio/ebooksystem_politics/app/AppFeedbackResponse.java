/*
 * Gson fills this from JSON keys named errorCode and errorMsg, and errorCode keeps "-1" when the
 * JSON omits it.
 */
package com.valdelio.ebooksystem_politics.app;

public class AppFeedbackResponse {
	private String errorCode = "-1";
	private String errorMsg;

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String GetErrorCode() {
		return errorCode;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

}
