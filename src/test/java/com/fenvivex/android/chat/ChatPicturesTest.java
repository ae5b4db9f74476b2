package com.fenvivex.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.model.Chat;
import com.fenvivex.android.model.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Pictures in the chat: from the gallery and the camera, compressed, posted, uploaded, and shown
 * full size from the local file or from the image server. One test method: the realtime
 * database client's configuration lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPicturesTest {

    private ChatActivity activity;
    private ListView list;

    @BeforeClass
    public static void servers() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void picturesArePostedUploadedAndShown() throws Exception {
        User user = AppDriver.signIn(9000000801L, "Meera Joshi");
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        waitForRows(1);

        // From the gallery: the picked picture is compressed, posted as an image row and uploaded.
        File picked = jpeg(new File(activity.getCacheDir(), "picked.jpg"), 1200, 1000);
        Intent pick = choose(R.id.fromGallery);
        DataSetObserver rebind = new DataSetObserver() {
            @Override
            public void onChanged() { // the new row is bound twice more at once, before its upload can finish
                list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
                list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
            }
        };
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        list.getAdapter().registerDataSetObserver(rebind);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Chat image = waitForRowOfType("msg_i_s");
        File compressed = new File(ChatFragment.path, image.getMessage());
        assertTrue(compressed.exists());
        assertTrue(compressed.length() < picked.length());
        AppDriver.waitFor("the upload", 10000, () -> exists("/images/" + user.getId() + "/" + image.getMessage().replace(" ", "%20")));
        AppDriver.waitFor("the delivered flag", 10000, () -> AppDriver.dbGet("/users/" + user.getId() + "/chat").contains("\"delivered\":true"));
        AppDriver.waitFor("the row delivered", 10000, () -> ((Chat) list.getAdapter().getItem(positionOf(image))).isDelivered());
        list.getAdapter().unregisterDataSetObserver(rebind);
        Thread.sleep(500);
        // Sent twice in all: by the gallery's result and by the row, once.
        assertEquals("2", AppDriver.apiGet("/images/" + user.getId() + "/" + image.getMessage().replace(" ", "%20") + "/uploads"));

        // The image row shows the picture from the local file and opens ImageActivity with it...
        int position = positionOf(image);
        ImageView row = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.message);
        assertPictureShown(row);
        row.performClick();
        Intent full = AppDriver.nextStartedActivity(5000);
        assertEquals(image.getMessage(), full.getStringExtra("imageFile"));
        assertPictureShown((ImageView) AppDriver.open(full).findViewById(R.id.iv_photo));
        // ... and from the image server when the file is gone.
        assertTrue(compressed.delete());
        assertPictureShown((ImageView) AppDriver.open(full).findViewById(R.id.iv_photo));

        // From the camera: the picture it wrote to tempImage.jpg is posted the same way.
        Intent capture = choose(R.id.fromCamera);
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        AppDriver.waitFor("the camera picture", 10000, () -> countOfType("msg_i_s") == 2);
        AppDriver.waitFor("the notifications", 10000, () -> AppDriver.apiGet("/assistant/notifications").contains("Meera Joshi: new image"));

        // A gallery picture with no file path in its data column is read from its content URI.
        Uri content = Uri.parse("content://com.example.gallery/images/7");
        shadowOf(activity.getContentResolver()).setCursor(content, new BaseCursor() {
            public int getColumnIndexOrThrow(String column) { return 0; }
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return null; }
            public void close() { }
        });
        shadowOf(activity.getContentResolver()).registerInputStream(content, new FileInputStream(picked));
        shadowOf(activity).receiveResult(choose(R.id.fromGallery), Activity.RESULT_OK, new Intent().setData(content));
        AppDriver.waitFor("the content picture", 10000, () -> countOfType("msg_i_s") == 3);
    }

    /** Taps the camera icon and the given choice in the picture dialog; returns the intent sent. */
    private Intent choose(int choice) throws Exception {
        activity.findViewById(R.id.sendButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(choice).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void assertPictureShown(ImageView photo) throws Exception {
        AppDriver.waitFor("the picture", 10000, () -> {
            Drawable drawable = photo.getDrawable();
            // The loading placeholder is 48 px wide; the picture is far larger.
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() > 100;
        });
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static boolean exists(String apiPath) {
        try {
            AppDriver.apiGet(apiPath);
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    private void waitForRows(int count) throws Exception {
        AppDriver.waitFor(count + " chat rows", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
    }

    private Chat waitForRowOfType(String type) throws Exception {
        AppDriver.waitFor("a " + type + " row", 15000, () -> countOfType(type) > 0);
        return (Chat) list.getAdapter().getItem(positionOfType(type));
    }

    private int countOfType(String type) {
        int count = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            count += type.equals(((Chat) list.getAdapter().getItem(i)).getType()) ? 1 : 0;
        }
        return count;
    }

    private int positionOfType(String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.equals(((Chat) list.getAdapter().getItem(i)).getType())) {
                return i;
            }
        }
        return -1;
    }

    private int positionOf(Chat chat) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (chat.getMessage().equals(((Chat) list.getAdapter().getItem(i)).getMessage())) {
                return i;
            }
        }
        return -1;
    }
}
