/*
 * Holds a single verified flag, read through isVerified and written through setVerified.
 */
package com.fenvivex.android.model;

public class PinResponse {

	
	boolean verified;

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
}
