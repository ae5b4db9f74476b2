/*
 * Collects an email and a six-character pincode to request a beta invite. Submitting checks the
 * connection, then the email pattern, then the pincode length, and stops at the first failure with
 * a tip or error. Only when all three pass does it clear the activity's aborted flag, track the
 * request and send a BetaUser to registerBetaUser. A successful reply moves the view flipper on
 * and hides the keyboard, while a failure shows the error and restores submit. The text4 link goes
 * back through the activity's back handling.
 */
package com.fenvivex.android.betainvite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.BetaUser;
import com.fenvivex.android.rest.NetworkConnectionDetector;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestInviteFragment extends Fragment {


    private TextView text1, text2, text3, text4, text5, submit;
    private EditText email, pincode;
    private ProgressBar processing;
    private ViewFlipper flipper;
    private final String SCREEN_TITLE = "Request_Invite_Screen";
    /**
     * Set true once a valid request is sent.
     */
    private boolean detailsEntered = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_request_invite, container, false);

        text1= (TextView) rootView.findViewById(R.id.text1);
        text2= (TextView) rootView.findViewById(R.id.text2);
        text3= (TextView) rootView.findViewById(R.id.text3);
        text4= (TextView) rootView.findViewById(R.id.text4);
        text5= (TextView) rootView.findViewById(R.id.text5);
        submit = (TextView) rootView.findViewById(R.id.submit);
        flipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);
        email = (EditText) rootView.findViewById(R.id.request_invite_email);
        pincode = (EditText) rootView.findViewById(R.id.request_invite_pincode);
        processing = (ProgressBar) rootView.findViewById(R.id.processing);

        Common.showSoftInputKeyboard(getActivity(), email);
        submit.setOnClickListener(onClickListener);
        text4.setOnClickListener(onClickListener);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), text1, submit, text4);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), text2,text3, text5, email, pincode);

        email.requestFocus();

        //Send MixPanel
        try {
            JSONObject jsonObject = Common.getMixPanelJsonObject(getActivity());
            ((MixpanelActivity) getActivity()).track("Request_Invite_Screen_Opened", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.submit:
                    onSubmitDetails();
                    break;

                case R.id.text4:
                    // Going through the activity's onBackPressed, rather than popping directly,
                    // lets InviteCodeActivity log the abort when this screen is the only back
                    // stack entry.
                    getActivity().onBackPressed();
                    break;

                default:
                    Common.putLog("Running in default. RequestInviteFragment.java");
            }
        }
    };


    private void onSubmitDetails(){
        if(NetworkConnectionDetector.isConnected(getActivity())){

            if(Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {

                // Only the character count is checked here. "560001" passes and is parsed to
                // 560001 below, while "56001" gets the invalid pincode tip.
                if(pincode.getText().length() == 6){
                    InviteCodeActivity.isUserDetailsEntryAborted = false;
                    // Swapping submit for the spinner blocks a second request until a callback
                    // restores the button.
                    processing.setVisibility(View.VISIBLE); submit.setVisibility(View.GONE);
                    detailsEntered = true;

                    // Email and pincode are added to the event before the call, and an analytics
                    // error is printed without stopping the request.
                    try {
                        JSONObject jsonObject = Common.getMixPanelJsonObject(getActivity());
                        jsonObject.put("Email", email.getText().toString());
                        jsonObject.put("Pincode", pincode.getText().toString());
                        ((MixpanelActivity) getActivity()).track("Invite_Code_Requested", jsonObject);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // Builds a new beta user whose only device is "ANDROID", with a referral count
                    // of 0, an empty referral code and the status "NEW".
                    BetaUser betaUser = new BetaUser();
                    ArrayList<String> deviceList = new ArrayList<>();
                    deviceList.add("ANDROID");
                    betaUser.setDevices(deviceList);
                    betaUser.setEmail(email.getText().toString());
                    betaUser.setPincode(Long.parseLong(pincode.getText().toString()));
                    betaUser.setRefcount(0L);
                    betaUser.setRefcode("");
                    betaUser.setStatus("NEW");

                    TTApp.getRestClient().getFinkeService().registerBetaUser(betaUser, new Callback<BetaUser>() {
                        @Override
                        public void success(BetaUser betaUser, Response response) {
                            if (!isAdded()) return; // the user went back before the answer came
                            // Submit is shown again even though the flipper moves on to its next
                            // child view.
                            processing.setVisibility(View.GONE); submit.setVisibility(View.VISIBLE );
                            flipper.showNext();

                            ((MixpanelActivity)getActivity()).track("Invite_Code_Request_Success");
                            Common.hideKeyboard(getActivity(), pincode);



                        }
                        @Override
                        public void failure(RetrofitError retrofitError) {
                            if (!isAdded()) return;
                            // Reports the error in a toast and again through Common.showToast,
                            // then re-enables the form for another try.
                            Toast.makeText(getActivity(), "Some error occured!"+retrofitError, Toast.LENGTH_LONG).show();
                            processing.setVisibility(View.GONE); submit.setVisibility(View.VISIBLE);
                            Common.showToast(getActivity(), retrofitError+"failure");
                        }
                    });
                } else {
                    Common.showToastTip(getActivity(), "Invalid pincode");
                }

            } else {
                Common.showToastTip(getActivity(), "Invalid email!");
            }

        } else {
            // Without a connection nothing is checked or sent.
            Common.showNoInternetError(getActivity());
        }

    }
}
