/*
 * Drives MainActivity's launch routing from different stored account states and launch intents.
 * launchAndWait builds the activity and returns the class name of the next started activity.
 * startedServices drains the queue of started services into short names, so each test can assert
 * exactly which services a launch started. setUp starts the servers and wraps the application's
 * account storage; tests set its flags before a launch and read them afterwards.
 */
package com.fenvivex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.betainvite.InviteCodeActivity;
import com.fenvivex.android.chat.ChatActivity;
import com.fenvivex.android.signup.NewSignUp;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.services.BudIntentService;
import com.fenvivex.services.UpdaterServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application and a wrapper over its stored account state, both set up anew before each
     * test.
     */
    private Application app;
    private AccountManager account;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        app = RuntimeEnvironment.getApplication();
        account = new AccountManager(app);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private String launchAndWait(Intent intent) throws Exception {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Only the next started activity is taken, so a test that launches twice reads its screens
        // in launch order.
        return AppDriver.nextStartedActivity(15000).getComponent().getClassName();
    }

    /** The services started so far, as class name plus networkCode (if any). */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent service;
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // a later call sees only services started since then.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String name = service.getComponent().getShortClassName();
            // Keeps the simple class name and appends the networkCode extra when present, giving
            // entries such as BudIntentService 105 or plain UpdaterServiceManager.
            started.add(name.substring(name.lastIndexOf('.') + 1)
                    + (service.hasExtra("networkCode") ? " " + service.getIntExtra("networkCode", 0) : ""));
        }
        return started;
    }

    /**
     * Sets the three flags of a returning user without caching a profile.
     */
    private void verifiedUser(long phone) {
        account.setMobileNumber(phone);
        account.setInviteCodeSuccess(true);
        account.setVerifiedPhoneStatus(true);
    }

    @Test
    public void aLaunchLinkWithAValidCodeOpensSignUp() throws Exception {
        // "EarlyBird" is only valid once lowercased.
        assertEquals(NewSignUp.class.getName(), launchAndWait(link("http://share.example/get?code=EarlyBird")));
        assertTrue(account.isInviteCodeSuccess());
        // The updater is started once, with no networkCode.
        assertEquals(List.of("UpdaterServiceManager"), startedServices());
    }

    @Test
    public void anInvalidLinkOrNoLinkOpensTheInviteCodeScreenAndTheUpdaterRunsOnFirstLaunchOnly() throws Exception {
        assertEquals(InviteCodeActivity.class.getName(), launchAndWait(link("http://share.example/get?code=nosuchcode")));
        assertFalse(account.isInviteCodeSuccess());
        assertEquals(List.of("UpdaterServiceManager"), startedServices());
        // The first launch clears the first-time flag, which is why the second launch below starts
        // no services.
        assertFalse(account.isFirstTimeAppOpen());

        // No link: "welcome" is checked, which the stand-in does not know.
        assertEquals(InviteCodeActivity.class.getName(), launchAndWait(new Intent(Intent.ACTION_MAIN)));
        assertFalse(account.isInviteCodeSuccess());
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void anInviteWithoutAVerifiedPhoneOpensSignUp() throws Exception {
        account.setInviteCodeSuccess(true);
        // Invite accepted but phone not verified: the launch routes to sign-up and starts no
        // services.
        assertEquals(NewSignUp.class.getName(), launchAndWait(new Intent(Intent.ACTION_MAIN)));
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void aVerifiedUserWithACachedProfileGoesToChatAndStartsTheSync() throws Exception {
        AppDriver.signIn(9800000001L, "Cached");
        assertNotNull(account.getUserProfileJson());
        assertEquals(ChatActivity.class.getName(), launchAndWait(new Intent(Intent.ACTION_MAIN)));
        // List equality checks both order and count, so an extra or reordered service start fails
        // the test.
        assertEquals(List.of("BudIntentService 105", "BudIntentService 102"), startedServices());
    }

    @Test
    public void anUnreadableCachedProfileIsFetchedAgain() throws Exception {
        verifiedUser(9800000004L);
        // Stores an unparsable profile.
        account.setUserProfileJson("{");
        // The first launch lands on MainActivity again; the second then reaches chat, and the
        // stored profile now holds this phone.
        assertEquals(MainActivity.class.getName(), launchAndWait(new Intent(Intent.ACTION_MAIN)));
        assertEquals(ChatActivity.class.getName(), launchAndWait(new Intent(Intent.ACTION_MAIN)));
        assertTrue(account.getUserProfileJson().contains("9800000004"));
    }

    @Test
    public void aVerifiedUserWithoutAProfileIsRegisteredOnlineAndStaysOnTheSplashOffline() throws Exception {
        verifiedUser(9800000002L);
        assertEquals(ChatActivity.class.getName(), launchAndWait(new Intent(Intent.ACTION_MAIN)));
        assertTrue(account.getUserProfileJson().contains("9800000002"));
        assertEquals(List.of("BudIntentService 105", "BudIntentService 102"), startedServices());

        // Clears the profile and switches to a new phone so that registration runs again, now with
        // no active network.
        account.setUserProfileJson(null);
        verifiedUser(9800000003L);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("You are not connected to internet", ShadowToast.getTextOfLatestToast());
        // Waits 3 s of wall time to show that nothing is started later; the condition becomes true
        // only once that mark has passed.
        long end = System.currentTimeMillis() + 3000;
        AppDriver.waitFor("a quiet splash", 5000, () -> System.currentTimeMillis() > end);
        // Offline, the splash opens no screen and starts no service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(), startedServices());
    }
}
