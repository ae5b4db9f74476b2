package com.fenvivex.android.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvivex.android.rest.service.FinkeService;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds the one FinkeService the app uses, against the API address in Servers.
 */
public class RestClient {

    private final FinkeService finkeService;

    public RestClient() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .create();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Servers.API_URL)
                .setConverter(new GsonConverter(gson))
                .build();
        finkeService = restAdapter.create(FinkeService.class);
    }

    public FinkeService getFinkeService() {
        return finkeService;
    }
}
