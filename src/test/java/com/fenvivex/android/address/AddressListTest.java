/*
 * Each test signs in, seeds addresses with Addresses.saved and opens AddressListActivity through
 * open, which waits until the adapter holds the expected row count. The first test checks the row
 * text. It also checks that edit starts the form with the row's JSON, and that a confirmed delete
 * removes the row, starts BudIntentService and hides the address on the API. The second test
 * checks that deleting the only address sends the user to the add form. confirmDelete needs the
 * delete dialog to be the latest dialog shown.
 */
package com.fenvivex.android.address;

import static com.fenvivex.android.address.Addresses.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.User;
import com.fenvivex.localstorage.Database;
import com.fenvivex.services.BudIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The address list: rows from the local database, edit and delete. No realtime database here. */
@RunWith(RobolectricTestRunner.class)
public class AddressListTest {

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    /**
     * Set by open, so the second test can check afterwards that the list finishes itself.
     */
    private AddressListActivity activity;

    private ListView open(int rows) throws Exception {
        activity = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The adapter is filled asynchronously, so the exact count is polled for up to 10 s; the
        // label names the wait in a timeout message.
        AppDriver.waitFor(rows + " addresses", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row on each call, so a row fetched
        // before a change does not show later data.
        return list.getAdapter().getView(position, null, list);
    }

    private static void confirmDelete(ListView list, int position) throws Exception {
        row(list, position).findViewById(R.id.row_address_delete).performClick();
        // The dialog shows only after the click, so the test waits for it before pressing the
        // positive button.
        AppDriver.waitFor("the delete dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsVisibleAddressesEditOpensTheFormAndDeleteReachesTheServer() throws Exception {
        User user = AppDriver.signIn(9000010001L, "Asha");
        Address home = Addresses.saved(user, "Asha", "12 Lake Road", 0);
        Addresses.saved(user, "Asha office", "4 Park Street", 1);
        Addresses.saved(user, "Mother", "9 Hill View", 2);
        // The fourth address is saved visible and then rewritten locally with visible set to
        // false, so only the local copy hides it and the list must show three rows.
        Address hidden = Addresses.saved(user, "Old", "1 Gone Lane", 0);
        hidden.setVisible(false);
        new Database(RuntimeEnvironment.getApplication()).addUpdAddress((int) hidden.getId(), hidden.toJson());

        ListView list = open(3);
        // Types 0, 1 and 2 give the phones 9800000000 to 9800000002 through Addresses.saved and
        // are expected to show as Home, Work and Other.
        String[][] expected = {{"Asha", "12 Lake Road", "9800000000", "Home"}, {"Asha office", "4 Park Street", "9800000001", "Work"},
                {"Mother", "9 Hill View", "9800000002", "Other"}};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], text(row, R.id.row_address_name));
            assertEquals(expected[i][1], text(row, R.id.row_address_address));
            assertEquals(expected[i][2], text(row, R.id.row_address_mobile));
            assertEquals(expected[i][3], text(row, R.id.row_address_type));
        }

        row(list, 1).findViewById(R.id.row_address_edit).performClick();
        Intent edit = AppDriver.nextStartedActivity(5000);
        assertEquals(AddAddressActivity.class.getName(), edit.getComponent().getClassName());
        // The extras mark the edit path and carry the tapped row's address as JSON.
        assertEquals("EditAddress", edit.getStringExtra("fromAct"));
        assertEquals("4 Park Street", Address.fromJson(edit.getStringExtra("address")).getAddress());

        // Deletes the home address at position 0; once the list drops to two rows, Asha office
        // moves up to position 0.
        confirmDelete(list, 0);
        AppDriver.waitFor("the row to leave", 10000, () -> list.getAdapter().getCount() == 2);
        assertEquals("Asha office", text(row(list, 0), R.id.row_address_name));
        // The delete starts BudIntentService with networkCode 110; the test runs it here and only
        // then polls the API's visible flag.
        Intent service = AppDriver.runNextStartedService(BudIntentService.class);
        assertEquals(110, service.getIntExtra("networkCode", 0));
        AppDriver.waitFor("the server to hide it", 10000, () -> !Addresses.onServer(home.getId()).getBoolean("visible"));
        // A hidden address is expected to drop out of the user's id list on the API.
        assertFalse(Addresses.serverIds(9000010001L).toString().contains(String.valueOf(home.getId())));
        // Deleting one of several addresses opens no other screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deletingTheLastAddressOpensTheAddForm() throws Exception {
        User user = AppDriver.signIn(9000010002L, "Bela");
        Addresses.saved(user, "Bela", "7 Mill Road", 1);
        ListView list = open(1);
        confirmDelete(list, 0);
        Intent next = AppDriver.nextStartedActivity(5000);
        assertEquals(AddAddressActivity.class.getName(), next.getComponent().getClassName());
        // No fromAct extra, so the form opens as a new address rather than an edit.
        assertNull(next.getStringExtra("fromAct"));
        assertTrue(activity.isFinishing());
    }
}
