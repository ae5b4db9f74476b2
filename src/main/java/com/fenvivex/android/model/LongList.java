package com.fenvivex.android.model;

import java.util.ArrayList;

/**
 * A list of ids sent in a request body, as {"ids":[...]}.
 */
public class LongList {

	ArrayList<Long> ids;

	public void setIds(ArrayList<Long> ids) {
		this.ids = ids;
	}
}
