/*
 * Shows the settings screen, with three toggles (notifications, sound and vibration) and rows for
 * support and app information. onCreateView inflates the layout, loads the saved toggle states
 * into the checkboxes and subscribes to the Firebase phonecontact node for the support phone
 * number. It then routes every clickable view to one shared listener. That listener either swaps a
 * child fragment into R.id.fragment_settings on the back stack, opens a dialer or email chooser,
 * or flips a toggle and saves it. The Firebase listener added in onCreateView is removed in
 * onDestroyView, so the two stay paired across view recreation.
 */
package com.fenvivex.android.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;

import org.json.JSONObject;

/**
 * The host activity must be both a MixpanelActivity and a Settings, because onCreateView, the
 * click listener and onResume cast getActivity() to those types, which throws ClassCastException
 * otherwise.
 */
public class SettingsFragment extends Fragment {

    private LinearLayout settingsNotification, settingsSound, settingsVibrate;
    private CheckBox settingCheckNotification, settingCheckSound, settingCheckVibrate;
    private TextView settingsAbout, settingsFaq, settingsOSL, settingsTnC, settingsCall, settingsEmail;
    /**
     * Support number pushed by Firebase; it stays null until a snapshot with a non-null value
     * arrives, and the call-us case then fills in a fallback.
     */
    private Long phoneNumber;
    private AccountManager accountManager;
    private Firebase mFirebaseRef;
    private ValueEventListener contactListener;
    private TextView vibrate, offerNotifications, support, aboutTheApp, notifications;
    private ImageView actionBack;
    private final String SCREEN_TITLE = "Settings Screen";
    /**
     * Static, yet rebuilt from Servers.DATABASE_URL each time a view is created here.
     */
    private static String FIREBASE_URL_CONTACT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Firebase base URL with /phonecontact appended names the node that holds the support
        // phone number.
        FIREBASE_URL_CONTACT = Servers.DATABASE_URL + "/phonecontact";
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        settingsNotification = (LinearLayout) rootView.findViewById(R.id.settings_notifications);
        settingsSound = (LinearLayout) rootView.findViewById(R.id.settings_sound);
        settingsVibrate = (LinearLayout) rootView.findViewById(R.id.settings_vibrate);
        support = (TextView) rootView.findViewById(R.id.support);
        aboutTheApp = (TextView) rootView.findViewById(R.id.abouttheapp);
        notifications = (TextView) rootView.findViewById(R.id.notifications);
        offerNotifications = (TextView) rootView.findViewById(R.id.offer_notifications);
        vibrate = (TextView) rootView.findViewById(R.id.vibrate);
        settingsAbout = (TextView) rootView.findViewById(R.id.settings_about);
        settingsFaq = (TextView) rootView.findViewById(R.id.settings_faqs);
        settingsOSL = (TextView) rootView.findViewById(R.id.settings_osl);
        settingsTnC = (TextView) rootView.findViewById(R.id.settings_tnc);
        settingsCall = (TextView) rootView.findViewById(R.id.settings_call_us);
        settingsEmail = (TextView) rootView.findViewById(R.id.settings_email);
        // Section headers get the semibold face and the item rows get the regular face; both are
        // loaded from the activity's assets.
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), support, aboutTheApp, notifications);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), settingsCall, settingsEmail, settingsAbout, settingsFaq, settingsOSL, settingsTnC,offerNotifications,vibrate);


        settingCheckNotification = (CheckBox) rootView.findViewById(R.id.settings_notification_checkbox);
        settingCheckSound = (CheckBox) rootView.findViewById(R.id.settings_sound_checkbox);
        settingCheckVibrate = (CheckBox) rootView.findViewById(R.id.settings_vibrate_checkbox);
        accountManager = new AccountManager(getActivity());
        mFirebaseRef = new Firebase(FIREBASE_URL_CONTACT);
        // keepSynced(true) makes the Firebase client keep this node cached and refreshed, so a
        // value can come from the local cache when the listener attaches.
        mFirebaseRef.keepSynced(true);
        // The returned listener is kept so onDestroyView can detach exactly this instance; every
        // onCreateView adds a new one.
        contactListener = mFirebaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        // The value is cast straight to Long, so the node must hold a whole
                        // number; a snapshot with a null value leaves the previous number
                        // untouched.
                        phoneNumber = (Long) dataSnapshot.getValue();
                    }

                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        // The checkboxes start from the stored preferences, and the same three values are sent
        // below as analytics people properties so the profile matches the screen.
        settingCheckNotification.setChecked(accountManager.getIsNotificationEnabled());
        settingCheckVibrate.setChecked(accountManager.getIsVibrateEnabled());
        settingCheckSound.setChecked(accountManager.getIsSoundEnabled());

        ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Vibrate Checkbox", accountManager.getIsVibrateEnabled());
        ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Offers Notification Checkbox", accountManager.getIsNotificationEnabled());
        ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Sound Checkbox", accountManager.getIsSoundEnabled());

        // Each row and its own checkbox are registered, so tapping either one changes the same
        // setting; onClick tells them apart by view id.
        Common.setOnClickListener(onClickListener, settingsNotification, settingsSound, settingsVibrate, settingsAbout,
                settingsFaq, settingsOSL, settingsTnC, settingsCall, settingsEmail, settingCheckNotification, settingCheckSound, settingCheckVibrate);
        return rootView;
    }

    /**
     * Navigation cases replace the settings container with a child fragment and add it to the back
     * stack under the name "1", so Back returns here. Each case then tracks an analytics event
     * built from Common.getMixPanelJsonObject; exceptions from that tracking are caught and
     * printed so the action has already happened.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.settings_about:
                    FragmentTransaction ft3 = getActivity().getSupportFragmentManager().beginTransaction();
                    // The four animations are, in order, enter and exit for the forward move, then
                    // enter and exit for the pop back.
                    ft3.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    ft3.replace(R.id.fragment_settings, new AboutUs()).addToBackStack("1").commit();
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_About_US_Selected", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.settings_faqs:
                    FragmentTransaction ft2 = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    ft2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    WebviewFragment faqWebview = new WebviewFragment();
                    Bundle bundle = new Bundle();
                    // WebviewFragment reads this key: 0 selects the FAQ page and title, and 1
                    // selects terms and conditions.
                    bundle.putInt("webviewId", 0);
                    faqWebview.setArguments(bundle);
                    ft2.replace(R.id.fragment_settings, faqWebview).addToBackStack("1")
                            .commit();
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_FAQs_Selected", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.settings_tnc:
                    FragmentTransaction ft1 = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    ft1.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    WebviewFragment tncWebview = new WebviewFragment();
                    Bundle bundle1 = new Bundle();
                    // Value 1 makes the shared WebviewFragment show terms and conditions instead
                    // of FAQs.
                    bundle1.putInt("webviewId", 1);
                    tncWebview.setArguments(bundle1);
                    ft1.replace(R.id.fragment_settings, tncWebview).addToBackStack("1")
                            .commit();

                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_Terms_Conditions_Selected", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case R.id.settings_osl:
                    FragmentTransaction ft4 = getActivity().getSupportFragmentManager().beginTransaction();
                    ft4.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    // Same transaction pattern as the About and FAQ cases, so Back returns to the
                    // settings list.
                    ft4.replace(R.id.fragment_settings, new OpenSourceLicenses())
                            .addToBackStack("1").commit();
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_Licenses_Selected", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.settings_call_us:

                    // Default support number until one has been loaded from Firebase
                    if (phoneNumber == null) {
                        phoneNumber = 9911844411L;

                    }

                    // Once the fallback is assigned it stays in phoneNumber until a later Firebase
                    // update replaces it.
                    Common.contactUS(getActivity(), phoneNumber);
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_Call_Us_Selected", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.settings_email:
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_Email_Us_Selected", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ACTION_SENDTO with a mailto Uri offers only apps that handle mailto, and
                    // createChooser lets the user pick among them; the body carries the diagnostic
                    // lines from getMessage.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "hello@company.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Hello");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "" + getMessage());
                    getActivity().startActivity(Intent.createChooser(emailIntent, "Send feedback"));
                    break;

                case R.id.settings_notifications:
                    // A row tap does not touch the checkbox, so its state is flipped here before
                    // saving; for example, a checked box becomes unchecked and false is stored.
                    settingCheckNotification.setChecked(!settingCheckNotification.isChecked());
                    accountManager.setIsNotificationEnabled(settingCheckNotification.isChecked());
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_Notification_Checkbox_Clicked", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Offers Notification Checkbox", settingCheckNotification.isChecked());

                    break;

                case R.id.settings_notification_checkbox:
                    // A tap on the checkbox itself has already toggled it by the time onClick
                    // runs, so the current state is stored as it is, without a second flip.
                    accountManager.setIsNotificationEnabled(settingCheckNotification.isChecked());
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_Notifications_Checkbox_Tapped", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Offers Notification Checkbox", settingCheckNotification.isChecked());

                    break;

                case R.id.settings_sound:
                    // Row tap, so the sound checkbox is flipped here by hand, as in the
                    // notification row case.
                    settingCheckSound.setChecked(!settingCheckSound.isChecked());
                    accountManager.setIsSoundEnabled(settingCheckSound.isChecked());
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Settings_Sound_Checkbox_Clicked", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Sound Checkbox", settingCheckSound.isChecked());

                    break;
                case R.id.settings_sound_checkbox:

                    // The checkbox toggled itself before onClick, so its present state is the new
                    // setting.
                    accountManager.setIsSoundEnabled(settingCheckSound.isChecked());
                    ((MixpanelActivity) getActivity()).track("Settings Screen: Sound Checkbox clicked", Common.getMixPanelJsonObject(getActivity()));
                    ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Sound Checkbox", settingCheckSound.isChecked());

                    break;
                case R.id.settings_vibrate:
                    // Row tap, so the vibrate checkbox is flipped here by hand before the value is
                    // saved.
                    settingCheckVibrate.setChecked(!settingCheckVibrate.isChecked());
                    accountManager.setIsVibrateEnabled(settingCheckVibrate.isChecked());
                    try {
                        JSONObject props = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Vibrate_Checkbox_Clicked", props);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Vibrate Checkbox", settingCheckVibrate.isChecked());

                    break;

                case R.id.settings_vibrate_checkbox:
                    // The checkbox toggled itself before onClick, so its present state is saved
                    // unchanged.
                    accountManager.setIsVibrateEnabled(settingCheckVibrate.isChecked());
                    ((MixpanelActivity) getActivity()).track("Settings Screen: Vibrate Checkbox clicked", Common.getMixPanelJsonObject(getActivity()));
                    ((MixpanelActivity) getActivity()).setPeopleProperty("Settings Screen: Vibrate Checkbox", settingCheckVibrate.isChecked());

                    break;

            }
        }
    };

    /**
     * Reads versionName from this app's own PackageInfo; if the package lookup throws
     * NameNotFoundException, the empty string is returned.
     */
    private String getVersionName() {
        String versionName = "";

        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return versionName;
    }

    /**
     * Lines are appended one at a time, so a failure keeps what came before it. For example, if
     * TTApp.getCurrentUser() throws, the message holds only the version and device lines.
     */
    private String getMessage() {
        String message = "";

        try {

            // Each line starts with a newline and uses a tab before the colon, so the mail body
            // opens with a blank line.
            message += "\nApp Version\t: " + getVersionName();
            message += "\nDevice\t: " + Build.MANUFACTURER + ", " + Build.MODEL;
            message += "\nCustomer Id\t: " + TTApp.getCurrentUser().getId();
            message += "\nCustomer Name\t: " + accountManager.getProfileName();
            message += "\nMobile Number\t: " + accountManager.getMobileNumber();
            // The trailing newline leaves room below the details for the user's own text.
            message += "\n";


        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    @Override
    public void onResume() {
        // WebviewFragment overwrites the activity title, and popping the back stack brings this
        // fragment through onResume again, which restores "Settings".
        super.onResume();
        ((Settings) getActivity()).setActionTitle("Settings");

    }

    @Override
    public void onDestroyView() {
        // onCreateView adds the listener again when the view comes back.
        mFirebaseRef.removeEventListener(contactListener);
        // Without this removal, each view recreation would leave one more listener writing into
        // phoneNumber.
        super.onDestroyView();
    }
}
