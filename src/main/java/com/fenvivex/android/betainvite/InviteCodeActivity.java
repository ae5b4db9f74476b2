/*
 * Hosts the beta invite flow. On first creation it puts the invite code screen in the fragment
 * container, and it calls Common.readEmail with this activity on a background thread. A back press
 * while exactly one back stack entry exists is tracked as an aborted invite request.
 */
package com.fenvivex.android.betainvite;

import android.os.AsyncTask;
import android.os.Bundle;

import com.fenvivex.android.R;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

public class InviteCodeActivity extends MixpanelActivity {

    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";
    /**
     * Starts true, and the request screen sets it false once a valid email and pincode are
     * submitted.
     */
    public static boolean isUserDetailsEntryAborted = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMixpanelName("Beta Invite Activity");
        setContentView(R.layout.activity_invite_code);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new InviteCodeFragment()).commit();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Common.readEmail(InviteCodeActivity.this);
                return null;
            }
        };
        task.execute();

    }


    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().getBackStackEntryCount() == 1){
            track("Request Invite: Details Aborted");
        }
        super.onBackPressed();

    }


}
