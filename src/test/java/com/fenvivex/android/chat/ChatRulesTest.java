package com.fenvivex.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.Chat;
import com.fenvivex.android.model.User;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.localstorage.AccountManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The automatic replies (closed hours by the hour, the 9-hour and 2-hour hold-offs, the
 * service's status node) and the user status written on stop. One test method: the realtime
 * database client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private ListView list;
    private ChatActivity activity;

    @BeforeClass
    public static void servers() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void autoRepliesFollowTheHoursAndTheStatusNode() throws Exception {
        AppDriver.setLocalHour(21); // closed: the 21-22 bucket, message "2"
        User user = AppDriver.signIn(9000000702L, "Ravi");
        AppDriver.waitFor("messages", 10000, () -> !TTApp.getMessage("2", "").isEmpty());
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(android.R.id.list);
        AppDriver.waitFor("the connection", 10000, () -> "Connected to Firebase".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForRows(2); // the welcome messages

        send("Anyone there?");
        waitForRows(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForRows(4);
        assertEquals(TTApp.getMessage("2", null), row(3).getMessage());
        assertEquals("tingtong", row(3).getAuthor());

        // Within 9 hours of that reply, and with the service's status node on, no second reply.
        send("Hello?");
        waitForRows(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getCount());

        // In open hours with the status node off: the "unavailable" reply, once 2 hours have passed.
        AppDriver.setLocalHour(12);
        AppDriver.dbPut("/ttstatus", "false");
        waitForStatusNode(false);
        AccountManager accountManager = new AccountManager(RuntimeEnvironment.getApplication());
        accountManager.setLastSentMsgTime(System.currentTimeMillis() - 3 * 3600 * 1000L);
        send("Still there?");
        waitForRows(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForRows(7);
        assertEquals(TTApp.getMessage("6", null), row(6).getMessage());

        // Leaving the screen writes "offline" with the count of messages sent.
        controller.pause().stop();
        String statusPath = "/users/userlist/" + user.getId();
        AppDriver.waitFor("the offline status", 10000, () -> AppDriver.dbGet(statusPath).contains("\"status\":\"offline\""));
        assertTrue(AppDriver.dbGet(statusPath).contains("\"sentmsgcounter\":3"));

        // Started again, the screen asks the age question once.
        controller.restart().resume();
        AppDriver.waitFor("the online status", 10000, () -> AppDriver.dbGet(statusPath).contains("\"status\":\"online\""));
        AppDriver.dbPut(statusPath + "/askAge", "true");
        AppDriver.waitFor("the age question", 10000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private void send(String text) {
        ((TextView) activity.findViewById(R.id.messageInput)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
    }

    /**
     * Waits until the app's own database client has the status node's new value: its events come
     * over the same connection and main looper as ChatFragment's, so the fragment has it too.
     */
    private static void waitForStatusNode(boolean expected) throws Exception {
        final Object[] seen = new Object[1];
        Firebase status = new Firebase(Servers.DATABASE_URL + "/ttstatus");
        ValueEventListener listener = status.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        AppDriver.waitFor("the app to see ttstatus " + expected, 10000, () -> Boolean.valueOf(expected).equals(seen[0]));
        status.removeEventListener(listener);
    }

    private void waitForRows(int count) throws Exception {
        AppDriver.waitFor(count + " chat rows", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
    }

    private Chat row(int position) {
        return (Chat) list.getAdapter().getItem(position);
    }
}
