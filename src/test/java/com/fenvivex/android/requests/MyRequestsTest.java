/*
 * Tests the My Requests screen against the servers AppDriver starts, for a signed-in user. A user
 * with four requests sees each row's subject, charge, scheduled time and status, and the refresh
 * icon shows a progress dialog and installs a new adapter. Stubbed service answers with no body,
 * and then with no data list, leave the list empty. A user with no requests sees a waiting text,
 * and with no network both the refresh and a fresh screen show toasts.
 */
package com.fenvivex.android.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.rest.RestClient;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.android.rest.service.FinkeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TimeZone;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.mime.TypedString;

@RunWith(RobolectricTestRunner.class)
public class MyRequestsTest {

    private TimeZone zone;

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
        // The default zone is JVM-wide, so it is saved here and restored in restoreZone to keep it
        // from leaking into other tests.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // the dates below are IST days
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void requestsShowChargeDatesAndStatusAndRefreshReloadsThem() throws Exception {
        AppDriver.signIn(9876543210L, "Ravi");
        MyRequestsActivity activity = Robolectric.buildActivity(MyRequestsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        AppDriver.waitFor("the requests", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // The times are rendered in the default zone set above, so in any other zone the hours, or
        // even the days, would differ; the lowercase "cancelled" is what that row shows.
        String[][] expected = {
                {"Order food from Spice Garden", "TBD", "Jun 10 - 1 PM", "Confirmed"},
                {"Pick up a parcel from the post office", "FREE", "Jun 9 - 6 PM", "Enroute"},
                {"Buy groceries", "Rs.150", "Jun 8 - 11 AM", "Completed"},
                {"Pay the electricity bill", "FREE", "Jun 7 - 4 PM", "cancelled"}};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], text(row, R.id.row_order_subject));
            assertEquals(expected[i][1], text(row, R.id.row_payable_amount));
            assertEquals(expected[i][2], text(row, R.id.row_scheduled_time));
            assertEquals(expected[i][3], text(row, R.id.row_order_status));
        }

        // The old adapter is kept so the test can prove that a refresh installs a new adapter
        // rather than refilling the old one.
        ListAdapter before = list.getAdapter();
        activity.findViewById(R.id.action_right_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        // The progress dialog closing marks the end of the reload, so the adapter is read only
        // after that.
        AppDriver.waitFor("the refresh", 10000, () -> !dialog.isShowing());
        assertNotSame(before, list.getAdapter());
        assertEquals(4, list.getAdapter().getCount());

        // The app's shared RestClient has its private finkeService swapped for a Retrofit service
        // whose client answers every request with status 200 and the given body; the swap lasts
        // for the rest of this test.
        Field service = RestClient.class.getDeclaredField("finkeService");
        service.setAccessible(true);
        // A null body gives a response with no body at all; the JSON one carries a code but no
        // data list.
        for (String body : new String[]{null, "{\"code\":200}"}) { // an empty answer, then one without a data list
            service.set(TTApp.getRestClient(), new RestAdapter.Builder().setEndpoint(Servers.API_URL).setClient(request -> new Response(
                    request.getUrl(), 200, "OK", new ArrayList<>(), body == null ? null : new TypedString(body))).build().create(FinkeService.class));
            activity.findViewById(R.id.action_right_icon).performClick();
            Dialog refreshing = ShadowDialog.getLatestDialog();
            AppDriver.waitFor("the refresh to end", 10000, () -> !refreshing.isShowing());
        }
        // After the second stubbed answer the list has no rows, so the four loaded rows do not
        // survive these answers.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void noRequestsWaitForOneAndOfflineSaysSo() throws Exception {
        AppDriver.signIn(9000012002L, "Sita");
        MyRequestsActivity activity = Robolectric.buildActivity(MyRequestsActivity.class).setup().get();
        // For a user with no requests, the first load ends with this text in tv0 and an empty
        // adapter.
        AppDriver.waitFor("the empty text", 10000, () -> "Waiting for a request from you.".equals(text(activity.getWindow().getDecorView(), R.id.tv0)));
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the ConnectivityManager reports the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.action_right_icon).performClick();
        assertEquals("Please connect to the internet.", ShadowToast.getTextOfLatestToast());

        // The toast shadow is reset so the next assertion sees only the toast raised by the new
        // activity's setup, whose text differs from the refresh toast.
        ShadowToast.reset();
        Robolectric.buildActivity(MyRequestsActivity.class).setup();
        assertEquals("You are not connected to internet", ShadowToast.getTextOfLatestToast());
    }
}
