/*
 * Holds a user's status snapshot as private fields with getters and setters. The fields are an id,
 * a name, an agent, a status string, a sent-message counter, a datetime, address and delivery-time
 * strings, a phone number and three flags. The class has no JSON conversion and does not check any
 * value.
 */
package com.fenvivex.android.model;

public class UserStatus {

	private long userId;
	private String name;
	private String agent;
	private String status;
	private int sentmsgcounter;
	private long datetime;
	private String addresses;
	private String deliverytime;
	private long phoneNumber;
	private boolean askAge;
	private boolean confirmedAge;
	private boolean agentTyping;
	
	/**
	 * Leaves every field at its default: null strings, zero numbers and false flags.
	 */
	public UserStatus() {
	}
	
	/**
	 * Sets eight of the twelve fields; addresses, deliverytime, askAge and confirmedAge keep their
	 * defaults until their setters are called. The parameter order puts datetime before
	 * sentmsgcounter, unlike the field order, so callers pass the long time first.
	 */
	public UserStatus(long userId, String name, String agent, String status,
			long datetime, int sentmsgcounter, boolean agentTyping, long phoneNumber) {
		super();
		this.userId = userId;
		this.name = name;
		this.agent = agent;
		this.status = status;
		this.sentmsgcounter = sentmsgcounter;
		this.datetime = datetime;
		this.agentTyping = agentTyping;
		this.phoneNumber = phoneNumber;
	}

	
	
	public boolean isAskAge() {
		return askAge;
	}

	public void setAskAge(boolean askAge) {
		this.askAge = askAge;
	}

	public boolean isConfirmedAge() {
		return confirmedAge;
	}

	public void setConfirmedAge(boolean confirmedAge) {
		this.confirmedAge = confirmedAge;
	}

	public boolean isAgentTyping() {
		return agentTyping;
	}

	public void setAgentTyping(boolean agentTyping) {
		this.agentTyping = agentTyping;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	public int getSentmsgcounter() {
		return sentmsgcounter;
	}

	public void setSentmsgcounter(int sentmsgcounter) {
		this.sentmsgcounter = sentmsgcounter;
	}

	public String getAddresses() {
		return addresses;
	}

	public void setAddresses(String addresses) {
		this.addresses = addresses;
	}

	public String getDeliverytime() {
		return deliverytime;
	}

	public void setDeliverytime(String deliverytime) {
		this.deliverytime = deliverytime;
	}

	public long getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(long phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	
	
}
