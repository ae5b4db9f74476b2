/*
 * Drives InviteCodeActivity against the API. It covers the submit button's visibility as a code is
 * typed, valid and invalid codes, a server error, replies that arrive after the screen is
 * destroyed, and the request-invite fragment reached from the footer. setUp builds a fresh
 * activity and caches its input and submit views. Helpers wait for a toast by prefix, open the
 * request screen, and fill and send the request form. anAnswerAfterTheUserLeftIsDropped calls
 * setUp again partway through, which replaces the cached controller and views.
 */
package com.fenvivex.android.betainvite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.signup.NewSignUp;
import com.fenvivex.localstorage.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest {

    /**
     * Kept so that leaveAndWait can take the activity through pause, stop and destroy.
     */
    private ActivityController<InviteCodeActivity> controller;
    private InviteCodeActivity activity;
    private EditText input;
    private View submit;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        controller = Robolectric.buildActivity(InviteCodeActivity.class).setup();
        activity = controller.get();
        input = (EditText) activity.findViewById(R.id.invite_code_input);
        submit = activity.findViewById(R.id.submit_invite);
    }

    private AccountManager account() {
        return new AccountManager(RuntimeEnvironment.getApplication());
    }

    private void waitForToast(String prefix) throws Exception {
        // The toast appears after the server replies, so the latest toast is polled; matching on a
        // prefix lets the rest of the text vary.
        AppDriver.waitFor("toast " + prefix, 10000, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    @Test
    public void theScreenReadsTheDevicesEmail() throws Exception {
        // The account is added before a second activity is built, because the activity from setUp
        // was created before the account existed.
        shadowOf(android.accounts.AccountManager.get(activity)).addAccount(new Account("asha@example.com", "com.google"));
        Robolectric.buildActivity(InviteCodeActivity.class).setup();
        AppDriver.waitFor("the email", 5000, () -> "asha@example.com".equals(account().getEmail()));
    }

    @Test
    public void aValidCodeOpensSignUp() throws Exception {
        input.setText("Ti");
        // Two characters keep submit hidden; the longer code below shows it.
        assertEquals(View.GONE, submit.getVisibility());
        input.setText("TingFriends"); // checked lowercased
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        AppDriver.follow(NewSignUp.class, 10000);
        assertTrue(account().isInviteCodeSuccess());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInvalidCodeShakesVibratesAndTellsAndAServerErrorOffersARetry() throws Exception {
        input.setText("nosuchcode");
        // With frames held back the shake is still on the field when the toast shows; the held
        // frame blocks the main queue, so frames are let go again right after the check.
        ShadowChoreographer.setPaused(true);
        submit.performClick();
        waitForToast("Invalid code");
        assertTrue(input.getAnimation() instanceof TranslateAnimation);
        // The shake on the field is a translation lasting 400 ms.
        assertEquals(400, input.getAnimation().getDuration());
        ShadowChoreographer.setPaused(false);
        // Runs a second of main-looper time with frames flowing again, so posted work has run
        // before the vibrator and account are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow records the length of the last vibration, expected here as 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertFalse(account().isInviteCodeSuccess());
        // A wrong code opens no screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The server refuses an empty code, and submit comes back.
        input.setText("");
        submit.performClick();
        waitForToast("Some error occured!");
        assertEquals(View.VISIBLE, submit.getVisibility());
        // After the error the progress view is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.processing).getVisibility());
    }

    private void leaveAndWait() throws Exception {
        // Ends the activity while its request is still pending.
        controller.pause().stop().destroy();
        // A fixed 2 s of wall time gives the pending reply time to arrive after the screen is
        // gone.
        long end = System.currentTimeMillis() + 2000;
        AppDriver.waitFor("the late answer", 5000, () -> System.currentTimeMillis() > end);
    }

    @Test
    public void anAnswerAfterTheUserLeftIsDropped() throws Exception {
        input.setText("nosuchcode");
        submit.performClick();
        leaveAndWait();
        // Builds a fresh activity and caches its views again, since the previous activity was
        // destroyed.
        setUp();
        openRequestInvite();
        request("ravi@example.com", "560002");
        leaveAndWait();
    }

    private ViewFlipper openRequestInvite() throws Exception {
        activity.findViewById(R.id.locations_footer).performClick();
        // The fragment is added after the click, so the test polls the container until it holds
        // RequestInviteFragment.
        AppDriver.waitFor("the request screen", 5000,
                () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RequestInviteFragment);
        return (ViewFlipper) activity.findViewById(R.id.viewflipper);
    }

    private void request(String email, String pincode) {
        ((EditText) activity.findViewById(R.id.request_invite_email)).setText(email);
        ((EditText) activity.findViewById(R.id.request_invite_pincode)).setText(pincode);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void requestingAnInviteRegistersTheEmailAndShowsTheNextPage() throws Exception {
        ViewFlipper flipper = openRequestInvite();
        // Child 0 is the form; child 1 is the page shown after a successful request.
        assertEquals(0, flipper.getDisplayedChild());
        request("asha@example.com", "560001");
        AppDriver.waitFor("the thank-you page", 10000, () -> flipper.getDisplayedChild() == 1);
        // A completed request leaves the static aborted flag false.
        assertFalse(InviteCodeActivity.isUserDetailsEntryAborted);
    }

    @Test
    public void aRequestWithABadEmailOrPincodeOrOfflineIsNotSent() throws Exception {
        ViewFlipper flipper = openRequestInvite();
        // Each invalid input is refused at once, so the toast is read without waiting.
        request("asha@", "560001");
        assertEquals("Invalid email!", ShadowToast.getTextOfLatestToast());
        request("asha@example.com", "56001");
        assertEquals("Invalid pincode", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the third request, valid otherwise, be refused before
        // it is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        request("asha@example.com", "560001");
        assertEquals("You are not connected to internet", ShadowToast.getTextOfLatestToast());
        // After all three refusals, submit stays visible and the flipper stays on the form.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.submit).getVisibility());
        assertEquals(0, flipper.getDisplayedChild());
    }
}
