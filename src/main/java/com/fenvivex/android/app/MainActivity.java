/*
 * Splash screen that routes the user from three values kept by AccountManager: invite-code
 * success, phone verification and a cached profile JSON. Without a successful invite code, it
 * verifies either the launch link's "code" query parameter or the fixed code "welcome". The
 * server's answer then opens sign-up or the invite-code screen. With a code but an unverified
 * phone, it goes to sign-up after a delay. With both, it restores or fetches the user, starts two
 * BudIntentService jobs and opens chat. The delays run inside AsyncTasks so the UI thread keeps
 * drawing the splash, and most routes finish this activity after starting the next one.
 */
package com.fenvivex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivex.android.R;
import com.fenvivex.android.betainvite.InviteCodeActivity;
import com.fenvivex.android.chat.ChatActivity;
import com.fenvivex.android.model.User;
import com.fenvivex.android.model.VerifiedCode;
import com.fenvivex.android.rest.NetworkConnectionDetector;
import com.fenvivex.android.signup.NewSignUp;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.services.BudIntentService;
import com.fenvivex.services.UpdaterServiceManager;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;

public class MainActivity extends MixpanelActivity {

    /**
     * Delay in milliseconds slept on a background thread before routing, so 2000 keeps the splash
     * up for about two seconds.
     */
    private int sleepTime = 2000;
    private int sleepTimeLong = 4000;
    private ImageView logo;
    private TextView text1, text2;
    /**
     * Name passed to setMixpanelName in onCreate.
     */
    private final String SCREEN_TITLE = "Splash Screen";
    private AccountManager accountManager;
    private LinearLayout textLayout = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMixpanelName(SCREEN_TITLE);
        setContentView(R.layout.activity_main);
        logo = (ImageView) findViewById(R.id.invite_code_logo);

        text1 = (TextView) findViewById(R.id.invite_code_subtitle_1);
        text2 = (TextView) findViewById(R.id.invite_code_subtitle_2);
        textLayout = (LinearLayout) findViewById(R.id.text_layout);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getAssets(), text1, text2);
        accountManager = new AccountManager(this);
        if (accountManager.isFirstTimeAppOpen()) {
            textLayout.setVisibility(View.VISIBLE);
        } else {
            textLayout.setVisibility(View.VISIBLE);
        }
        Intent intent = getIntent();
        final Uri data = intent.getData();
        // These values are read once, before any background work, and choose the branch below.
        final long mobileNumber = accountManager.getMobileNumber();
        final boolean isInviteCodeSet = accountManager.isInviteCodeSuccess();
        final boolean isVerifiedPhone = accountManager.isVerifiedPhoneNumber();

        if (!isInviteCodeSet) {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // On the very first launch, UpdaterServiceManager is started and the
                    // first-time flag is cleared only after the delay, so later launches skip the
                    // service start.
                    if (accountManager.isFirstTimeAppOpen()) {

                        startService(new Intent(MainActivity.this, UpdaterServiceManager.class));
                        SystemClock.sleep(sleepTime);
                        accountManager.setFirstTimeAppOpen(false);
                    } else {
                        SystemClock.sleep(sleepTime);
                    }

                    // Re-reads the stored flag instead of using the value captured before the task
                    // started.
                    if (!(accountManager.isInviteCodeSuccess())) {

                        // The link's code is lowercased with the English locale so the case
                        // mapping does not depend on the device language, e.g. "AbC" is sent as
                        // "abc".
                        if (data != null && data.getQueryParameter("code") != null) {
                            TTApp.getRestClient().getFinkeService().verifyCode(data.getQueryParameter("code").toLowerCase(Locale.ENGLISH), new Callback<VerifiedCode>() {
                                @Override
                                public void success(VerifiedCode verifiedCode, Response response) {
                                    // A verified code is saved as true and leads to sign-up; a
                                    // rejected one is saved as false and leads to the invite-code
                                    // screen.
                                    if (verifiedCode.isVerified()) {
                                        accountManager.setInviteCodeSuccess(true);
                                        Intent intent = new Intent(MainActivity.this, NewSignUp.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        accountManager.setInviteCodeSuccess(false);
                                        Intent intent = new Intent(MainActivity.this, InviteCodeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }

                                // Any network or conversion error also opens the invite-code
                                // screen, but it leaves the stored flag unchanged.
                                @Override
                                public void failure(RetrofitError error) {
                                    Intent intent = new Intent(MainActivity.this, InviteCodeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                        } else {
                            // With no link or no code parameter, the fixed code "welcome" is tried
                            // and its answer is handled exactly like a code from a link.
                            TTApp.getRestClient().getFinkeService().verifyCode("welcome", new Callback<VerifiedCode>() {
                                @Override
                                public void success(VerifiedCode verifiedCode, Response response) {
                                    if (verifiedCode.isVerified()) {
                                        accountManager.setInviteCodeSuccess(true);
                                        Intent intent = new Intent(MainActivity.this, NewSignUp.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        accountManager.setInviteCodeSuccess(false);
                                        Intent intent = new Intent(MainActivity.this, InviteCodeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Intent intent = new Intent(MainActivity.this, InviteCodeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }

                    } else {
                        // The flag became true after this activity read it, so verification is
                        // skipped and sign-up opens directly.
                        Intent intent = new Intent(MainActivity.this, NewSignUp.class);
                        startActivity(intent);
                        finish();
                    }

                    return null;
                }
            }.execute();
        } else {
            // Invite code accepted but phone not yet verified: only the delay is applied, and then
            // sign-up opens.
            if(!isVerifiedPhone) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (accountManager.isFirstTimeAppOpen()) {
                            SystemClock.sleep(sleepTime);
                        } else {
                            SystemClock.sleep(sleepTime);
                        }

                        startActivity(new Intent(getBaseContext(), NewSignUp.class));
                        finish();

                        return null;
                    }
                }.execute();
            } else {

                // Registers by mobile number on every launch that reaches this branch; on success
                // TTApp.setUser caches the profile and pushes it to the server, and on failure the
                // error is only logged.
                TTApp.getRestClient().getFinkeService().registerUser(mobileNumber, new Callback<User>() {

                    @Override
                    public void success(User user, Response response) {
                        TTApp.setUser(user);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                    }
                });

                // Without a cached profile, a server round trip is required; with no connection,
                // the user gets a toast and stays on the splash screen.
                if (accountManager.getUserProfileJson() == null) {
                    if(NetworkConnectionDetector.isConnected(this)) {
                        TTApp.getRestClient().getFinkeService().registerUser(mobileNumber, new Callback<User>() {

                            @Override
                            public void success(User user, Response response) {
                                TTApp.setUser(user);
                                Intent mIntent = new Intent(MainActivity.this, BudIntentService.class);
                                // Two BudIntentService requests are started, with networkCode 105
                                // and then 102, before chat opens; the cached-profile branch below
                                // starts the same pair.
                                mIntent.putExtra("networkCode", 105);
                                startService(mIntent);

                                Intent bIntent = new Intent(MainActivity.this, BudIntentService.class);
                                bIntent.putExtra("networkCode", 102);
                                startService(bIntent);

                                Intent aIntent = new Intent(MainActivity.this, ChatActivity.class);
                                // CLEAR_TOP removes any activities above an existing ChatActivity
                                // in the task, and NEW_TASK lets it start as a task root.
                                aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(aIntent);
                                finish();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // On failure, the message is shown and no navigation happens, so
                                // the splash stays visible.
                                Common.showToast(getBaseContext(), "Unable to Signup" + error.getMessage());
                                error.printStackTrace();
                            }
                        });
                    } else {
                        Toast.makeText(MainActivity.this, "You are not connected to internet", Toast.LENGTH_SHORT ).show();
                    }

                } else {

                    // A cached profile exists, so the user is restored from it on a background
                    // thread, and chat opens without waiting for the server.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            String userProfileJson = accountManager.getUserProfileJson();
                            User user = null;
                            try {
                                // Parsing can throw UnsupportedEncodingException or
                                // ConversionException; the first is only logged and leaves the app
                                // on the splash screen.
                                user = User.fromJson(userProfileJson);
                                TTApp.setUser(user);

                                if (accountManager.isFirstTimeAppOpen()) {
                                    SystemClock.sleep(sleepTime);
                                } else {
                                    SystemClock.sleep(sleepTime);
                                }

                                Intent mIntent = new Intent(MainActivity.this, BudIntentService.class);
                                mIntent.putExtra("networkCode", 105);
                                startService(mIntent);

                                Log.d("dify", "DEBUG: Awesome Text!");

                                Intent bIntent = new Intent(MainActivity.this, BudIntentService.class);
                                bIntent.putExtra("networkCode", 102);
                                startService(bIntent);

                                // This start uses no intent flags, unlike the server path above.
                                Intent intent1 = new Intent(MainActivity.this, ChatActivity.class);
                                startActivity(intent1);
                                finish();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (ConversionException e) {
                                e.printStackTrace();
                                // Unreadable cache: drop it and route again, which fetches the
                                // user from the server.
                                accountManager.setUserProfileJson(null);
                                startActivity(new Intent(MainActivity.this, MainActivity.class));
                                finish();
                            }
                            return null;

                        }
                    }.execute();
                }
            }
        }
    }

}
