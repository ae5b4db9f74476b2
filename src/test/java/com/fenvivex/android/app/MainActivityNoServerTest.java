/*
 * Points the API URL at a closed port before the test runs, launches MainActivity and expects the
 * splash to fall back to InviteCodeActivity within 15 s. Unlike the other test classes it starts
 * no servers, so every request fails.
 */
package com.fenvivex.android.app;

import static org.junit.Assert.assertFalse;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.betainvite.InviteCodeActivity;
import com.fenvivex.localstorage.AccountManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNoServerTest {

    @BeforeClass
    public static void pointAtNoServer() {
        // Nothing listens on port 9: every request fails, as with no server reachable.
        System.setProperty("fenvivex.api.url", "http://localhost:9");
    }

    @Test
    public void withNoServerTheSplashFallsBackToTheInviteCodeScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Allows 15 s because the failed request must complete before the splash moves on.
        AppDriver.follow(InviteCodeActivity.class, 15000);
        // The failed check must leave the invite flag false.
        assertFalse(new AccountManager(RuntimeEnvironment.getApplication()).isInviteCodeSuccess());
    }
}
