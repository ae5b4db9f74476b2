package com.fenvivex.android.model;

/**
 * One chat entry under users/{id}/chat. type is "msg_s" (sent text), "msg_r" (received text),
 * "msg_i_s" / "msg_i_r" (sent / received image, message is the file name) or "msg_my_list"
 * (message is a ListModal's JSON). Mapped by the realtime database client, so it keeps a
 * no-argument constructor and plain getters and setters.
 */
public class Chat {

	private String message;
	private String author;
	private String type;
	private long datetime;
	private boolean delivered;
	private boolean pending;
	private ListModal list;

	public Chat() {
	}

	public Chat(String message, String author, String type, long datetime, boolean delivered, boolean pending) {
		this.message = message;
		this.author = author;
		this.type = type;
		this.datetime = datetime;
		this.delivered = delivered;
		this.pending = pending;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	public boolean isDelivered() {
		return delivered;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public ListModal getList() {
		return list;
	}

	public void setList(ListModal list) {
		this.list = list;
	}
}
