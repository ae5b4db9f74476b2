/*
 * Represents one question inside a PromptsData entry, with an id, text and order number bound to
 * fixed JSON keys. fromJson parses a single question from a JSON string and toJson serializes it
 * back. Each call builds its own Gson with ItemTypeAdapterFactory, wrapped in Retrofit's
 * GsonConverter.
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

public class PromptsQuestions {
	
	
	/**
	 * Numeric fields default to 0 and text to null when their keys are missing from the JSON.
	 */
	@SerializedName("id")
	long id;
	
	@SerializedName("text")
	String text;
	
	@SerializedName("order")
	long order;
	
	/**
	 * The anonymous TypeToken subclass captures PromptsQuestions as the type the converter must
	 * produce.
	 */
	public static PromptsQuestions fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<PromptsQuestions>(){}.getType();
		PromptsQuestions theObject = (PromptsQuestions) converter.fromBody(new TypedString(json),typeOfObjectsList);
		return theObject;
	}

	/**
	 * toBody produces the JSON bytes, which are copied into an in-memory buffer so they can be
	 * turned back into a String.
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}
	
	

}
