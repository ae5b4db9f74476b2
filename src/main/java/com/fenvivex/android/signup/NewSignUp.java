/*
 * Hosts the signup screen. On creation it names itself for the analytics base class, inflates the
 * signup layout and records a page-landed event. Pressing back records an aborted-signup event
 * after the default back handling.
 */
package com.fenvivex.android.signup;

import android.os.Bundle;

import com.fenvivex.android.R;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

import org.json.JSONObject;

public class NewSignUp extends MixpanelActivity {

	private final String SCREEN_TITLE = "Signup Screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMixpanelName("Sign up Activity");
        setContentView(R.layout.activity_new_sign_up);
        try {
        	JSONObject props = Common.getMixPanelJsonObject(NewSignUp.this);
			track("Sign_Up_Page_Landed", props);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	track(SCREEN_TITLE+": Signup Aborted");
    }
}
