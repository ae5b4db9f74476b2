package com.fenvivex.android.model;

/**
 * A notification for the assistants: who wrote, what, and the notification code.
 */
public class AssistantMessage {

	String userId;
	String message;
	String notiCode;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNotiCode(String notiCode) {
		this.notiCode = notiCode;
	}
}
