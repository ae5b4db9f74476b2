/*
 * Describes a single request record with an id, a gigtype, an address, a status and a time, each
 * bound to a fixed JSON key. It converts to and from JSON with a fresh Gson that has
 * ItemTypeAdapterFactory registered, wrapped in Retrofit's GsonConverter.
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

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class Requests {

	
	@SerializedName("id")
	long id;
	
	@SerializedName("gigtype")
	String gigtype;
	
	@SerializedName("address")
	String address;
	
	
	@SerializedName("status")
	String status;
	
	
	/**
	 * time is kept as a String; this class neither parses it nor checks its format.
	 */
	@SerializedName("time")
	String time;
	
	/**
	 * The only constructor takes the four text fields and leaves id at 0 until setId is called.
	 * Because there is no no-argument constructor, Gson creates instances during fromJson without
	 * running this one, so keys missing from the JSON leave fields null or 0.
	 */
	public Requests(String gigType, String gigAddress, String gigStatus, String gigTime) {
		this.gigtype = gigType;
		this.address = gigAddress;
		this.status = gigStatus;
		this.time = gigTime;
	}

	/**
	 * Malformed JSON is reported by the converter as ConversionException.
	 */
	public static Requests fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<Requests>(){}.getType();
		Requests theObject = (Requests) converter.fromBody(new TypedString(json),typeOfObjectsList);
		return theObject;
	}

	/**
	 * output.writeTo fills the buffer before the charset is read, and that charset decodes the
	 * bytes back into text.
	 */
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

	public String getGigtype() {
		return gigtype;
	}

	public void setGigtype(String gigtype) {
		this.gigtype = gigtype;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	
	
	
}
