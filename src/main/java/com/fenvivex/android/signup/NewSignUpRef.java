/*
 * Handles a link that carries an invite code in its code query parameter; the code is lowercased
 * and checked by verifyCode. A verified reply saves invite success and shows the signup layout in
 * this activity. An unverified reply saves failure and opens MainActivity. A network failure or a
 * missing parameter opens MainActivity without changing the saved flag, and each of these
 * redirects finishes this activity.
 */
package com.fenvivex.android.signup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.fenvivex.android.R;
import com.fenvivex.android.app.MainActivity;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.VerifiedCode;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.localstorage.AccountManager;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewSignUpRef extends MixpanelActivity {

	private AccountManager accountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountManager = new AccountManager(this);
		Intent intent = getIntent();
		Uri data = intent.getData();
		String code = data.getQueryParameter("code");
		if (code != null) {
			TTApp.getRestClient().getFinkeService()
					.verifyCode(code.toLowerCase(Locale.ENGLISH), new Callback<VerifiedCode>() {
						@Override
						public void success(VerifiedCode verifiedCode,
								Response response) {
							if (verifiedCode.isVerified()) {
								accountManager.setInviteCodeSuccess(true);
								setContentView(R.layout.activity_new_sign_up);
							} else {
								accountManager.setInviteCodeSuccess(false);
								startActivity(new Intent(getBaseContext(),
										MainActivity.class));
								finish();
							}
						}

						@Override
						public void failure(RetrofitError error) {
							Log.d("dify", "========>> In here25" + error);
							startActivity(new Intent(getBaseContext(),
									MainActivity.class));
							finish();
						}
					});

		} else {
			startActivity(new Intent(getBaseContext(), MainActivity.class));
			finish();
		}
	}
}
