/*
 * Checks the notification, sound and vibrate switches. They must all start on, and tapping either
 * a row or its checkbox must flip the switch and write the new value to AccountManager. A second
 * Settings activity built afterwards must read the saved values back. The stored flags are read
 * through a separate AccountManager on the same application.
 */
package com.fenvivex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.localstorage.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notification, sound and vibrate switches. One test method: the settings screen reaches the
 * realtime database, whose client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    /**
     * Casts the view with this id to CheckBox, so the id must name a checkbox in the settings
     * layout.
     */
    private static boolean checked(Settings settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    @Test
    public void rowAndCheckboxTapsAreKeptAcrossReopening() throws Exception {
        AppDriver.signIn(9000013001L, "Tara");
        // A separate AccountManager on the application context sees what the screen writes, so the
        // stored flags are checked without going through the activity.
        AccountManager account = new AccountManager(RuntimeEnvironment.getApplication());
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Settings", ((android.widget.TextView) settings.findViewById(R.id.action_title)).getText().toString());
        assertTrue(checked(settings, R.id.settings_notification_checkbox) && checked(settings, R.id.settings_sound_checkbox)
                && checked(settings, R.id.settings_vibrate_checkbox));

        // Clicking the row rather than its checkbox must also toggle the switch and store the
        // change.
        settings.findViewById(R.id.settings_notifications).performClick();
        assertFalse(checked(settings, R.id.settings_notification_checkbox));
        assertFalse(account.getIsNotificationEnabled());

        settings.findViewById(R.id.settings_sound_checkbox).performClick();
        assertFalse(checked(settings, R.id.settings_sound_checkbox));
        assertFalse(account.getIsSoundEnabled());

        // Vibrate is tapped twice, first by its row and then by its checkbox, so it goes off and
        // then ends on again.
        settings.findViewById(R.id.settings_vibrate).performClick();
        assertFalse(account.getIsVibrateEnabled());
        settings.findViewById(R.id.settings_vibrate_checkbox).performClick();
        assertTrue(checked(settings, R.id.settings_vibrate_checkbox));
        assertTrue(account.getIsVibrateEnabled());

        // A fresh activity shares no view state with the first, so its checkboxes can only come
        // from the stored flags: notification off, sound off, vibrate on.
        Settings reopened = Robolectric.buildActivity(Settings.class).setup().get();
        assertFalse(checked(reopened, R.id.settings_notification_checkbox));
        assertFalse(checked(reopened, R.id.settings_sound_checkbox));
        assertTrue(checked(reopened, R.id.settings_vibrate_checkbox));
    }
}
