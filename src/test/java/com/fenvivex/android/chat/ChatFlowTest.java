/*
 * Runs one chat scenario through ChatActivity against the API and the realtime database. It covers
 * the welcome messages, a typed message with its notification and status update, a message written
 * by another client, the prompt pager, the age question, back handling, and a list passed in
 * through the launch intent. The fields hold the current activity, its list and the chat path;
 * activity and list are replaced when a second ChatActivity is built. Most steps wait on the
 * adapter row count or on database text, because each change arrives asynchronously.
 */
package com.fenvivex.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.Chat;
import com.fenvivex.android.model.User;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The chat end to end against both stand-ins. One test method: the realtime database client's
 * configuration lives on in the JVM and TTApp sets it for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {

    private ChatActivity activity;
    private ListView list;
    /**
     * The realtime database path of this user's chat, built from the signed-in user's id.
     */
    private String chatPath;

    @BeforeClass
    public static void servers() throws Exception {
        // Before the app starts, so that TTApp.onCreate loads the prompts and messages.
        AppDriver.startServers();
    }

    @Test
    public void chatRunsEndToEnd() throws Exception {
        AppDriver.setLocalHour(12); // open hours, and the stand-in's status node says online
        User user = AppDriver.signIn(9000000701L, "Asha Rao");
        chatPath = "/users/" + user.getId() + "/chat";
        String statusPath = "/users/userlist/" + user.getId();
        // The activity is built only once the prompts have loaded.
        AppDriver.waitFor("prompts", 10000, () -> TTApp.getPrompts().getData() != null);
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);

        // An empty chat gets the two welcome messages, the second 3 s after the first.
        waitForRows(1);
        assertTrue(row(0).getMessage().startsWith("Hi Asha!"));
        // Advances the main looper's clock instead of sleeping, so the delayed message is posted
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForRows(2);
        // msg_r is the type this test also writes for the assistant's message below; the user's
        // own message gets msg_s.
        assertEquals("msg_r", row(1).getType());
        // The date row shows above the first message of the day only.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.dateGroup).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.dateGroup).getVisibility());
        // The welcome messages are written to the database, not only shown on screen.
        assertTrue(AppDriver.dbGet(chatPath).contains("You can ask for food"));

        // A typed message is written to the chat, notifies the assistant and sets the status.
        AppDriver.waitFor("the connection", 10000, () -> AppDriver.dbGet(statusPath).equals("null")
                && "Connected to Firebase".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        ((TextView) activity.findViewById(R.id.messageInput)).setText("Need milk");
        activity.findViewById(R.id.sendButton).performClick();
        waitForRows(3);
        assertEquals("msg_s", row(2).getType());
        assertFalse(row(2).isPending());
        View sentRow = list.getAdapter().getView(2, null, list);
        // The sent row shows the done icon, compared through the resource id the drawable was
        // created from.
        assertEquals(R.drawable.ic_done_green_18dp,
                shadowOf(((ImageView) sentRow.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
        // The input is cleared after sending.
        assertEquals("", ((TextView) activity.findViewById(R.id.messageInput)).getText().toString());
        AppDriver.waitFor("the notification", 10000, () -> AppDriver.apiGet("/assistant/notifications").contains("Asha Rao: Need milk"));
        JSONObject status = new JSONObject(AppDriver.dbGet(statusPath));
        assertEquals("online", status.getString("status"));
        // The counter is 1 after the first typed message, so the welcome messages are not counted.
        assertEquals(1, status.getInt("sentmsgcounter"));
        assertEquals(9000000701L, status.getLong("phoneNumber"));

        // A message that another client writes shows up.
        AppDriver.dbPut(chatPath + "/zz-assistant", "{\"message\":\"On it!\",\"author\":\"tingtong\",\"type\":\"msg_r\","
                + "\"datetime\":" + System.currentTimeMillis() + ",\"delivered\":true,\"pending\":false}");
        waitForRows(4);
        // Position 3 is the fourth row, after the two welcome messages and the sent one.
        assertEquals("On it!", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.message)).getText().toString());

        // The prompt pager: a tapped prompt fills the input; sent while online, it gets its questions.
        View pagerCover = activity.findViewById(R.id.footer_for_pager);
        activity.findViewById(R.id.sendList).performClick();
        // Runs the pending main-looper work so the pager's height change has been applied.
        shadowOf(Looper.getMainLooper()).idle();
        // A height above zero means the pager cover is open.
        assertTrue(pagerCover.getLayoutParams().height > 0);
        AppDriver.waitFor("the prompt page", 5000, () -> pagerCover.findViewById(R.id.prompt_1) != null);
        // The tapped prompt only fills the input; nothing is sent until the send button is
        // clicked.
        pagerCover.findViewById(R.id.prompt_1).performClick();
        assertEquals("Order food", ((TextView) activity.findViewById(R.id.messageInput)).getText().toString());
        activity.findViewById(R.id.sendButton).performClick();
        waitForRows(5);
        // The sent prompt adds a row, and its questions follow once 3 s of looper time have
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForRows(6);
        // The questions arrive as one message joined with a br tag, authored by tingtong.
        assertEquals("tingtong", rowWith("Which restaurant?<br>What would you like to eat?").getAuthor());
        // The API records the click with promptId 1.
        AppDriver.waitFor("the prompt click", 10000, () -> AppDriver.apiGet("/prompts/clicks").contains("\"promptId\":1"));

        // The age question pops up when the status node asks, and the answer is written back.
        AppDriver.dbPut(statusPath + "/askAge", "true");
        // The dialog appears only after the askAge flag reaches the client, so the latest alert
        // dialog is polled until it shows.
        AppDriver.waitFor("the age question", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the age answer", 10000, () -> AppDriver.dbGet(statusPath).contains("\"confirmedAge\":true"));
        // Answering also resets askAge to false.
        assertTrue(AppDriver.dbGet(statusPath).contains("\"askAge\":false"));

        // Back closes the open pager first, then marks the user away.
        activity.onBackPressed();
        // The first back only closes the pager, back to zero height, and leaves the activity
        // running.
        assertEquals(0, pagerCover.getLayoutParams().height);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The second back finishes the activity, and away is then written to the status node.
        AppDriver.waitFor("the away status", 10000, () -> AppDriver.dbGet(statusPath).contains("\"status\":\"away\""));

        // A list handed over in "listMsg" is posted as a list row.
        Intent withList = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("listMsg",
                "{\"id\":7,\"name\":\"Groceries\",\"items\":[{\"itemText\":\"Milk\"},{\"itemText\":\"Bread\"}],\"lastUpdated\":0}");
        // A second ChatActivity is built with the listMsg extra; list is read again because the
        // helpers use that field.
        activity = Robolectric.buildActivity(ChatActivity.class, withList).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        // Seven rows: the six already in the chat plus the list message.
        waitForRows(7);
        // The row's message text is the raw JSON passed in the extra.
        Chat listChat = rowWith(withList.getStringExtra("listMsg"));
        assertEquals("msg_my_list", listChat.getType());
        // position compares by identity, so it finds the exact Chat object that rowWith returned.
        View listRow = list.getAdapter().getView(position(listChat), null, list);
        assertEquals("Milk", ((TextView) listRow.findViewById(R.id.my_list_item_1).findViewById(R.id.row_chat_my_list_item_name)).getText().toString());
        // A two-item list shows its second item row.
        assertEquals(View.VISIBLE, listRow.findViewById(R.id.my_list_item_2).getVisibility());
        // The notification text is the user's name followed by the list's JSON.
        AppDriver.waitFor("the list notification", 10000, () -> AppDriver.apiGet("/assistant/notifications").contains("Asha Rao: {"));
    }

    private void waitForRows(int count) throws Exception {
        // Waits for at least count rows rather than exactly count, so rows that arrive early do
        // not fail the wait; gives up after 15 s.
        AppDriver.waitFor(count + " chat rows", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
    }

    private int position(Chat chat) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == chat) {
                return i;
            }
        }
        // -1 when the object is not in the adapter.
        return -1;
    }

    private Chat rowWith(String message) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (message.equals(row(i).getMessage())) {
                return row(i);
            }
        }
        // Fails the test instead of returning null when no row has that text.
        throw new AssertionError("no row with " + message);
    }

    private Chat row(int position) {
        // The adapter's items are the Chat objects behind each row.
        return (Chat) list.getAdapter().getItem(position);
    }
}
