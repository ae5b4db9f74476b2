/*
 * Maps a JSON object that carries a numeric code and a data array of PromptsData entries. It
 * converts itself to and from JSON through Retrofit's GsonConverter, wrapped around a Gson with
 * ItemTypeAdapterFactory registered. fromJson decodes a string into the whole tree, including the
 * nested PromptsData entries and their PromptsQuestions, and toJson writes that tree back.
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

public class Prompts {
	
	
	/**
	 * SerializedName pins the JSON keys, so renaming the Java fields does not change the wire
	 * format.
	 */
	@SerializedName("code")
	long code;
	
	@SerializedName("data")
	ArrayList<PromptsData> data;
	
	public static Prompts fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<Prompts>(){}.getType();
		Prompts theObject = (Prompts) converter.fromBody(new TypedString(json),typeOfObjectsList);
		return theObject;
	}

	public 	String toJson() throws IOException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		TypedOutput output = converter.toBody(this);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		output.writeTo(baos);
		// The charset comes from the converter output's MIME type, so the bytes are decoded with
		// the same encoding they were written in.
		String charset = MimeUtil.parseCharset(output.mimeType());
		return new String(baos.toByteArray(), charset);
	}

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public ArrayList<PromptsData> getData() {
		return data;
	}

	public void setData(ArrayList<PromptsData> data) {
		this.data = data;
	}
	
	
	
	
	
	

}
