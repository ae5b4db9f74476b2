/*
 * Models a user account as exchanged over JSON: identifiers, contact details, an image id, lists
 * of token ids, address ids and Token objects, a user type, an area id, a disabled flag and a
 * gcmid string. SerializedName binds each field to a fixed JSON key. fromJson and toJson move the
 * whole object, nested Token list included, through a fresh Gson with ItemTypeAdapterFactory
 * wrapped in Retrofit's GsonConverter.
 */
package com.fenvivex.android.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.fenvivex.android.rest.ItemTypeAdapterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class User {

	
	@SerializedName("id")
	long id;
	
	@SerializedName("name")
	String name;
	
	/**
	 * phone is held as a long, so a number written with leading zeros, such as 0123, keeps only
	 * its value, 123.
	 */
	@SerializedName("phone")
	long phone;
	
	@SerializedName("email")
	String email;
	
	@SerializedName("imageId")
	long imageId;
	
	/**
	 * tokenIds and tokens are filled independently from their own keys, and nothing here keeps the
	 * two in step.
	 */
	@SerializedName("tokenIds")
	ArrayList<Long> tokenIds;
	
	@SerializedName("addressIds")
	ArrayList<Long> addressIds;
	
	@SerializedName("tokens")
	ArrayList<Token> tokens;
	
	@SerializedName("userType")
	String userType;
	
	@SerializedName("areaId")
	long areaId;
	
	/**
	 * disabled is false when the key is missing.
	 */
	@SerializedName("disabled")
	boolean disabled;
	
	@SerializedName("gcmid")
	String gcmid;
	
	
	/**
	 * Keys missing from the JSON leave object and list fields null and numeric fields 0.
	 */
	public static User fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<User>(){}.getType();
		User theObject = (User) converter.fromBody(new TypedString(json),typeOfObjectsList);
		return theObject;
	}

	public 	String toJson() throws IOException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		TypedOutput output = converter.toBody(this);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		output.writeTo(baos);
		String charset = MimeUtil.parseCharset(output.mimeType());
		return new String(baos.toByteArray(), charset);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPhone() {
		return phone;
	}

	public void setPhone(long phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getImageId() {
		return imageId;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
	}

	/**
	 * The getters return the stored lists themselves, so a caller that changes one changes this
	 * User.
	 */
	public ArrayList<Long> getTokenIds() {
		return tokenIds;
	}

	public void setTokenIds(ArrayList<Long> tokenIds) {
		this.tokenIds = tokenIds;
	}

	public ArrayList<Long> getAddressIds() {
		return addressIds;
	}

	public void setAddressIds(ArrayList<Long> addressIds) {
		this.addressIds = addressIds;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public long getAreaId() {
		return areaId;
	}

	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String getGcmid() {
		return gcmid;
	}

	public void setGcmid(String gcmid) {
		this.gcmid = gcmid;
	}

	public ArrayList<Token> getTokens() {
		return tokens;
	}

	public void setTokens(ArrayList<Token> tokens) {
		this.tokens = tokens;
	}


	
	
	
	
	
	
	
}
