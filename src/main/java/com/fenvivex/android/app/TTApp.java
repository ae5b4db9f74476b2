/*
 * Application subclass that holds process-wide static state: the REST client, the current user,
 * the selected address and address list, and server-provided messages and prompts. onCreate builds
 * the REST client and AccountManager that the static methods depend on. It then fires three
 * asynchronous requests whose successful results replace the defaults or update stored settings.
 * setUser writes the user both to memory and to AccountManager's cached JSON, and getCurrentUser
 * falls back to parsing that cache when memory is empty. Until their callbacks succeed, getMessage
 * returns the caller's default and getPrompts returns a default-constructed Prompts.
 */
package com.fenvivex.android.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.firebase.client.Firebase;
import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.Prompts;
import com.fenvivex.android.model.User;
import com.fenvivex.android.model.VerifiedCode;
import com.fenvivex.android.rest.RestClient;
import com.fenvivex.localstorage.AccountManager;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TTApp extends Application {

    /**
     * Assigned in onCreate; getRestClient returns null if it is called before that.
     */
    private static RestClient restClient;
    private static User user = null;
    private static long mobileNumber;
    /**
     * Stays 0 until setAddressId is called.
     */
    private static long addressId = 0;
    private static AccountManager accountManager;
    private static ArrayList<Address> addresses = null;
    /**
     * Replaced as a whole by the server's map on success, never merged, so keys missing from the
     * response fall back to caller defaults.
     */
    private static Map<String, String> messageMap = new HashMap<>();
    private static Prompts promptLists = new Prompts();


    public static RestClient getRestClient() {
        return restClient;
    }
    /**
     * Returns the in-memory user, or else parses the cached profile JSON; any exception while
     * reading or parsing is swallowed, and null is returned.
     */
    public static User getCurrentUser() {
        User localUser = null;
        if(user == null ) {
            try {
                String userProfileJson = accountManager.getUserProfileJson();
                localUser = User.fromJson(userProfileJson);
            } catch (Exception e) {
            }
        } else {
            localUser = user;
        }
        return localUser;
    }
    /**
     * Order matters: the JSON cache is written first, then memory, then the server update. If
     * toJson throws IOException, the cache keeps its old value while memory still changes.
     */
    public static void setUser(User user) {
        try {
            String userProfileJson = user.toJson();
            Log.d("dify", "UserProfile: "+ userProfileJson);
            accountManager.setUserProfileJson(userProfileJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
        TTApp.user = user;
        // Because user was just assigned, getCurrentUser returns this same object, so its id is the one
        // updated.
        updateUser(TTApp.getCurrentUser().getId(), user);
    }

    /**
     * Fire-and-forget: the server's returned user is not applied locally, and both outcomes are
     * only logged.
     */
    public static void updateUser(long userId, User user){
        TTApp.getRestClient().getFinkeService().updateUser(userId, user, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                Log.d("dify", "User updated succesffully");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("dify", "User couldn't update succesffully");
            }
        });
    }

    public static long getAddressId() {
        return addressId;
    }

    public static void setAddressId(long addressId) {
        TTApp.addressId = addressId;
    }

    public static ArrayList<Address> getAddresses() {
        return addresses;
    }

    public static void setAddresses(ArrayList<Address> addresses) {
        TTApp.addresses = addresses;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up first so failures in the remaining startup steps are reported.
        Fabric.with(this, new Crashlytics());
        restClient = new RestClient();
        Firebase.setAndroidContext(this);
        // Offline persistence is enabled here, before any Firebase reference is created, because
        // Firebase requires this setting to be made before first use.
        Firebase.getDefaultConfig().setPersistenceEnabled(true);

        accountManager = new AccountManager(this);
        // The mobile number is read once at startup and not refreshed afterwards.
        mobileNumber = accountManager.getMobileNumber();

        // On failure, the empty map stays in place.
        restClient.getFinkeService().getStaticMessages(new Callback<HashMap<String, String>>() {
            @Override
            public void success(HashMap<String, String> stringStringHashMap, Response response) {
                TTApp.messageMap = stringStringHashMap;
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        restClient.getFinkeService().getPromptMessages(new Callback<Prompts>() {
            @Override
            public void success(Prompts prompts, Response response) {
                TTApp.promptLists = prompts;
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        // The "sharenow" code acts as a switch: its verification result sets the stored
        // share-enabled setting, and a failed request leaves the previous setting unchanged.
        TTApp.getRestClient().getFinkeService().verifyCode("sharenow", new Callback<VerifiedCode>() {
            @Override
            public void success(VerifiedCode verifiedCode, Response response) {
                if(verifiedCode.isVerified()) {
                    accountManager.setShareEnabled(true);
                } else {
                    accountManager.setShareEnabled(false);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
    public static Prompts getPrompts() {
        return TTApp.promptLists;
    }

    /**
     * Returns the mapped value when the key is present, even if that value is null; otherwise, or
     * if the lookup throws, it returns defaultValue.
     */
    public static String getMessage(String key, String defaultValue) {
        String message = defaultValue;
        try {
            if (TTApp.messageMap.containsKey(key)) {
                message = TTApp.messageMap.get(key);
            }
        } catch(Exception ex) {
            message = defaultValue;
        }
        return message;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, before onCreate runs, so classes in
        // secondary dex files can be loaded by the rest of startup.
        MultiDex.install(this);
    }
}
