package com.fenvivex.android;

import android.app.Activity;
import android.content.Intent;

import com.fenvivex.android.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the stand-in servers, launches
 * MainActivity from the launcher intent and follows the screens the app opens by itself,
 * printing each activity's name and saving a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.startServers();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        for (int screen = 1; activity != null; screen++) {
            String name = screen + "-" + activity.getClass().getSimpleName();
            System.out.println("screen " + screen + ": " + activity.getClass().getName()
                    + " -> " + AppDriver.screenshot(activity, name));
            Intent next;
            try {
                next = AppDriver.nextStartedActivity(15000);
            } catch (AssertionError waitsForTheUser) {
                System.out.println("the app waits for the user on " + activity.getClass().getName());
                break;
            }
            activity = AppDriver.open(next);
        }
    }
}
