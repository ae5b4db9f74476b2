package com.fenvivex.android.model;

import java.util.ArrayList;

/**
 * A request for a beta invite: the email and pincode the user gave, and the devices they use.
 */
public class BetaUser {

	long id;
	String email;
	long pincode;
	Long refcount;
	String refcode;
	String status;
	ArrayList<String> devices;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPincode(long pincode) {
		this.pincode = pincode;
	}

	public void setRefcount(Long refcount) {
		this.refcount = refcount;
	}

	public void setRefcode(String refcode) {
		this.refcode = refcode;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDevices(ArrayList<String> devices) {
		this.devices = devices;
	}
}
