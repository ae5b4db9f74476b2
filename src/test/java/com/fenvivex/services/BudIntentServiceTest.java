package com.fenvivex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.User;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.localstorage.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BudIntentServiceTest {

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    private void run(Intent intent) {
        Robolectric.buildService(BudIntentService.class, intent).create().startCommand(0, 1);
    }

    private static Intent code(int networkCode) {
        return new Intent(RuntimeEnvironment.getApplication(), BudIntentService.class).putExtra("networkCode", networkCode);
    }

    @Test
    public void code100AsksForAPinAnd104IssuesANewOne() throws Exception {
        run(code(100).putExtra("mobile", "9000000100"));
        AppDriver.waitFor("the PIN SMS", 10000, () -> AppDriver.apiGet("/sms/9000000100").contains("code is"));
        String first = AppDriver.apiGet("/sms/9000000100");
        run(code(104).putExtra("mobile", "9000000100"));
        AppDriver.waitFor("a second PIN SMS", 10000, () -> !AppDriver.apiGet("/sms/9000000100").equals(first));
        assertNotEquals(first, AppDriver.apiGet("/sms/9000000100"));
    }

    @Test
    public void code105FetchesAndCachesTheUser() throws Exception {
        new AccountManager(RuntimeEnvironment.getApplication()).setMobileNumber(9000000105L);
        run(code(105));
        AppDriver.waitFor("the user", 10000, () -> TTApp.getUser_2() != null);
        assertEquals(9000000105L, TTApp.getUser_2().getPhone());
        assertTrue(new AccountManager(RuntimeEnvironment.getApplication()).getUserProfileJson().contains("9000000105"));
    }
}
