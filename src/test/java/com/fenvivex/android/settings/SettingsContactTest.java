/*
 * Checks the two contact rows of the settings screen. Call us starts a dial intent whose number is
 * the realtime database's /phonecontact value, or a built-in default when that value is null.
 * Email us opens a chooser around a mailto intent whose body lists app, device and account
 * details. A signed-in user gives the mail body an id, a name and a number to show.
 */
package com.fenvivex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Call us (the realtime database's number, else the default) and Email us. One test method: the
 * settings screen reaches the realtime database, whose client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsContactTest {

    @Before
    public void servers() throws Exception {
        // Runs before the test method, so that sign-in, database writes and the screen's listeners
        // have servers to reach.
        AppDriver.startServers();
    }

    @Test
    public void callUsDialsTheDatabaseNumberElseTheDefaultAndEmailUsCarriesTheAccount() throws Exception {
        User user = AppDriver.signIn(9000013003L, "Vani");
        // Clearing /phonecontact before the activity is built makes the first click take the
        // default-number branch.
        AppDriver.dbPut("/phonecontact", "null");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        settings.findViewById(R.id.settings_call_us).performClick();
        Intent dial = AppDriver.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9911844411", dial.getDataString());

        AppDriver.dbPut("/phonecontact", "9123456780");
        // The database change reaches the screen asynchronously. The click is therefore repeated
        // inside waitFor until a dial intent carries the new number or 10 s pass, and each try
        // consumes one started intent.
        AppDriver.waitFor("the number from the realtime database", 10000, () -> {
            settings.findViewById(R.id.settings_call_us).performClick();
            return "tel:9123456780".equals(AppDriver.nextStartedActivity(5000).getDataString());
        });

        settings.findViewById(R.id.settings_email).performClick();
        Intent chooser = AppDriver.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT, so the checks below look inside it.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("hello@company.example", mail.getData().getSchemeSpecificPart());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each expected line is a label, a tab, a colon and the value. Using contains() lets the
        // body hold other lines in any order, and the message prints the whole body when one line
        // is missing.
        for (String line : new String[]{"App Version\t: 1.0", "Device\t: " + Build.MANUFACTURER + ", " + Build.MODEL,
                "Customer Id\t: " + user.getId(), "Customer Name\t: Vani", "Mobile Number\t: 9000013003"}) {
            assertTrue(text + " lacks " + line, text.contains(line));
        }
    }
}
