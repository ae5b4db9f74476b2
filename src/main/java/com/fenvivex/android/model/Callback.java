/*
 * Converts an empty Callback object to and from JSON. Both directions go through Retrofit's
 * GsonConverter, wrapped around a Gson instance that has ItemTypeAdapterFactory registered.
 * fromJson wraps the text in a TypedString and asks the converter for a Callback. toJson writes
 * the converter's output into a byte buffer and decodes it with the charset named in the output's
 * MIME type.
 */
package com.fenvivex.android.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

public class Callback {

	
	
	public static Callback fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		// The anonymous TypeToken subclass captures Callback as the target type. A new Gson and
		// converter are built on every call, so calls share no state.
		Type typeOfObjectsList = new TypeToken<Callback>(){}.getType();
		Callback theObject = (Callback) converter.fromBody(new TypedString(json),typeOfObjectsList);
		return theObject;
	}
	
	public String toJson() throws IOException {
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
