/*
 * Represents one prompt entry: an id, display text, an order number, an enable flag and a list of
 * PromptsQuestions, each bound to a fixed JSON key. Entries appear as elements of Prompts.data.
 * fromJson and toJson also let a single entry be parsed or written on its own, using a fresh Gson
 * with ItemTypeAdapterFactory inside Retrofit's GsonConverter.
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

public class PromptsData {
	
	@SerializedName("id")
	long id;
	
	@SerializedName("text")
	String text;
	
	/**
	 * order is only stored; this class neither sorts by it nor checks it.
	 */
	@SerializedName("order")
	long order;
	
	/**
	 * Left null when the JSON omits the key, because Gson leaves missing fields at their defaults;
	 * getQuestions then returns null.
	 */
	@SerializedName("questions")
	ArrayList<PromptsQuestions> questions;
	
	/**
	 * enable stays false when the key is absent.
	 */
	@SerializedName("enable")
	boolean enable;
	
	/**
	 * The string is wrapped in a TypedString so the converter reads it as text, and malformed JSON
	 * surfaces as ConversionException.
	 */
	public static PromptsData fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<PromptsData>(){}.getType();
		PromptsData theObject = (PromptsData) converter.fromBody(new TypedString(json),typeOfObjectsList);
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ArrayList<PromptsQuestions> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<PromptsQuestions> questions) {
		this.questions = questions;
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
