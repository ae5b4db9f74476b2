/*
 * Maps a response object that carries a numeric code and a data array whose elements are parsed
 * into Request instances. It exposes getters and setters, and converts itself to and from JSON
 * through Retrofit's GsonConverter over a Gson that registers ItemTypeAdapterFactory. The element
 * type is Request, not the Requests class.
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

public class RequestResponse {

	
	@SerializedName("code")
	long code;
	
	/**
	 * This is null when the JSON has no data key or holds null there; an empty array gives an
	 * empty list.
	 */
	@SerializedName("data")
	ArrayList<Request> data;
	
	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public ArrayList<Request> getData() {
		return data;
	}

	public void setData(ArrayList<Request> data) {
		this.data = data;
	}

	/**
	 * Each call builds a new Gson and converter, and the TypeToken tells the converter to produce
	 * a RequestResponse.
	 */
	public static RequestResponse fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<RequestResponse>(){}.getType();
		RequestResponse theObject = (RequestResponse) converter.fromBody(new TypedString(json),typeOfObjectsList);
		return theObject;
	}

	/**
	 * The result is decoded with the charset parsed from the output's MIME type, matching how the
	 * bytes were encoded.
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
	
	
}
