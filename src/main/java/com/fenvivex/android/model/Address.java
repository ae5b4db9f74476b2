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

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * One delivery address. type is 0 for Home, 1 for Work and anything else for Other. An address
 * the server no longer shows has visible false. Also read by the realtime database client
 * (inside AddressUser), so it keeps plain getters and setters.
 */
public class Address {

	@SerializedName("id")
	long id;

	@SerializedName("name")
	String name;

	@SerializedName("address")
	String address;

	@SerializedName("phone")
	long phone;

	@SerializedName("type")
	int type;

	@SerializedName("visible")
	boolean visible;

	public static Address fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<Address>(){}.getType();
		Address theObject = (Address) converter.fromBody(new TypedString(json),typeOfObjectsList);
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getPhone() {
		return phone;
	}

	public void setPhone(long phone) {
		this.phone = phone;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
