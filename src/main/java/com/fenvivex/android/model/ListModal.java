/*
 * Holds a named list of ListItem entries with an id and a lastUpdated stamp, and compares two such
 * lists by their item texts. It converts itself to and from JSON through Retrofit's GsonConverter,
 * wrapped around a Gson that has ItemTypeAdapterFactory registered. fromJson and toJson each build
 * a fresh Gson, so instances share no converter state.
 */
package com.fenvivex.android.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvivex.android.rest.ItemTypeAdapterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class ListModal {
	
	long id;
	String name;
	long lastUpdated;
	
	public ListModal(){	
	}
	/**
	 * Stores the given ArrayList itself rather than a copy, so later changes the caller makes to
	 * that list show up here; getItems and setItems pass the same reference through.
	 */
	public ListModal(long id, String name, ArrayList<ListItem> items,
			long lastUpdated) {
		super();
		this.id = id;
		this.name = name;
		this.items = items;
		this.lastUpdated = lastUpdated;
	}
	ArrayList<ListItem> items;
	
	public static ListModal fromJson(String json) throws UnsupportedEncodingException, ConversionException {
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
		Converter converter = new GsonConverter(gson);
		Type typeOfObjectsList = new TypeToken<ListModal>(){}.getType();
		ListModal theObject = (ListModal) converter.fromBody(new TypedString(json),typeOfObjectsList);
		return theObject;
	}
	public long getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * The primitive id is boxed into a Long, so the result is never null.
	 */
	public Long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public ArrayList<ListItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<ListItem> items) {
		this.items = items;
	}
	/**
	 * Counts the entries of items; if items was never set or was set to null, this throws
	 * NullPointerException.
	 */
	public int lengthOfList()
	{
		return items.size();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	// Compares the item texts of both lists, ignoring their order
	public boolean equals(ListModal objectA) {
		// Lengths are compared first, so lists of different sizes are unequal without building the
		// text lists.
		if(objectA.lengthOfList()!=this.lengthOfList())
		{
			Log.d("dify","Here 1");
			return false;
		}
		else
		{
			Log.d("dify","Here 2");
			ArrayList<ListItem> listA = objectA.getItems();
			ArrayList<String> listStringA = new ArrayList<String>();
			for (int i = 0; i < objectA.lengthOfList(); i++) {
				listStringA.add(listA.get(i).getItemText());
			}
			Log.d("dify","Here 3");
			ArrayList<ListItem> listB = this.getItems();
			ArrayList<String> listStringB = new ArrayList<String>();
			for (int i = 0; i < this.lengthOfList(); i++) {
				listStringB.add(listB.get(i).getItemText());
			}
			
			Log.d("dify","Here 4");
			Log.d("dify",listStringA.toString());
			Log.d("dify",listStringB.toString());
			// Only the copied text lists are sorted; the items lists keep their order. Sorting
			// makes position irrelevant but keeps duplicates: [b, a] matches [a, b], while [a, a,
			// b] does not match [a, b, b]. A null item text among two or more entries makes the
			// sort throw.
			Collections.sort(listStringA);
			Collections.sort(listStringB);
			return listStringA.equals(listStringB);
		}
		
		
		
	}
}
