/*
 * Runs BudIntentService with different networkCode extras and checks the effect each one has.
 * Codes 100 and 104 make the server text a PIN to the given mobile. Code 105 loads the user for
 * the stored mobile number into TTApp and AccountManager. Code 102 makes the local addresses table
 * match the user's visible server addresses. Results arrive asynchronously, so each test polls
 * with waitFor.
 */
package com.fenvivex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.Cursor;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.User;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.localstorage.Database;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BudIntentServiceTest {

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    private void run(Intent intent) {
        // Each call builds a new service instance, creates it and delivers one start command with
        // no flags and start id 1.
        Robolectric.buildService(BudIntentService.class, intent).create().startCommand(0, 1);
    }

    private static Intent code(int networkCode) {
        // The explicit component targets BudIntentService; the action is chosen only by the
        // networkCode extra.
        return new Intent(RuntimeEnvironment.getApplication(), BudIntentService.class).putExtra("networkCode", networkCode);
    }

    @Test
    public void code100AsksForAPinAnd104IssuesANewOne() throws Exception {
        run(code(100).putExtra("mobile", "9000000100"));
        // Polls until the SMS record for the number contains "code is".
        AppDriver.waitFor("the PIN SMS", 10000, () -> AppDriver.apiGet("/sms/9000000100").contains("code is"));
        // The first SMS text is kept so that the 104 send can be recognised by any change to it.
        String first = AppDriver.apiGet("/sms/9000000100");
        run(code(104).putExtra("mobile", "9000000100"));
        AppDriver.waitFor("a second PIN SMS", 10000, () -> !AppDriver.apiGet("/sms/9000000100").equals(first));
        assertNotEquals(first, AppDriver.apiGet("/sms/9000000100"));
    }

    @Test
    public void code105FetchesAndCachesTheUser() throws Exception {
        // Code 105 carries no mobile extra; the number comes from AccountManager, so it is stored
        // before the run.
        new AccountManager(RuntimeEnvironment.getApplication()).setMobileNumber(9000000105L);
        run(code(105));
        // Polls until a current user exists and has the stored phone, which also rules out a user
        // loaded before the run.
        AppDriver.waitFor("the user", 10000, () -> TTApp.getCurrentUser() != null && TTApp.getCurrentUser().getPhone() == 9000000105L);
        assertEquals(9000000105L, TTApp.getCurrentUser().getPhone());
        assertTrue(new AccountManager(RuntimeEnvironment.getApplication()).getUserProfileJson().contains("9000000105"));
    }

    @Test
    public void code102BringsVisibleAddressesInAndTakesHiddenOnesOut() throws Exception {
        User user = AppDriver.signIn(9000000102L, "Ila");
        long visible = new JSONObject(AppDriver.apiPost("/user/" + user.getId() + "/addUpdateAddress",
                "{\"name\":\"Ila\",\"address\":\"2 Bay Road\",\"phone\":9000000102}")).getLong("id");
        // Created on the server with visible false; the sync must keep it out of the local table.
        long hidden = new JSONObject(AppDriver.apiPost("/user/" + user.getId() + "/addUpdateAddress",
                "{\"name\":\"Ila\",\"address\":\"6 Gone Road\",\"phone\":9000000102,\"visible\":false}")).getLong("id");
        Database database = new Database(RuntimeEnvironment.getApplication());
        // Stores a local row for the hidden address marked visible true. The sync must remove that
        // row, not merely skip adding it.
        database.addUpdAddress((int) hidden, "{\"id\":" + hidden + ",\"visible\":true}");

        run(code(102));
        // The sync is done when the local ids are exactly the visible one; for example, id 7 gives
        // "[7]".
        AppDriver.waitFor("the addresses to sync", 10000, () -> localIds(database).equals("[" + visible + "]"));
        assertEquals(1, database.getAddressesCount());
    }

    /**
     * Reads every _id in query order into a list and prints it as "[a, b]" so it can be compared
     * as a string.
     */
    private static String localIds(Database database) {
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor cursor = database.getReadableDatabase().rawQuery("SELECT _id FROM addresses", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids.toString();
    }
}
