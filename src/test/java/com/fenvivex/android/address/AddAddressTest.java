/*
 * Signs in a user with no addresses, opens the add form and checks that it is prefilled with the
 * signed-in name and phone, then types a street and saves. The first save must open the address
 * list and finish the form. The new address is then read back from the API, the local database and
 * the user's registered id list.
 */
package com.fenvivex.android.address;

import static com.fenvivex.android.address.Addresses.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.localstorage.Database;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first address saved from the add form. One test method: the form reaches the realtime
 * database, whose client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAddressTest {

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void firstAddressIsSavedEverywhereAndOpensTheList() throws Exception {
        AppDriver.signIn(9000010003L, "Chitra");
        AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        // Name and mobile come from the signed-in user; 9000010003 is the phone passed to signIn.
        assertEquals("Chitra", text(form.getWindow().getDecorView(), R.id.add_address_name));
        assertEquals("9000010003", text(form.getWindow().getDecorView(), R.id.add_mobile));

        ((android.widget.EditText) form.findViewById(R.id.add_address_street)).setText("22 River Side");
        form.findViewById(R.id.addAddressButton).performClick();
        // Waits up to 10 s, since the screen change follows the save's network round trip.
        Intent next = AppDriver.nextStartedActivity(10000);
        assertEquals(AddressListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(form.isFinishing());

        // The new id is taken from the current user's id list, where it is the first and only
        // entry.
        long id = TTApp.getCurrentUser().getAddressIds().get(0);
        JSONObject server = Addresses.onServer(id);
        assertEquals("22 River Side", server.getString("address"));
        assertEquals("Chitra", server.getString("name"));
        assertEquals(9000010003L, server.getLong("phone"));
        // Exactly one local row, since this user had no addresses before.
        assertEquals(1, new Database(RuntimeEnvironment.getApplication()).getAddressesCount());
        assertTrue(Addresses.serverIds(9000010003L).toString().contains(String.valueOf(id)));
    }
}
