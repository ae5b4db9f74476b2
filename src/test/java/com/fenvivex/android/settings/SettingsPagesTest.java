/*
 * Walks the settings screen through its About Us, FAQs, Terms and Licenses pages. It checks the
 * action-bar title of each page, the URL the web view loaded for FAQs and Terms, and that each
 * library row on the Licenses page starts a view intent for its own page. open() clicks a row and
 * drains the main looper before reading the title. back() presses back and waits until the title
 * reads Settings again, so each page is left before the next row is clicked.
 */
package com.fenvivex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About Us, FAQs, Terms and the licence links. One test method: the settings screen reaches the
 * realtime database, whose client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    /**
     * Set by the test before any helper runs; every helper reads its views from this activity.
     */
    private Settings settings;

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    private String open(int row) throws Exception {
        settings.findViewById(row).performClick();
        // Idling the main looper lets the page switch posted by the click finish, so the title
        // read next belongs to the new page.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) settings.findViewById(R.id.action_title)).getText().toString();
    }

    private void back() throws Exception {
        settings.onBackPressed();
        // The return to the list is polled for up to 5 s rather than asserted at once, since the
        // title may change after onBackPressed returns.
        AppDriver.waitFor("the settings list", 5000, () -> "Settings".equals(((TextView) settings.findViewById(R.id.action_title)).getText().toString()));
    }

    private String loadedUrl() {
        // FAQs and Terms are both read through the faqs_webview id, so one web view id serves both
        // pages.
        return shadowOf((WebView) settings.findViewById(R.id.faqs_webview)).getLastLoadedUrl();
    }

    @Test
    public void aboutFaqsTermsAndLicencesOpenTheirPages() throws Exception {
        AppDriver.signIn(9000013002L, "Usha");
        settings = Robolectric.buildActivity(Settings.class).setup().get();

        assertEquals("About Us", open(R.id.settings_about));
        back();
        assertEquals("FAQs", open(R.id.settings_faqs));
        assertEquals("http://company.example/faqs", loadedUrl());
        back();
        assertEquals("Terms & Conditions", open(R.id.settings_tnc));
        assertEquals("http://company.example/tnc", loadedUrl());
        back();

        assertEquals("Licenses", open(R.id.settings_osl));
        // rows and urls are parallel arrays: index i of one belongs to index i of the other.
        int[] rows = {R.id.lib1, R.id.lib2, R.id.lib3, R.id.lib4};
        String[] urls = {"http://square.github.io/retrofit/", "http://square.github.io/okhttp/",
                "https://github.com/nostra13/Android-Universal-Image-Loader", "https://github.com/chrisbanes/PhotoView"};
        for (int i = 0; i < rows.length; i++) {
            TextView row = (TextView) settings.findViewById(rows[i]);
            // Lower-casing both sides and turning spaces into hyphens lets a row's label be
            // matched against the spelling inside its URL.
            assertTrue(urls[i].toLowerCase().contains(row.getText().toString().toLowerCase().replace(' ', '-'))); // each row opens its own library's page
            row.performClick();
            Intent view = AppDriver.nextStartedActivity(5000);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }
}
