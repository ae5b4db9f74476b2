/*
 * Shows a form for one address, with the three text fields "name", "mobile" and "street" and a
 * type radio group. The form starts with the stored profile name and mobile number, or, when the
 * launching intent carries fromAct "EditAddress", with the address JSON from that intent. Saving
 * requires all three fields to be non-empty and sends the address through the REST client's
 * addUpdateAddress for the current user. On success it records the returned id in the user's id
 * list, writes the JSON to the local database, pushes an AddressUser to the "notificationqueue"
 * Firebase node and leaves the screen. The host activity must implement CloseListener, which
 * onAttach enforces.
 */
package com.fenvivex.android.address;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.AddressUser;
import com.fenvivex.android.model.User;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.localstorage.Database;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;

public class AddAddressFragment extends Fragment {

    /**
     * Implemented by the host activity and called after a successful save only when the account
     * manager reports exactly one address, so the host can move on to the list screen.
     */
    public interface CloseListener{
        void onFinish();
    }
    /**
     * Static, so the user resolved in onCreateView is shared by every instance of this fragment
     * and is read again later inside the save callback.
     */
    private static User user;
    private EditText add_address_name;
    private EditText addMobile;
    private EditText add_address_street;
    private TextView addAddressButton;
    private ImageView actionBack;
    /**
     * Rebuilt in each onCreateView from Servers.DATABASE_URL plus a trailing slash, and used as
     * the root for the notification queue reference.
     */
    private static String FIREBASE_URL ;
    private Firebase mFirebaseRef;
    private TextView actionTitle;
    private RadioGroup radioGroup;
    private ProgressDialog pDialog;
    private AccountManager accountManager;
    private Database database;
    private String SCREEN_TITLE = "Add Address Screen";
    private TextView tv3,tv5,tv7;
    CloseListener mCallback;
    public AddAddressFragment() {
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // onAttach runs before onCreateView, so mCallback is set before any save callback can
            // reach onFinish.
            mCallback = (CloseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CloseListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FIREBASE_URL = Servers.DATABASE_URL + "/";
        View rootView = inflater.inflate(R.layout.fragment_add_address, container, false);
        actionBack = (ImageView) rootView.findViewById(R.id.action_left_icon);
        actionTitle = (TextView) rootView.findViewById(R.id.action_title);
        actionBack.setImageResource(R.drawable.ic_arrow_back_grey600_24dp);
        actionTitle.setText("Add address");
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), actionTitle);
        addAddressButton = (TextView) rootView.findViewById(R.id.addAddressButton);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), addAddressButton);
        tv3 = (TextView)rootView.findViewById(R.id.textView3);
        tv5 = (TextView)rootView.findViewById(R.id.textView5);
        tv7 = (TextView)rootView.findViewById(R.id.textView7);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), tv3,tv5,tv7);
        add_address_name = (EditText) rootView.findViewById(R.id.add_address_name);
        addMobile = (EditText) rootView.findViewById(R.id.add_mobile);
        add_address_street = (EditText) rootView.findViewById(R.id.add_address_street);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), add_address_name,addMobile,add_address_street);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.address_radio_group);
        // Tapping the mobile field only shows a toast saying it is for reference; its text is
        // still read and parsed when saving.
        addMobile.setOnClickListener(onClickListener);
        actionBack.setOnClickListener(onClickListener);
        mFirebaseRef = new Firebase(FIREBASE_URL).child("notificationqueue");
        pDialog = new ProgressDialog(getActivity());
        accountManager = new AccountManager(getActivity());
        // Profile defaults are applied first, and edit mode below overwrites them. Focus moves
        // past each prefilled field, so when both name and mobile are known the street field gets
        // focus.
        if(accountManager.getProfileName()!=null) {
            add_address_name.setText(accountManager.getProfileName());
            addMobile.requestFocus();
        }
        // A stored mobile number of 0 is treated as absent and leaves the field empty.
        if(accountManager.getMobileNumber()!=0) {
            addMobile.setText(""+ accountManager.getMobileNumber());
            add_address_street.requestFocus();
        }
        Intent intent = getActivity().getIntent();
        if(intent!=null){
            String fromIntent = intent.getStringExtra("fromAct");
            if(fromIntent!=null&&fromIntent.equals("EditAddress")){
                actionTitle.setText("Edit Address");
                String prevAddress = intent.getStringExtra("address");
                try {
                    Address address = Address.fromJson(prevAddress);
                    add_address_name.setText(address.getName());
                    addMobile.setText(String.valueOf(address.getPhone()));
                    add_address_street.setText(address.getAddress());
                    // The address id rides on the save button's tag; the click handler reads it
                    // back from v so the request updates this address instead of adding one.
                    addAddressButton.setTag(address.getId());
                    Log.d("dify","Address Type: "+address.getType());
                    // Type 0 checks the first button, 1 the second and any other value the third.
                    // The save handler maps back by child index, so the group's child order must
                    // match these type numbers.
                    if(address.getType()==0){
                        RadioButton radioButton = (RadioButton) radioGroup.findViewById(R.id.radio_1);
                        radioButton.setChecked(true);
                    }else if(address.getType()==1){
                        RadioButton radioButton = (RadioButton) radioGroup.findViewById(R.id.radio_2);
                        radioButton.setChecked(true);
                    }else{
                        RadioButton radioButton = (RadioButton) radioGroup.findViewById(R.id.radio_3);
                        radioButton.setChecked(true);
                    }
                    // Puts the cursor at the end of the prefilled street text.
                    add_address_street.setSelection(add_address_street.getText().toString().length());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ConversionException e) {
                    e.printStackTrace();
                }
            }
        }
        // The user comes from the app-wide holder. If that is empty, it is parsed from the profile
        // JSON kept by the account manager and stored back into the holder.
        user = TTApp.getCurrentUser();
        if(user==null){
            String profileJsonString = accountManager.getUserProfileJson();
            try {
                user = User.fromJson(profileJsonString);
                TTApp.setUser(user);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ConversionException e) {
                e.printStackTrace();
            }
        }
        database = new Database(getActivity());
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Tracking errors are caught and printed so they never block the save.
                    JSONObject properties = Common.getMixPanelJsonObject(getActivity());
                    ((MixpanelActivity) getActivity()).track("New_Address_Created_and_Saved",properties);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String name = add_address_name.getText().toString();
                final String mobilenumber = addMobile.getText().toString();
                final String address = add_address_street.getText().toString();
                // Turns the checked button into its position in the group. For example, with the
                // second button checked radioBtnIdx is 1, which the edit branch reads back as type
                // 1.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(selectedId);
                final int radioBtnIdx = radioGroup.indexOfChild(radioButton);
                Log.d("dify",name+" name of the address!");
                // Only emptiness is checked (see isFormValid); the mobile text is then parsed as a
                // long.
                if(isFormValid(name,mobilenumber,address)) {
                    pDialog.setMessage("Saving your address...");
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.show();
                    // The button is disabled while the request is in flight, so repeated taps
                    // cannot send more saves. Failure re-enables it.
                    Common.disableTVButton(addAddressButton,"SAVE");

                    final Address address1 = new Address();
                    address1.setName(name);
                    address1.setAddress(address);
                    address1.setPhone(Long.parseLong(mobilenumber));
                    address1.setVisible(true);
                    address1.setType(radioBtnIdx);
                    Log.d("dify","Address type: "+radioBtnIdx);
                    // v is the save button, so a tag here is the id set in edit mode and the
                    // request carries that existing id.
                    if(v.getTag()!=null) {
                        address1.setId((Long) v.getTag());
                    }

                    TTApp.getRestClient().getFinkeService().addUpdateAddress(user.getId(), address1, new Callback<Address>() {

                        @Override
                        public void success(Address address, Response response) {
                            // The id list is created if the user has none, and the returned id is
                            // added only if absent, so re-saving an edited address does not
                            // duplicate its id.
                            ArrayList<Long> arrayIds = user.getAddressIds();
                            if(arrayIds==null){
                                arrayIds = new ArrayList<Long>();
                                user.setAddressIds(arrayIds);
                            }
                            Log.d("dify","In addaddressactivity arrayids:"+arrayIds);
                            if(!arrayIds.contains(address.getId()))
                                arrayIds.add(address.getId());
                            try {
                                // The local row is keyed by the returned id narrowed to int. A
                                // write failure is only printed, and the notification push and
                                // screen exit still happen.
                                boolean status = database.addUpdAddress((int) address.getId(),address.toJson());
                                Log.d("dify","Adding an address: status= "+status);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Log.d("dify","In add address activity before mfireaseref");
                            // Each save pushes a new child with a generated key under
                            // notificationqueue, holding the saved address and the current user's
                            // id.
                            AddressUser addressUser = new AddressUser(address, TTApp.getCurrentUser().getId());
                            mFirebaseRef.push().setValue(addressUser);
                            Log.d("dify","In add address activity");
                            user.setAddressIds(arrayIds);
                            TTApp.setUser(user);
                            // The button stays disabled, now reading "Done", so no second save can
                            // start before the screen closes.
                            Common.disableTVButton(addAddressButton,"Done");
                            pDialog.dismiss();

                            Log.e("", "size - " + arrayIds.size());
                            // The exit path depends on the account manager's stored count, not on
                            // arrayIds. A count of 1 goes through CloseListener so the host opens
                            // the list; any other count backs out to the previous screen.
                            if (accountManager.getAddressCount() == 1) {
                                Log.e("", "size -- " + arrayIds.size());
                                mCallback.onFinish();
                            } else {
                                getActivity().onBackPressed();

                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Failure dismisses the spinner, shows a toast and restores the
                            // button, so the user can retry with the same input.
                            pDialog.dismiss();
                            Toast.makeText(getActivity(), "Oops! Some error occurred. Please try again.", Toast.LENGTH_LONG).show();
                            Common.enableTVButton(addAddressButton,"SAVE");
                        }
                    });
                }else{
                    Toast.makeText(getActivity(),"Please fill all fields!",Toast.LENGTH_LONG).show();
                }
            }
        });

        ((MixpanelActivity) getActivity()).track(SCREEN_TITLE);

        return rootView;
    }

    /**
     * Shared handler for the toolbar back icon and the mobile field; any other view id only logs.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.action_left_icon: {
                    try {
                        JSONObject properties = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Add_Address_Back_Selected",properties);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Goes through the activity's onBackPressed, so the host's keyboard hiding and
                    // back-press tracking run as well.
                    getActivity().onBackPressed();
                }
                    break;
                case R.id.add_mobile:
                    Toast.makeText(getActivity(),"Mobile number cannot be edited, for reference purposes only",Toast.LENGTH_LONG).show();
                    break;
                default:
                    Log.d("TTApp","Running in default. #HowItWorksActivityFragment");
                    break;
            }
        }
    };

    /**
     * Returns true only when all three strings are non-empty; whitespace still counts as filled,
     * e.g. ("A", "98", " ") gives true.
     */
    public boolean isFormValid(String name,String mobile,String address){
       boolean flag = false;
        if(name.length()>0&&mobile.length()>0&&address.length()>0){
            flag = true;
        }
        return flag;
    }

    /**
     * Called by the host on back press to close the keyboard opened for the street field.
     */
    public void hideKeypad(){
        Common.hideKeyboard(getActivity(),add_address_street);
    }


}
