/*
 * Checks that saving an address from the add form puts an entry under /notificationqueue in the
 * realtime database, carrying the user's id and the typed street. The servers start once for the
 * class in @BeforeClass. The test polls the queue path because the entry is written some time
 * after the click.
 */
package com.fenvivex.android.address;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.model.User;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressNotificationTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void aSavedAddressIsQueuedForTheAssistants() throws Exception {
        User user = AppDriver.signIn(9000001101L, "Lata");
        AddAddressActivity activity = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.add_address_street)).setText("12 Lake View, Pune");
        activity.findViewById(R.id.addAddressButton).performClick();
        // dbGet returns the text null while the path is empty, so the wait ends as soon as any
        // entry exists.
        AppDriver.waitFor("the queue entry", 10000, () -> !AppDriver.dbGet("/notificationqueue").equals("null"));
        JSONObject queue = new JSONObject(AppDriver.dbGet("/notificationqueue"));
        // Only the first key is read, so the test expects a single queued entry.
        JSONObject entry = queue.getJSONObject(queue.keys().next());
        assertEquals(user.getId(), entry.getLong("userId"));
        assertEquals("12 Lake View, Pune", entry.getJSONObject("address").getString("address"));
    }
}
