package com.fenvivex.android.model;

/**
 * The server's record of an uploaded chat image.
 */
public class ImageModal {

	long id;

	String name;

	String url;
}
