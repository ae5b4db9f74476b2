package com.fenvivex.general;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.User;
import com.fenvivex.localstorage.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: fonts, toasts, the keyboard, analytics properties, and the
 * intents for calling, mailing and opening links.
 */
public class Common {

    private static final String TAG = "TTApp";

    /**
     * Sets the font at fontPath in the assets on every view given; null views are skipped.
     */
    public static void setFontStyle(String fontPath, AssetManager assets, TextView... views) {
        Typeface typeface = Typeface.createFromAsset(assets, fontPath);
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A toast near the top of the screen, for hints about what the user typed.
     */
    public static void showToastTip(Context context, String message) {
        if (context != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();
        }
    }

    public static void showNoInternetError(Context context) {
        showToast(context, "You are not connected to internet");
    }

    /**
     * Stores the first email address among the device's accounts, if there is one.
     */
    public static void readEmail(Context context) {
        for (Account account : android.accounts.AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                new AccountManager(context).setEmail(account.name);
                return;
            }
        }
    }

    public static void putLog(String message) {
        Log.i(TAG, message);
    }

    public static void putDebugLog(String message) {
        Log.d(TAG, message);
    }

    /**
     * The properties sent with every analytics event: who the user is, as far as it is known.
     */
    public static JSONObject getMixPanelJsonObject(Context context) {
        JSONObject properties = new JSONObject();
        try {
            AccountManager accountManager = new AccountManager(context);
            properties.put("Mobile Number", accountManager.getMobileNumber());
            properties.put("Name", accountManager.getProfileName());
            User user = TTApp.getCurrentUser();
            if (user != null) {
                properties.put("User Id", user.getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * The slide used whenever a screen opens another.
     */
    public static void startActivityAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    public static void disableTVButton(TextView button, String text) {
        button.setText(text);
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }

    public static void enableTVButton(TextView button, String text) {
        button.setText(text);
        button.setEnabled(true);
        button.setAlpha(1f);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInputKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void contactUS(Activity activity, long phoneNumber) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static String longToDateString(long time, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }
}
