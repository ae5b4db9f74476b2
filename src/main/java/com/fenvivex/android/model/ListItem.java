package com.fenvivex.android.model;

/**
 * One entry of a ListModal. Mapped by Gson and by the realtime database client.
 */
public class ListItem {

	String itemText;

	public ListItem() {
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}
}
