package com.fenvivex.android.model;

/**
 * An address paired with the id of the user who saved it, as queued for the assistants under
 * "notificationqueue". Mapped by the realtime database client, so it keeps a no-argument
 * constructor and plain getters and setters.
 */
public class AddressUser {

	private Address address;
	private long userId;

	public AddressUser() {
	}

	public AddressUser(Address address, long userId) {
		this.address = address;
		this.userId = userId;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
