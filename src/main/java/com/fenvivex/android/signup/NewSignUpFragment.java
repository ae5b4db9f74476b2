/*
 * Runs a two-step phone signup inside a ViewFlipper. Step one takes a name and a ten-character
 * number, stores them, hands the number to BudIntentService and starts a 30-second resend
 * countdown. Step two takes a four-digit code, either typed into four boxes or pulled from an SMS
 * broadcast. Both paths send the stored mobile number and the code to verifyUserPin. A verified
 * reply leads to onSuccessfulVerification, which sets the analytics identity, marks the phone
 * verified, starts two service tasks and opens the intro screen. The receiver and the timer are
 * started in onResume and stopped in onPause, and queued events are flushed in onDestroy.
 */
package com.fenvivex.android.signup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.intro.NewIntroActivity;
import com.fenvivex.android.model.PinResponse;
import com.fenvivex.android.rest.NetworkConnectionDetector;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.services.BudIntentService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewSignUpFragment extends Fragment {

	private TextView tncText, text1, text2, text3, text4, text5, sendNumber,
			sendCode, signupSteps, verifyNumber, resendCode, resendCodeTitleText, resendCodeTimer;
	private CheckBox tncCheckbox;
	private LinearLayout resendGroup;
	/**
	 * code holds the four single-character boxes that addTextWatcher chains together; name and
	 * number are the step-one inputs.
	 */
	private EditText code[], name, number;
	/**
	 * Null until step one is submitted, when it is read back from the stored number; both
	 * verifyUserPin calls pass it.
	 */
	private Long mobile;
	private CountDown countDown;
	private MyReceiver receiver;
	private ViewFlipper flipper;
	private ProgressDialog pDialog;
	private String enteredCode = "";
	private AccountManager accountManager;
	private ImageView previous;

	/**
	 * The countdown lasts 30 000 ms and ticks every 1 000 ms, so the display steps down one second
	 * at a time from about 30.
	 */
	private final long startTime = 30 * 1000;
	private final long interval = 1 * 1000;
	/**
	 * isVerifying stops a second SMS from starting another verification while one is pending.
	 * Every failure path resets it, but success leaves it true. onVerificationScreen becomes true
	 * once step one is submitted and gates the timer restart in onResume.
	 */
	private boolean isVerifying = false, onVerificationScreen = false;
	private MixpanelAPI mixpanel;

	private final String SCREEN_TITLE_PROFILE = "Signup_Number_Screen";
	private final String SCREEN_TITLE_VERIFICATION = "Signup_Code_Screen";
	private final String CODE_VERIFICATION_METHOD = "#Verification method";
	/**
	 * This event is timed from the step-one submit through timeEvent, so each later track of the
	 * same name reports the elapsed time.
	 */
	private final String CODE_TIME = "Signup: Time taken by SMS";


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_sign_up,
				container, false);
		text1 = (TextView) rootView.findViewById(R.id.text11);
		text2 = (TextView) rootView.findViewById(R.id.text12);
		text3 = (TextView) rootView.findViewById(R.id.text13);
		text4 = (TextView) rootView.findViewById(R.id.text14);
		text5 = (TextView) rootView.findViewById(R.id.text15);
		sendNumber = (TextView) rootView.findViewById(R.id.sendNumber);
		sendCode = (TextView) rootView.findViewById(R.id.sendCode);
		previous = (ImageView) rootView.findViewById(R.id.previous);
		signupSteps = (TextView) rootView.findViewById(R.id.signup_steps);
		verifyNumber = (TextView) rootView.findViewById(R.id.signup_verify_number);
		resendCode = (TextView) rootView.findViewById(R.id.resendCode);
		resendCodeTitleText = (TextView) rootView.findViewById(R.id.resendCodeTitleText);
		tncText = (TextView) rootView.findViewById(R.id.signup_tnc_text);
		tncCheckbox = (CheckBox) rootView.findViewById(R.id.signup_tnc_checkbox);
		resendCodeTimer = (TextView) rootView.findViewById(R.id.resendCodeTimer);
		resendGroup = (LinearLayout) rootView.findViewById(R.id.resendGroup);
		flipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);
		code = new EditText[4];
		code[0] = (EditText) rootView.findViewById(R.id.code_1);
		code[1] = (EditText) rootView.findViewById(R.id.code_2);
		code[2] = (EditText) rootView.findViewById(R.id.code_3);
		code[3] = (EditText) rootView.findViewById(R.id.code_4);
		name = (EditText) rootView.findViewById(R.id.signup_name);
		number = (EditText) rootView.findViewById(R.id.signup_number);
		
		tncText.setMovementMethod(LinkMovementMethod.getInstance());
		// The cast assumes the host is a MixpanelActivity; this same instance is flushed in
		// onDestroy.
		mixpanel = ((MixpanelActivity) getActivity()).getMixpanel();
		
		Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity()
				.getAssets(), text1, sendNumber, verifyNumber, text5, code[0],
				code[1], code[2], code[3], resendCodeTimer);

		Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity()
				.getAssets(), text2, text3, text4, name, number, tncText, sendCode,
				resendCodeTitleText, resendCode);
		// A single timer instance is reused; each startTimer call restarts it from the full 30
		// seconds.
		countDown = new CountDown(startTime, interval);
		accountManager = new AccountManager(getActivity());
		// A stored number of 0 means none has been saved; otherwise both fields are prefilled from
		// earlier input.
		if (accountManager.getMobileNumber() != 0) {
			name.setText(accountManager.getProfileName());
			number.setText(String.valueOf(accountManager.getMobileNumber()));
		}
		// Invite-code success is set to true every time this view is created, whatever the stored
		// value was.
		accountManager.setInviteCodeSuccess(true);
		pDialog = new ProgressDialog(getActivity());

		receiver = new MyReceiver(); // registered in onResume
		addTextWatcher();
		Common.setOnClickListener(onClickListener, sendNumber, sendCode,
				previous, resendCode);

		// Any editor action on the number field, such as the keyboard's done key, submits step
		// one; returning true consumes the event.
		number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				sendNumber.performClick();
				return true;
			}
		});
		((MixpanelActivity) getActivity()).getMixpanel()
		.track(SCREEN_TITLE_PROFILE+": Opened");
		
		return rootView;
	}

	private void addTextWatcher() {

		// Each of the first three boxes moves focus to the next once it holds one character, so
		// the code can be typed straight through.
		code[0].addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (code[0].getText().toString().length() == 1)
					code[1].requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		code[1].addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (code[1].getText().toString().length() == 1)
					code[2].requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		code[2].addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (code[2].getText().toString().length() == 1)
					code[3].requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The last box submits only when all four boxes hold exactly one character each; otherwise
		// nothing is sent.
		code[3].addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (code[0].getText().toString().length() == 1
						&& code[1].getText().toString().length() == 1
						&& code[2].getText().toString().length() == 1
						&& code[3].getText().toString().length() == 1)
					sendCode.performClick();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/*
	 * ---------------------------------------------------------
	 * PROGRAMMING TO RECEIVE 4 DIGIT CODE VIA SMS STARTS HERE
	 * ---------------------------------------------------------
	 */
	private void onCodeReceive(final String code) {

		// Only a four-character string is sent. Any other length clears isVerifying so that the
		// next SMS can try again.
		if (code.length() == 4) {
			TTApp.getRestClient()
					.getFinkeService()
					.verifyUserPin(mobile, Integer.parseInt(code),
							new Callback<PinResponse>() {
								@Override
								public void success(PinResponse pinResponse,
										Response response) {
									// The reply can arrive after the fragment is detached;
									// returning early avoids calling getActivity() at that point.
									if (!isAdded()) return;
									if (pinResponse.isVerified()) {
										// stop timer
										countDown.cancel();
										onSuccessfulVerification();

										((MixpanelActivity) getActivity()).getMixpanel().track(CODE_TIME);
										try {
											JSONObject props = Common.getMixPanelJsonObject(getActivity());
											props.put(CODE_VERIFICATION_METHOD, "auto");
											((MixpanelActivity) getActivity()).track(
													SCREEN_TITLE_VERIFICATION+"_Code_Verified",
													props);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										// For an unverified reply the flag is cleared so that a
										// later SMS can retry; no message is shown on this path.
										isVerifying = false;
									}
								}

								@Override
								public void failure(RetrofitError error) {
									isVerifying = false;
									error.printStackTrace();
								}
							});
		} else {
			isVerifying = false;
			Common.putDebugLog("Uh Oh! Where is the mobile number?");
		}
	}

	
	/**
	 * MyReceiver calls this for each OTP broadcast. The flag turns duplicate messages into no-ops
	 * while a request is pending or after a success.
	 */
	public void onVerificationSMSReceived(String sms) {
		if (!isVerifying) {
			isVerifying = true;
			Common.putDebugLog("MobileVerifyActivity Message Received: " + sms);
			Pattern p = Pattern.compile("[0-9]+");
			Matcher m = p.matcher(sms);
			String smsCode = "";
			// The loop keeps the last run of digits, so "code 4821" yields "4821". A message with
			// no digits leaves an empty string, which onCodeReceive rejects by its length.
			while (m.find()) {
				smsCode = m.group();
			}
			// Any exception from parsing or from starting the request clears the flag, so
			// verification does not stay blocked.
			try {
				onCodeReceive(smsCode);
			} catch (Exception e) {
				isVerifying = false;
				e.printStackTrace();
			}
		}
	}

	/*
	 * ----------------------------------------------------------- PROGRAMMING
	 * TO RECEIVE 4 DIGIT CODE VIA SMS ENDS HERE
	 * -----------------------------------------------------------
	 */

	/*
	 * ----------------------------------------------------------- LISTENERS
	 * BELOW DOWN HERE -----------------------------------------------------------
	 */
	private void resendTheCode() {
		// An analytics failure is caught so that the resend request below still goes out.
		try {
			JSONObject props = Common.getMixPanelJsonObject(getActivity());
			((MixpanelActivity) getActivity()).track(
					"Resend_OTP_Tapped", props);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(getActivity(), BudIntentService.class);
		// networkCode 104 is sent with the number as currently typed in the field, not the stored
		// one.
		intent.putExtra("networkCode", 104);
		intent.putExtra("mobile", number.getText().toString());
		getActivity().startService(intent);
	}

	/**
	 * A single listener is shared by the four clickable views and dispatches on the view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sendNumber:
				if (NetworkConnectionDetector.isConnected(getActivity())) {
					// Step one needs a name of at least two characters, exactly ten characters of
					// number and the terms box ticked. Each failed check shows its own toast and
					// stays on step one.
					if (name.getText().length() > 1
							&& number.getText().length() == 10) {
						if(tncCheckbox.isChecked()){
							try {
								JSONObject props = Common.getMixPanelJsonObject(getActivity());
								props.put("#name", name.getText().toString());
								props.put("#number", number.getText().toString());
								((MixpanelActivity) getActivity()).track(SCREEN_TITLE_PROFILE+"_Details_Entered", props);
								((MixpanelActivity) getActivity()).getMixpanel().timeEvent(CODE_TIME);
								((MixpanelActivity) getActivity()).getMixpanel().track(SCREEN_TITLE_VERIFICATION+"_Opened");
							} catch (Exception e) {
								e.printStackTrace();
							}
							countDown.startTimer();
							onVerificationScreen = true;
							// Long.parseLong turns the ten characters into the stored number,
							// which is then read back into verifyNumber and mobile.
							accountManager.setMobileNumber(Long
									.parseLong(number.getText().toString()));
							accountManager.setName(name.getText().toString());
							verifyNumber
									.setText(accountManager.getMobileNumber()
											+ "");
							mobile = accountManager.getMobileNumber();
							Intent intent = new Intent(getActivity(),
									BudIntentService.class);
							// networkCode 100 is passed together with the typed number for
							// BudIntentService to act on.
							intent.putExtra("networkCode", 100);
							intent.putExtra("mobile", number.getText()
									.toString());
							getActivity().startService(intent);
							flipper.setInAnimation(getActivity(),
									R.anim.slide_in_right);
							flipper.setOutAnimation(getActivity(),
									R.anim.slide_out_left);
							// showNext moves to the code page with a right-to-left slide, and
							// focus goes to the first box so typing starts there.
							flipper.showNext();
							signupSteps.setText("Step 2 of 2");
							previous.setVisibility(View.VISIBLE);
							code[0].requestFocus();
						} else {
                            Toast.makeText(getActivity(), "Please agree to terms and conditions", Toast.LENGTH_SHORT).show();
                        }

					} else {
						Toast.makeText(getActivity(),
								"Please input valid fields", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Common.showNoInternetError(getActivity());
				}
				break;

			case R.id.sendCode:
				if (NetworkConnectionDetector.isConnected(getActivity())) {
					((MixpanelActivity) getActivity()).getMixpanel().track(CODE_TIME);
					pDialog.setMessage("Verifying your account...");
					pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pDialog.show();
					// Concatenating the boxes turns "4", "8", "2", "1" into "4821". An empty box
					// makes the length less than four and falls to the else branch.
					enteredCode = code[0].getText().toString()
							+ code[1].getText().toString()
							+ code[2].getText().toString()
							+ code[3].getText().toString();
					if (enteredCode.length() == 4) {
						TTApp.getRestClient()
								.getFinkeService()
								.verifyUserPin(mobile,
										Integer.parseInt(enteredCode),
										new Callback<PinResponse>() {
											@Override
											public void success(
													PinResponse pinResponse,
													Response response) {
												if (!isAdded()) return;
												// The dialog is dismissed on both replies; an
												// unverified code keeps the user on step two with a
												// toast.
												pDialog.dismiss();
												if (pinResponse.isVerified()) {
													onSuccessfulVerification();
													try {
														JSONObject props = Common.getMixPanelJsonObject(getActivity());
														props.put(CODE_VERIFICATION_METHOD, "manual");
														((MixpanelActivity) getActivity()).track(SCREEN_TITLE_VERIFICATION+"_Code_Verified", props);
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else {
													Toast.makeText(
															getActivity(),
															"Please enter a valid code.",
															Toast.LENGTH_LONG)
															.show();
												}
											}

											@Override
											public void failure(
													RetrofitError error) {
												if (!isAdded()) return;
												pDialog.dismiss();
												Toast.makeText(
														getActivity(),
														"Oops! Code mismatch. Please retry.",
														Toast.LENGTH_SHORT)
														.show();
												error.printStackTrace();
											}
										});
					} else {
						pDialog.dismiss();
						Toast.makeText(getActivity(),
								"Please enter a valid code.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Common.showNoInternetError(getActivity());
				}
				break;
			// A manual resend sends a new request and restarts the countdown, which hides the
			// resend link again until onFinish.
			case R.id.resendCode:
				resendTheCode();
				countDown.startTimer();

				break;
			case R.id.previous:
				// Going back hides the back arrow and reverses the slide; the timer keeps running
				// and onVerificationScreen stays true.
				previous.setVisibility(View.GONE);
				flipper.setInAnimation(getActivity(), R.anim.slide_in_left);
				flipper.setOutAnimation(getActivity(), R.anim.slide_out_right);
				flipper.showPrevious();
				signupSteps.setText("Step 1 of 2");
				break;
			default:
				Common.putLog("Running in default. NewSignupFragment.java");
			}
		}
	};

	/*
	 * ----------------------------------------------------------- LISTENERS
	 * ABOVE UP HERE -----------------------------------------------------------
	 */

	private class MyReceiver extends BroadcastReceiver {
		/**
		 * The message text arrives in the otp_broadcast extra. A broadcast without that extra is
		 * only logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String verificationMsg = intent.getStringExtra("otp_broadcast");
			if (verificationMsg != null) {
				onVerificationSMSReceived(verificationMsg);
			} else {
				Log.d("#DEBUG", "RECEIVED NULL MSG");
			}
		}
	}

	/**
	 * While it runs, this countdown shows the remaining time and hides the resend link; onFinish
	 * swaps them back.
	 */
	public class CountDown extends CountDownTimer {

		public CountDown(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// When time runs out, the timer view is hidden, the resend link is shown and the title
			// switches to the plain resend string.
			resendCodeTimer.setVisibility(View.GONE);
			resendCode.setVisibility(View.VISIBLE);
			resendCodeTitleText.setText(getActivity().getResources().getString(R.string.resend_code));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Seconds left are rounded down, so 14 999 ms shows as 14.
			long timeStamp = millisUntilFinished / 1000;
			resendCodeTimer.setText(getTimeString(timeStamp));
			
			// When the displayed second reaches 15, the code is resent without a tap.
			if(timeStamp == 15){
				resendTheCode();
			}
		}

		/**
		 * start() restarts from the full 30 seconds even if the timer is already running; then the
		 * timer view replaces the resend link.
		 */
		public void startTimer() {
			start();
			resendCodeTimer.setVisibility(View.VISIBLE);
			resendCode.setVisibility(View.GONE);
			resendCodeTitleText.setText(getActivity().getResources().getString(R.string.resend_code_in));
		}

		private String getTimeString(long time) {
			// Single digits are padded, so 9 gives "00:09" and 25 gives "00:25".
			return time < 10 ? "00:0" + time : "00:" + time;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This pairs with the registration in onResume. The countdown is also cancelled so that it
		// does not update views while paused.
		getActivity().unregisterReceiver(receiver);
		countDown.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action string must match the one the OTP broadcast is sent with.
		IntentFilter filter = new IntentFilter("com.fenvivex.OTP_MESSAGE");
		getActivity().registerReceiver(receiver, filter);
		// The countdown cancelled in onPause starts again if it was still showing.
		if (onVerificationScreen && resendCodeTimer.getVisibility() == View.VISIBLE) {
			countDown.startTimer();
		}
	}

	/**
	 * Both verification paths end here. The analytics identity becomes the stored mobile number,
	 * then the verified flag is saved, two service tasks start, the intro opens as a first-time
	 * visit and the host activity finishes.
	 */
	private void onSuccessfulVerification() {
		Common.putLog("onSuccessfulVerification");
		MixpanelAPI mixpanel = ((MixpanelActivity) getActivity()).getMixpanel();
		Common.putLog("Mixpanel Distinct Id: "+mixpanel.getDistinctId());
		((MixpanelActivity) getActivity()).identify(""
				+ accountManager.getMobileNumber());
		((MixpanelActivity) getActivity()).setPeopleProperty("$name",
				accountManager.getProfileName());
		((MixpanelActivity) getActivity()).setPeopleProperty("$email",
				accountManager.getEmail());
		((MixpanelActivity) getActivity()).setPeopleProperty("$phone",
				accountManager.getMobileNumber() + "");
		((MixpanelActivity) getActivity()).unitIncrement("Verification Count");
		// Writing mobile back keeps the stored number equal to the one just verified.
		accountManager.setMobileNumber(mobile);
		accountManager.setVerifiedPhoneStatus(true);
		Intent intent = new Intent(getActivity(), BudIntentService.class);
		intent.putExtra("networkCode", 105);
		getActivity().startService(intent);

		// Start sync data service
		Intent startSyncIntent = new Intent(getActivity(),
				BudIntentService.class);
		startSyncIntent.putExtra("networkCode", 102);
		getActivity().startService(startSyncIntent);

		Intent intent2 = new Intent(getActivity(), NewIntroActivity.class);
		intent2.putExtra("isFirstTime", true);
		startActivity(intent2);
		Common.startActivityAnimation(getActivity());
		getActivity().finish();
		countDown.cancel();
	}
	
	private void restartTimer(){
	}
	
	private void removeTimer(){
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends any queued analytics events before the fragment goes away.
		mixpanel.flush();
	} 
}
