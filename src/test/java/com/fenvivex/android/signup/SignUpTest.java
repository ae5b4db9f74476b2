/*
 * Drives the two-page phone sign-up. Page one takes a name, a number and the terms box; page two
 * takes a four-digit PIN texted through BudIntentService. Most tests open NewSignUp, fill page one
 * and run the service the screen started. They then read the PIN from the server's SMS record,
 * type or broadcast it, and check that the account is verified and the intro screen starts. Other
 * tests cover field and connection checks, a wrong PIN, the resend countdown, and NewSignUpRef,
 * which either shows the form or sends the user to MainActivity.
 */
package com.fenvivex.android.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.app.MainActivity;
import com.fenvivex.android.intro.NewIntroActivity;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.services.BudIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private Application app;
    private AccountManager account;
    /**
     * The current sign-up activity, replaced by openSignUp and read by view().
     */
    private Activity activity;
    /**
     * Kept so a test can pause, resume, stop and destroy the same activity it opened.
     */
    private ActivityController<NewSignUp> controller;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        app = RuntimeEnvironment.getApplication();
        account = new AccountManager(app);
    }

    private void openSignUp() {
        controller = Robolectric.buildActivity(NewSignUp.class).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void fillFirstPage(String name, String number, boolean terms) {
        ((EditText) view(R.id.signup_name)).setText(name);
        ((EditText) view(R.id.signup_number)).setText(number);
        ((CheckBox) view(R.id.signup_tnc_checkbox)).setChecked(terms);
        // Fields are set straight on the views, so the click on sendNumber is the only submit
        // step.
        view(R.id.sendNumber).performClick();
    }

    /** Runs the next started BudIntentService, checks its code, and returns the PIN it got sent. */
    private String runPinService(int networkCode, String phone, String previousPin) throws Exception {
        // getIntExtra falls back to 0 when networkCode is absent, so a missing code fails against
        // the expected 100 or 104.
        assertEquals(networkCode, AppDriver.runNextStartedService(BudIntentService.class).getIntExtra("networkCode", 0));
        // A one-element array lets the lambda hand the PIN out, since a captured local must be
        // effectively final.
        final String[] pin = new String[1];
        AppDriver.waitFor("a PIN SMS to " + phone, 10000, () -> {
            JSONObject sms = new JSONObject(AppDriver.apiGet("/sms/" + phone));
            // A null text counts as no SMS yet. Otherwise every non-digit is stripped, and the
            // digits left are taken as the PIN.
            pin[0] = sms.isNull("text") ? null : sms.getString("text").replaceAll("\\D", "");
            // Requiring a PIN different from previousPin skips an SMS left over from an earlier
            // send.
            return pin[0] != null && !pin[0].equals(previousPin);
        });
        return pin[0];
    }

    private void typeCode(String digits) {
        // Each box gets one character via substring(i, i + 1), so digits must hold at least four
        // characters.
        int[] ids = {R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) view(ids[i])).setText(digits.substring(i, i + 1));
        }
    }

    private void waitForToast(String text) throws Exception {
        // The toast may follow a server reply, so the latest toast text is polled for up to 10 s
        // rather than read at once.
        AppDriver.waitFor("toast " + text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertVerifiedAndOnIntro(long phone, String name) throws Exception {
        // The next started activity must be the intro screen, and the account must then hold the
        // verified number and name.
        Intent intro = AppDriver.nextStartedActivity(10000);
        assertEquals(NewIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(account.isVerifiedPhoneNumber());
        assertEquals(phone, account.getMobileNumber());
        assertEquals(name, account.getProfileName());
    }

    @Test
    public void aNewUserSignsUpWithTheTextedPin() throws Exception {
        openSignUp();
        fillFirstPage("Asha", "9810000001", true);
        // Child 1 of the flipper is the PIN page; child 0 is the first page.
        assertEquals(1, ((ViewFlipper) view(R.id.viewflipper)).getDisplayedChild());
        String pin = runPinService(100, "9810000001", null);
        typeCode(pin); // the fourth digit submits
        assertVerifiedAndOnIntro(9810000001L, "Asha");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFirstPageChecksItsFieldsTheTermsAndTheConnection() throws Exception {
        openSignUp();
        fillFirstPage("A", "9810000002", true);
        // A one-letter name, then a nine-digit number, are each refused with the same toast.
        assertEquals("Please input valid fields", ShadowToast.getTextOfLatestToast());
        fillFirstPage("Asha", "981000000", true);
        assertEquals("Please input valid fields", ShadowToast.getTextOfLatestToast());
        fillFirstPage("Asha", "9810000002", false);
        assertEquals("Please agree to terms and conditions", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the connection check fail even with valid fields and
        // the terms ticked.
        shadowOf(cm).setActiveNetworkInfo(null);
        fillFirstPage("Asha", "9810000002", true);
        assertEquals("You are not connected to internet", ShadowToast.getTextOfLatestToast());
        // None of the four tries leaves page one or starts the PIN service.
        assertEquals(0, ((ViewFlipper) view(R.id.viewflipper)).getDisplayedChild());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aWrongPinIsRefusedAndPreviousGoesBackToTheFirstPage() throws Exception {
        openSignUp();
        fillFirstPage("Ravi", "9810000003", true);
        assertEquals("Step 2 of 2", ((TextView) view(R.id.signup_steps)).getText().toString());
        String pin = runPinService(100, "9810000003", null);
        // Adds one to the PIN to get a wrong code; for example, 1234 becomes 1235. 9999 would
        // become 10000, which is five digits, so 1000 is used instead.
        typeCode(pin.equals("9999") ? "1000" : String.valueOf(Integer.parseInt(pin) + 1));
        waitForToast("Please enter a valid code.");
        // A refused code starts no activity and leaves the account unverified.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(account.isVerifiedPhoneNumber());

        assertEquals(View.VISIBLE, view(R.id.previous).getVisibility());
        view(R.id.previous).performClick();
        assertEquals(0, ((ViewFlipper) view(R.id.viewflipper)).getDisplayedChild());
        assertEquals("Step 1 of 2", ((TextView) view(R.id.signup_steps)).getText().toString());
        assertEquals(View.GONE, view(R.id.previous).getVisibility());
    }

    @Test
    public void theCodeIsResentAtFifteenSecondsAndByTheLinkAfterTheCountdown() throws Exception {
        openSignUp();
        fillFirstPage("Meena", "9810000004", true);
        String first = runPinService(100, "9810000004", null);
        // Waiting for the server lets the clock run on a little: go on to the 16 s tick.
        TextView timer = (TextView) view(R.id.resendCodeTimer);
        // Steps the main looper 100 ms at a time, at most 200 steps (20 s), until the timer reads
        // 00:16.
        for (int i = 0; i < 200 && !timer.getText().toString().equals("00:16"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("00:16", timer.getText().toString());
        // At 00:16 no resend has been started yet.
        assertNull(shadowOf(app).getNextStartedService());
        // One more second brings the countdown to 00:15, where the screen resends with code 104.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Passing first makes runPinService wait for an SMS whose PIN differs from the first one.
        String second = runPinService(104, "9810000004", first);
        // Only one resend happens at the fifteen-second mark.
        assertNull(shadowOf(app).getNextStartedService());

        // Sixteen more seconds run the countdown past zero, which shows the resend link and hides
        // the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, view(R.id.resendCode).getVisibility());
        assertEquals(View.GONE, view(R.id.resendCodeTimer).getVisibility());
        assertEquals(activity.getString(R.string.resend_code),
                ((TextView) view(R.id.resendCodeTitleText)).getText().toString());
        // Clicking the link brings the timer back and starts another 104 send.
        view(R.id.resendCode).performClick();
        assertEquals(View.VISIBLE, view(R.id.resendCodeTimer).getVisibility());
        String third = runPinService(104, "9810000004", second);
        // Only the last PIN is good.
        typeCode(second);
        // The second PIN was replaced by the third, so it is now refused.
        waitForToast("Please enter a valid code.");
        typeCode(third);
        assertVerifiedAndOnIntro(9810000004L, "Meena");
    }

    @Test
    public void theSmsBroadcastVerifiesByItself() throws Exception {
        openSignUp();
        fillFirstPage("Kiran", "9810000005", true);
        runPinService(100, "9810000005", null);
        String sms = new JSONObject(AppDriver.apiGet("/sms/9810000005")).getString("text");
        // The first broadcast carries text with no PIN. The test then checks only that the
        // broadcast carrying the real SMS text leads to verification.
        app.sendBroadcast(new Intent("com.fenvivex.OTP_MESSAGE").putExtra("otp_broadcast", "Welcome!"));
        app.sendBroadcast(new Intent("com.fenvivex.OTP_MESSAGE").putExtra("otp_broadcast", sms));
        assertVerifiedAndOnIntro(9810000005L, "Kiran");
    }

    @Test
    public void theCountdownGoesOnAfterAPauseAndALateAnswerIsDropped() throws Exception {
        openSignUp();
        fillFirstPage("Dev", "9810000006", true);
        String pin = runPinService(100, "9810000006", null);
        // Pausing and resuming mid-countdown must not stop it: 31 s later the resend link is
        // showing.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, view(R.id.resendCode).getVisibility());
        typeCode(pin);
        // Typing the PIN submits it; the activity is then destroyed before the server can answer.
        controller.pause().stop().destroy();
        // Keeps the test alive for about 2 s after destroy so the late answer arrives; waitFor's 5
        // s bound leaves room for that.
        long end = System.currentTimeMillis() + 2000;
        AppDriver.waitFor("the late answer", 5000, () -> System.currentTimeMillis() > end);
    }

    // ---- the referral link (NewSignUpRef) ----

    private Activity openLink(String url) {
        // Builds NewSignUpRef with a VIEW intent carrying the URL, as a tapped link would.
        return Robolectric.buildActivity(NewSignUpRef.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    @Test
    public void aReferralLinkWithAValidCodeShowsTheSignUpForm() throws Exception {
        Activity ref = openLink("http://share.example/get?code=TingFriends");
        // The form appears only after the invite code is checked, so it is polled for up to 10 s.
        AppDriver.waitFor("the sign-up form", 10000, () -> ref.findViewById(R.id.signup_name) != null);
        // The form lives in a NewSignUpFragment inside the activity's fragment container.
        assertTrue(((NewSignUpRef) ref).getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof NewSignUpFragment);
        assertTrue(account.isInviteCodeSuccess());
    }

    @Test
    public void aReferralLinkWithAnInvalidCodeOrNoCodeGoesToTheSplash() throws Exception {
        Activity ref = openLink("http://share.example/get?code=nosuchcode");
        // An unknown code starts MainActivity, finishes the referral activity and leaves the
        // invite flag unset.
        assertEquals(MainActivity.class.getName(), AppDriver.nextStartedActivity(10000).getComponent().getClassName());
        assertTrue(ref.isFinishing());
        assertFalse(account.isInviteCodeSuccess());

        ref = openLink("http://share.example/get?code="); // the server refuses an empty code
        assertEquals(MainActivity.class.getName(), AppDriver.nextStartedActivity(10000).getComponent().getClassName());
        assertTrue(ref.isFinishing());

        // A link with no code parameter at all takes the same path.
        ref = openLink("http://share.example/get");
        assertEquals(MainActivity.class.getName(), AppDriver.nextStartedActivity(10000).getComponent().getClassName());
        assertTrue(ref.isFinishing());
    }
}
