/*
 * Lets the user enter a beta invite code and check it with the server, or move to the invite
 * request screen. Typing shows the submit button once the code is long enough. A tap or an editor
 * action then calls onInviteCodeSubmit, which swaps the button for a spinner and sends the
 * lowercased code through the REST service. A verified code records success in AccountManager and
 * replaces the activity with NewSignUp. A rejected code shakes the field, vibrates and records
 * failure, and a network error restores the button. The footer tap pushes RequestInviteFragment
 * onto the back stack.
 */
package com.fenvivex.android.betainvite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.VerifiedCode;
import com.fenvivex.android.signup.NewSignUp;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;

import org.json.JSONObject;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteCodeFragment extends Fragment {

    /**
     * Kept so the rejection branch can find the input field again to shake it.
     */
    private View rootView;
    private ImageView submitInviteButton;
    private LinearLayout requestInviteGroup;
    private EditText inputInviteCode;

    private ProgressBar processing;
    private TextView text1, text2, text3;

    private Animation shake;
    /**
     * Created with each view in onCreateView, and records whether the last verification succeeded.
     */
    private AccountManager accountManager;

    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";
    private final String SCREEN_TITLE = "Invite_Code_Screen";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_invite_code, container, false);

        submitInviteButton = (ImageView) rootView.findViewById(R.id.submit_invite);
        inputInviteCode = (EditText) rootView.findViewById(R.id.invite_code_input);
        requestInviteGroup = (LinearLayout) rootView.findViewById(R.id.locations_footer);
        processing = (ProgressBar) rootView.findViewById(R.id.processing);
        text1 = (TextView) rootView.findViewById(R.id.text1);
        text2 = (TextView) rootView.findViewById(R.id.text2);
        text3 = (TextView) rootView.findViewById(R.id.text3);

        accountManager = new AccountManager(getActivity());

        // One listener serves both views and picks its action by view id in onClickListener.
        Common.setOnClickListener(onClickListener, submitInviteButton, requestInviteGroup);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), text1, text2, text3, inputInviteCode);

        // Loaded once and reused for every rejected code.
        shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        // Entered text listener on Edit Text
        inputInviteCode.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit appears only once the code has at least 3 characters. Editor actions
                // below submit only while it shows.
                if (inputInviteCode.getText().length() >= 3) {
                    submitInviteButton.setVisibility(View.VISIBLE);
                } else {
                    submitInviteButton.setVisibility(View.GONE);
                }

            }
        });
        inputInviteCode.requestFocus();

      //  Enter press listener on EditText
        inputInviteCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because this checks visibility, an editor action sends nothing with fewer than 3
                // characters or while a request is in flight, since submit hides the button.
                // Returning false leaves the event unhandled, so the default IME behaviour still
                // runs.
                if (submitInviteButton.getVisibility() == View.VISIBLE) onInviteCodeSubmit("Enter Press");
                return false;
            }
        });


        // Analytics errors, including a failed cast of the host activity, are caught and printed
        // so the screen still opens.
        try {
            JSONObject jsonObject = Common.getMixPanelJsonObject(getActivity());
            ((MixpanelActivity) getActivity()).track("Invite_Code_Screen_Opened", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }


    /**
     * Hiding the submit button first blocks a second submit until the response arrives. Only
     * failure() shows the button again. After a rejected code it comes back only when the text is
     * edited, through the text watcher.
     */
    private void onInviteCodeSubmit(String viaAction) {
        submitInviteButton.setVisibility(View.GONE);
        processing.setVisibility(View.VISIBLE);

        TTApp.getRestClient().getFinkeService().verifyCode(inputInviteCode.getText().toString().
                toLowerCase(Locale.ENGLISH), new Callback<VerifiedCode>() {
            @Override
            public void success(VerifiedCode verifiedCode, Response response) {
                if (!isAdded()) return; // the user left before the answer came
                processing.setVisibility(View.GONE);
                if (verifiedCode.isVerified()) {

                    //Send MixPanel
                    try {
                        JSONObject jsonObject = Common.getMixPanelJsonObject(getActivity());
                        jsonObject.put("#InviteCode", inputInviteCode.getText().toString());
                        ((MixpanelActivity) getActivity()).track("Invite_Code_Validated", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Saved before sign-up starts. Finishing the activity removes the invite
                    // screens, so back from NewSignUp does not return here.
                    accountManager.setInviteCodeSuccess(true);
                    startActivity(new Intent(getActivity(), NewSignUp.class));
                    Common.startActivityAnimation(getActivity());
                    getActivity().finish();

                } else {
                    //Send MixPanel
                    try {
                        JSONObject jsonObject = Common.getMixPanelJsonObject(getActivity());
                        jsonObject.put("#Invite Code", inputInviteCode.getText().toString());
                        ((MixpanelActivity) getActivity()).track("Invite_Code_Failure", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Shakes the input, vibrates for 100 ms and shows a toast. The spinner is
                    // already hidden above, and the button returns once the text changes.
                    rootView.findViewById(R.id.invite_code_input).startAnimation(shake);
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(100);
                    accountManager.setInviteCodeSuccess(false);
                    Toast.makeText(getActivity(), "Invalid code", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!isAdded()) return;
                // Shows the error and puts the button back so the same code can be tried again.
                Toast.makeText(getActivity(), "Some error occured!"+retrofitError, Toast.LENGTH_LONG).show();
                submitInviteButton.setVisibility(View.VISIBLE);
                processing.setVisibility(View.GONE);
            }
        });

    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.submit_invite:
                    onInviteCodeSubmit("Submit Button Press");
                    break;


                // Pushes the request screen with a back stack entry, so back or that screen's own
                // back link pops to this screen. InviteCodeActivity treats a back press at that
                // one-entry depth as an aborted request.
                case R.id.locations_footer:
                    try {
                        JSONObject jsonObject = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Request_Invite_Code_Option_Tapped", jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
                    // The first pair animates the push, and the second pair animates the reverse
                    // when the entry is popped.
                    tran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    tran.replace(R.id.fragment, new RequestInviteFragment(), TAG_FRAGMENT)
                            .addToBackStack("1")
                            .commit();
                    break;


                default:
                    Common.putLog("Invite");

            }
        }
    };


}
