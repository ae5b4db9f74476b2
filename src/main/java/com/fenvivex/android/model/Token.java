package com.fenvivex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A token the server issued to the user. type "firebase" signs in to the realtime database and
 * type "sharetoken" is the user's own invite code for share links.
 */
public class Token {

	@SerializedName("id")
	long id;

	@SerializedName("type")
	String type;

	@SerializedName("token")
	String token;

	public String getType() {
		return type;
	}

	public String getToken() {
		return token;
	}
}
