package com.fenvivex.android.model;

/**
 * One of the user's requests as the server lists it. charges below zero means not yet known,
 * zero means free; startTime is in ms and deliveryTime is display text.
 */
public class Request {

	long id;
	String title;
	double charges;
	long startTime;
	String deliveryTime;
	String status;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public double getCharges() {
		return charges;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}

	public String getStatus() {
		return status;
	}
}
