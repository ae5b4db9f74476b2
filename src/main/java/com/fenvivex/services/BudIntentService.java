/*
 * Runs on the IntentService worker thread and turns the networkCode extra into one of four server
 * calls, each passed a Retrofit Callback. Most callbacks only log the result. fetchUser caches the
 * user in TTApp and, for code 102, passes the user's address ids on to syncAddresses, which writes
 * them to Database. deleteAddress needs a user already cached in TTApp, for example by an earlier
 * 105 or 102.
 */
package com.fenvivex.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.LongList;
import com.fenvivex.android.model.User;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.localstorage.Database;

import java.io.IOException;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Background server work, chosen by the "networkCode" extra:
 * 100 asks for a sign-up PIN for the "mobile" extra, 104 asks again (a retry),
 * 105 fetches the user and caches it, 102 syncs the user's addresses into the local database,
 * 110 removes the "addressId" extra from the user's addresses on the server.
 */
public class BudIntentService extends IntentService {

    private static final String TAG = "BudIntentService";

    public BudIntentService() {
        super("BudIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as 0, which reaches the default branch and is only logged.
        int networkCode = intent.getIntExtra("networkCode", 0);
        switch (networkCode) {
            case 100:
                generatePin(intent.getStringExtra("mobile"), false);
                break;
            case 104:
                generatePin(intent.getStringExtra("mobile"), true);
                break;
            case 105:
                fetchUser(false);
                break;
            case 102:
                fetchUser(true);
                break;
            case 110:
                // A missing addressId reads as 0 and is sent as 0.
                deleteAddress(intent.getIntExtra("addressId", 0));
                break;
            default:
                Log.d(TAG, "Unknown networkCode " + networkCode);
                break;
        }
    }

    private void generatePin(String mobile, boolean isRetry) {
        // A missing or non-numeric "mobile" extra makes Long.parseLong throw NumberFormatException
        // on the worker thread, before any request is made.
        TTApp.getRestClient().getFinkeService().generateUserPin(Long.parseLong(mobile), isRetry, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d(TAG, "PIN requested: " + s);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "PIN request failed: " + error.getMessage());
            }
        });
    }

    /**
     * Registers (or finds) the user by the stored mobile number and caches it; with
     * syncAddresses, then brings the user's addresses into the local database.
     */
    private void fetchUser(final boolean syncAddresses) {
        // Reads the number stored in AccountManager; if none was stored this is 0, and it is still
        // sent.
        long mobile = new AccountManager(this).getMobileNumber();
        TTApp.getRestClient().getFinkeService().registerUser(mobile, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The user is cached before the address sync starts, so TTApp.getCurrentUser
                // already returns it while addresses are still loading.
                TTApp.setUser(user);
                // A null id list skips the sync; an empty list still makes the getAddresses
                // request.
                if (syncAddresses && user.getAddressIds() != null) {
                    syncAddresses(user.getAddressIds());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "User fetch failed: " + error.getMessage());
            }
        });
    }

    /**
     * Visible addresses are written to the local database and hidden ones removed from it.
     */
    private void syncAddresses(ArrayList<Long> addressIds) {
        // Created before the request so the callback can capture it.
        final Database database = new Database(this);
        LongList longList = new LongList();
        longList.setIds(addressIds);
        TTApp.getRestClient().getFinkeService().getAddresses(longList, new Callback<ArrayList<Address>>() {
            @Override
            public void success(ArrayList<Address> addresses, Response response) {
                for (Address address : addresses) {
                    if (address.isVisible()) {
                        try {
                            // Ids are cast to int to fit the _id key; if toJson throws, only that
                            // address is skipped and the loop goes on.
                            database.addUpdAddress((int) address.getId(), address.toJson());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Hidden addresses are deleted locally even if they were never stored,
                        // which changes no rows. Each write and delete announces
                        // DataProvider.URI_ADDRESSES.
                        database.deleteAddress((int) address.getId());
                    }
                }
                // TTApp receives the full list, hidden addresses included.
                TTApp.setAddresses(addresses);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "Address sync failed: " + error.getMessage());
            }
        });
    }

    private void deleteAddress(int addressId) {
        User user = TTApp.getCurrentUser();
        // With no cached user, nothing is sent and nothing is logged.
        if (user == null) {
            return;
        }
        // This removes the address on the server only; this method does not touch Database.
        TTApp.getRestClient().getFinkeService().deleteUserAddress(user.getId(), addressId, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d(TAG, "Address removed: " + s);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "Address removal failed: " + error.getMessage());
            }
        });
    }
}
