package com.fenvivex.android.rest;

/**
 * The one place that names the servers the app talks to. Each address is a setting: a Java
 * system property of the same name overrides the default, which points at the stand-ins on this
 * machine (stubs/server).
 */
public final class Servers {

    /** The REST API that FinkeService calls. */
    public static final String API_URL = System.getProperty("fenvivex.api.url", "http://localhost:8180");

    /** The realtime database root; chat, user status and notification queue live below it. */
    public static final String DATABASE_URL = System.getProperty("fenvivex.database.url", "http://localhost:8181");

    /** Where uploaded chat images are served, as IMAGES_URL + userId + "/" + fileName. */
    public static final String IMAGES_URL = System.getProperty("fenvivex.images.url", API_URL + "/images/");

    private Servers() {
    }
}
