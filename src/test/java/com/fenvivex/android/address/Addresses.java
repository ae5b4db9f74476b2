package com.fenvivex.android.address;

import android.widget.TextView;
import android.view.View;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.User;
import com.fenvivex.localstorage.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Address data on the stand-in and on the device, for the address tests. */
final class Addresses {

    private Addresses() {
    }

    /** An address saved on the stand-in for the user and kept in the local database, as a sync leaves it. */
    static Address saved(User user, String name, String street, int type) throws Exception {
        String json = AppDriver.apiPost("/user/" + user.getId() + "/addUpdateAddress", new JSONObject()
                .put("name", name).put("address", street).put("phone", 9800000000L + type).put("type", type).toString());
        Address address = Address.fromJson(json);
        new Database(RuntimeEnvironment.getApplication()).addUpdAddress((int) address.getId(), json);
        return address;
    }

    /** The stand-in's copy of one address. */
    static JSONObject onServer(long id) throws Exception {
        return new JSONArray(AppDriver.apiPost("/address/getAddresses", "{\"ids\":[" + id + "]}")).getJSONObject(0);
    }

    /** The address ids the stand-in holds for the user with this phone. */
    static JSONArray serverIds(long phone) throws Exception {
        return new JSONObject(AppDriver.apiGet("/user/register/" + phone)).getJSONArray("addressIds");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
