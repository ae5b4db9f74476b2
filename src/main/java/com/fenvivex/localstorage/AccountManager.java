/*
 * Wraps one private SharedPreferences file with typed getters and setters, and each setter saves
 * with apply(), which updates the in-memory values at once and writes to disk in the background.
 * The defaults matter to callers: both first-time flags and the notification, sound and vibrate
 * switches read as true until set, the invite and phone-verified flags and sharing read as false,
 * numbers read as 0 and strings as null. Only getAddressCount reads from outside the file, asking
 * Database for its count of visible addresses.
 */
package com.fenvivex.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's account and app state, kept in SharedPreferences. Each value is stored once, under
 * one key, whichever name its getter and setter use.
 */
public class AccountManager {

    /**
     * Every instance opens this same file, so a value set through one AccountManager is read back
     * by any other in the process.
     */
    private static final String PREFS = "fenvivex_account";
    private static final String KEY_MOBILE = "mobile_number";
    private static final String KEY_NAME = "profile_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PROFILE_JSON = "user_profile_json";
    private static final String KEY_INVITE_SUCCESS = "invite_code_success";
    private static final String KEY_VERIFIED_PHONE = "verified_phone";
    private static final String KEY_FIRST_OPEN = "first_time_app_open";
    private static final String KEY_FIRST_ANIMATION = "first_time_animation";
    private static final String KEY_SHARE = "share_enabled";
    private static final String KEY_NOTIFICATION = "notification_enabled";
    private static final String KEY_SOUND = "sound_enabled";
    private static final String KEY_VIBRATE = "vibrate_enabled";
    private static final String KEY_LAST_SENT = "last_sent_msg_time";
    private static final String KEY_ONLINE = "online_status";

    /**
     * Both fields are built from the application context, so an instance made from an Activity
     * does not hold that Activity.
     */
    private final SharedPreferences prefs;
    /**
     * Kept only so that getAddressCount can open a Database.
     */
    private final Context context;

    public AccountManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A result of 0 means no number was stored; BudIntentService still sends that 0 to
     * registerUser, and the analytics properties report it as the mobile number.
     */
    public long getMobileNumber() {
        return prefs.getLong(KEY_MOBILE, 0);
    }

    public void setMobileNumber(long mobileNumber) {
        prefs.edit().putLong(KEY_MOBILE, mobileNumber).apply();
    }

    /**
     * Reads the key that setName writes; null until setName has been called.
     */
    public String getProfileName() {
        return prefs.getString(KEY_NAME, null);
    }

    public void setName(String name) {
        prefs.edit().putString(KEY_NAME, name).apply();
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        prefs.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getUserProfileJson() {
        return prefs.getString(KEY_PROFILE_JSON, null);
    }

    /**
     * The string is stored as given, with no parsing, so an invalid JSON string is saved and later
     * returned as is.
     */
    public void setUserProfileJson(String json) {
        prefs.edit().putString(KEY_PROFILE_JSON, json).apply();
    }

    public boolean isInviteCodeSuccess() {
        return prefs.getBoolean(KEY_INVITE_SUCCESS, false);
    }

    public void setInviteCodeSuccess(boolean success) {
        prefs.edit().putBoolean(KEY_INVITE_SUCCESS, success).apply();
    }

    public boolean isVerifiedPhoneNumber() {
        return prefs.getBoolean(KEY_VERIFIED_PHONE, false);
    }

    public void setVerifiedPhoneStatus(boolean verified) {
        prefs.edit().putBoolean(KEY_VERIFIED_PHONE, verified).apply();
    }

    /**
     * Defaults to true, so a fresh install counts as a first open until setFirstTimeAppOpen(false)
     * is stored.
     */
    public boolean isFirstTimeAppOpen() {
        return prefs.getBoolean(KEY_FIRST_OPEN, true);
    }

    public void setFirstTimeAppOpen(boolean firstTime) {
        prefs.edit().putBoolean(KEY_FIRST_OPEN, firstTime).apply();
    }

    public boolean isFirstTimeAnimation() {
        return prefs.getBoolean(KEY_FIRST_ANIMATION, true);
    }

    public void setFirstTimeAnimation(boolean firstTime) {
        prefs.edit().putBoolean(KEY_FIRST_ANIMATION, firstTime).apply();
    }

    public boolean isShareEnabled() {
        return prefs.getBoolean(KEY_SHARE, false);
    }

    public void setShareEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SHARE, enabled).apply();
    }

    /**
     * The notification, sound and vibrate switches all default to on.
     */
    public boolean getIsNotificationEnabled() {
        return prefs.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setIsNotificationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIFICATION, enabled).apply();
    }

    public boolean getIsSoundEnabled() {
        return prefs.getBoolean(KEY_SOUND, true);
    }

    public void setIsSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SOUND, enabled).apply();
    }

    public boolean getIsVibrateEnabled() {
        return prefs.getBoolean(KEY_VIBRATE, true);
    }

    public void setIsVibrateEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_VIBRATE, enabled).apply();
    }

    /**
     * Returns 0 when no time has been stored.
     */
    public long getLastSentMsgTime() {
        return prefs.getLong(KEY_LAST_SENT, 0);
    }

    public void setLastSentMsgTime(long time) {
        prefs.edit().putLong(KEY_LAST_SENT, time).apply();
    }

    /**
     * This class has no getter for this flag.
     */
    public void setOnlineStatus(boolean online) {
        prefs.edit().putBoolean(KEY_ONLINE, online).apply();
    }

    /**
     * The number of visible addresses saved on this device.
     */
    public int getAddressCount() {
        // Counts only rows whose visibleaddress is 1, so hidden addresses are left out; each call
        // opens a new Database helper.
        return new Database(context).getAddressesCount();
    }
}
