package com.fenvivex.android.model;

/**
 * The server's answer to an invite code check.
 */
public class VerifiedCode {

	String code;

	boolean verified;

	public boolean isVerified() {
		return verified;
	}
}
