package com.fenvivex.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.address.AddAddressActivity;
import com.fenvivex.android.address.AddressListActivity;
import com.fenvivex.android.model.Token;
import com.fenvivex.android.model.User;
import com.fenvivex.android.requests.MyRequestsActivity;
import com.fenvivex.android.settings.Settings;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.localstorage.Database;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat bar and menu: share, My Requests, My Addresses and Settings. One test method: the
 * realtime database client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    private ChatActivity activity;

    @BeforeClass
    public static void servers() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void shareAndMenuOpenTheirScreens() throws Exception {
        // Before the user is known or named on the device, the chat still opens.
        new AccountManager(RuntimeEnvironment.getApplication()).setMobileNumber(9000000901L);
        Robolectric.buildActivity(ChatActivity.class).setup();
        User user = AppDriver.signIn(9000000901L, "Kiran");
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();

        // "sharenow" is a valid code on the server, so the share icon shows; it shares the user's token.
        View share = activity.findViewById(R.id.action_share_icon);
        AppDriver.waitFor("the share icon", 10000, () -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        Intent chooser = AppDriver.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String shareToken = null;
        for (Token token : user.getTokens()) {
            if ("sharetoken".equals(token.getType())) {
                shareToken = token.getToken();
            }
        }
        assertTrue(text, text.contains("http://share.example/get?code=" + shareToken));

        assertEquals(MyRequestsActivity.class.getName(), pick(0).getComponent().getClassName());
        // With no address on the device, My Addresses opens the form; with one, the list.
        assertEquals(AddAddressActivity.class.getName(), pick(1).getComponent().getClassName());
        new Database(activity).addUpdAddress(1, "{\"id\":1,\"name\":\"Kiran\",\"address\":\"MG Road\",\"phone\":9000000901,\"type\":0,\"visible\":true}");
        assertEquals(AddressListActivity.class.getName(), pick(1).getComponent().getClassName());
        assertEquals(Settings.class.getName(), pick(2).getComponent().getClassName());
    }

    /** Opens the menu, taps the item at position, and returns the activity it starts. */
    private Intent pick(int position) throws Exception {
        activity.findViewById(R.id.action_right_icon).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        return AppDriver.nextStartedActivity(5000);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
