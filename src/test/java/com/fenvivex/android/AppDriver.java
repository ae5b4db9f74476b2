package com.fenvivex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.User;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.localstorage.AccountManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Drives the app as a phone would under Robolectric: starts the stand-in servers, runs the main
 * looper while real network answers come in, and opens each activity the app starts.
 */
public final class AppDriver {

    private static Process servers;

    private AppDriver() {
    }

    /** Starts stubs/server (REST API and realtime database) unless it already answers. */
    public static synchronized void startServers() throws Exception {
        if (servers != null || answers(Servers.API_URL) && answers(Servers.DATABASE_URL)) {
            return;
        }
        new File("target").mkdirs();
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js");
        builder.environment().put("API_PORT", String.valueOf(URI.create(Servers.API_URL).getPort()));
        builder.environment().put("DB_PORT", String.valueOf(URI.create(Servers.DATABASE_URL).getPort()));
        servers = builder
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-ins.log")))
                .start();
        final Process started = servers;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor(10, java.util.concurrent.TimeUnit.SECONDS); // the next test JVM finds the ports free
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        long end = System.currentTimeMillis() + 20000;
        while (!(answers(Servers.API_URL) && answers(Servers.DATABASE_URL))) {
            if (System.currentTimeMillis() > end || !started.isAlive()) {
                fail("stand-in servers did not start; see target/stand-ins.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers(String url) {
        URI uri = URI.create(url);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app starts another activity and returns that intent. */
    public static Intent nextStartedActivity(long timeoutMs) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", timeoutMs, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the activity that the intent names, as the system would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next started activity, checks its class, and opens it. */
    public static <T extends Activity> T follow(Class<T> expected, long timeoutMs) throws Exception {
        Intent intent = nextStartedActivity(timeoutMs);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getName() + " but the app started " + intent.getComponent().getClassName());
        }
        return open(intent);
    }

    /**
     * Signs a user in as the app does after a verified PIN: stores the phone and the flags,
     * registers the user on the server and caches it in TTApp.
     */
    public static User signIn(long phone, String name) throws Exception {
        AccountManager accountManager = new AccountManager(RuntimeEnvironment.getApplication());
        accountManager.setMobileNumber(phone);
        accountManager.setName(name);
        accountManager.setInviteCodeSuccess(true);
        accountManager.setVerifiedPhoneStatus(true);
        final User[] user = new User[1];
        TTApp.getRestClient().getFinkeService().registerUser(phone, new Callback<User>() {
            @Override
            public void success(User registered, Response response) {
                TTApp.setUser(registered);
                user[0] = registered;
            }

            @Override
            public void failure(RetrofitError error) {
                fail("registerUser failed: " + error);
            }
        });
        waitFor("the user to register", 10000, () -> user[0] != null);
        return user[0];
    }

    /** Runs the next service the app started, as the system would, and returns its intent. */
    public static Intent runNextStartedService(Class<? extends Service> expected) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected a start of " + expected.getName() + " but got " + intent);
        }
        Robolectric.buildService(expected, intent).create().startCommand(0, 1);
        return intent;
    }

    /** GET on the REST stand-in, for checking what the app did there. */
    public static String apiGet(String path) throws Exception {
        return read(new URL(Servers.API_URL + path).openConnection());
    }

    /** POST of a JSON body to the REST stand-in, for setting up or checking its data. */
    public static String apiPost(String path, String json) throws Exception {
        URLConnection connection = new URL(Servers.API_URL + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return read(connection);
    }

    /** GET of a path on the realtime database stand-in, as JSON ("null" when empty). */
    public static String dbGet(String path) throws Exception {
        return read(new URL(Servers.DATABASE_URL + path + ".json").openConnection());
    }

    /** PUT of a JSON value at a path of the realtime database stand-in, as another client would. */
    public static void dbPut(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Servers.DATABASE_URL + path + ".json").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        read(connection);
    }

    private static String read(URLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Moves the default time zone so that the local hour of the day is the one given. */
    public static void setLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "hour" + hour));
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
