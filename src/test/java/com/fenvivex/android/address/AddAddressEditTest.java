/*
 * Signs in, seeds two addresses with Addresses.saved, opens the address list and taps edit on the
 * second row, then drives AddAddressActivity. It checks the prefilled fields, clears the name to
 * see the save refused, then restores the name and changes the street. After the save the form
 * must finish without starting another screen. The change is then read back from the API copy, the
 * user's id list and the local SQLite row, all under the original id.
 */
package com.fenvivex.android.address;

import static com.fenvivex.android.address.Addresses.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.User;
import com.fenvivex.localstorage.Database;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing an address from the list: the form comes up filled, refuses an empty field, and saves
 * under the same id; with more than one address it goes back. One test method: the form reaches
 * the realtime database, whose client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAddressEditTest {

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void editComesUpFilledRefusesAnEmptyFieldAndKeepsTheId() throws Exception {
        User user = AppDriver.signIn(9000010004L, "Dev");
        Addresses.saved(user, "Dev", "3 Old Street", 0);
        Address work = Addresses.saved(user, "Dev office", "8 Tower Road", 1);
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The list loads asynchronously, so the row count is polled; the adapter stays null until
        // it is set, hence the null check before counting.
        AppDriver.waitFor("the addresses", 10000, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // Position 1 is the work address, the second of the two saved; getView with a null
        // convertView inflates a fresh row whose edit button is clicked.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.row_address_edit).performClick();

        AddAddressActivity form = AppDriver.follow(AddAddressActivity.class, 5000);
        View root = form.getWindow().getDecorView();
        assertEquals("Edit Address", text(root, R.id.action_title));
        assertEquals("Dev office", text(root, R.id.add_address_name));
        // Addresses.saved stores 9800000000 plus the type as the phone, so the work address with
        // type 1 gives 9800000001.
        assertEquals("9800000001", text(root, R.id.add_mobile));
        assertEquals("8 Tower Road", text(root, R.id.add_address_street));
        // The work address has type 1, and radio_2 is the button expected to be checked for it.
        assertTrue(((RadioButton) form.findViewById(R.id.radio_2)).isChecked());

        EditText name = (EditText) form.findViewById(R.id.add_address_name);
        name.setText("");
        form.findViewById(R.id.addAddressButton).performClick();
        assertEquals("Please fill all fields!", ShadowToast.getTextOfLatestToast());
        // A refused save leaves the form open, so the same form can be corrected and submitted
        // again.
        assertFalse(form.isFinishing());

        name.setText("Dev office");
        ((EditText) form.findViewById(R.id.add_address_street)).setText("8 Tower Road, 5th floor");
        form.findViewById(R.id.addAddressButton).performClick();
        AppDriver.waitFor("the form to go back", 10000, form::isFinishing);
        // With two addresses stored, the save finishes the form and starts no screen, unlike the
        // first address in AddAddressTest, which opens the list.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        JSONObject server = Addresses.onServer(work.getId());
        assertEquals("8 Tower Road, 5th floor", server.getString("address"));
        // The type stays 1, so the edit kept the original type.
        assertEquals(1, server.getInt("type"));
        // Still two ids: the edit updated the address in place rather than adding a third.
        assertEquals(2, Addresses.serverIds(9000010004L).length());
        Database database = new Database(RuntimeEnvironment.getApplication());
        assertEquals(2, database.getAddressesCount());
        // The row is looked up by the work address id, so finding the new street there shows the
        // local copy was overwritten under the same key.
        try (Cursor row = database.getReadableDatabase().rawQuery("SELECT jsonaddress FROM addresses WHERE _id=?",
                new String[]{String.valueOf(work.getId())})) {
            assertTrue(row.moveToFirst());
            assertEquals("8 Tower Road, 5th floor", Address.fromJson(row.getString(0)).getAddress());
        }
    }
}
