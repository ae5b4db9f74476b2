/*
 * Binds chat messages from a Firebase query into list rows and picks one rendering branch from the
 * chat's type string: a JSON item list, a sent or received image, or a short HTML text message.
 * Images are read from a folder on external storage when they exist there. Otherwise they are
 * fetched through the shared image-loader singleton, whose disk cache writes into that same
 * folder. A sent image that is not yet delivered is uploaded once per file name, and on success
 * the chat is marked delivered and written back to its Firebase child. Two static lists, expanded
 * list keys and started uploads, outlive single rows and are shared by every adapter instance.
 */
package com.fenvivex.android.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.Query;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.Chat;
import com.fenvivex.android.model.ImageModal;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * populateView relies on two superclass fields: mModelKeys, a key-to-chat map searched here for
 * the bound chat by reference, and mRef, whose children are addressed by those keys.
 */
public class ChatListAdapter extends FirebaseListAdapter<Chat> {
    private Context mContext;
    /**
     * These loader defaults show a gray progress drawable while a load runs and keep results in
     * both memory and disk caches; the constructor installs them as the global defaults.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.progress_gray)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();


    /**
     * Every touch is consumed by returning true, so the view's own click handling never runs. Only
     * ACTION_UP acts, storing the address id parsed from the view's tag in TTApp.
     */
    View.OnTouchListener mBuyNowButtonHandler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // Tag format: "<addressId>|<cartJson>"
                    String tag = (String) view.getTag();
                    // Everything after the first '|' is the cart JSON, which is only logged. The
                    // tag must hold a '|' after a numeric prefix, or the parsing throws; for tag
                    // "42|{...}" the stored address id is 42.
                    String cartJson = tag.substring(tag.indexOf('|') + 1);
                    Log.d("dify", "Cart json  ......" + cartJson);
                    long addressId = Long.parseLong(tag.substring(0, tag.indexOf('|')));
                    TTApp.setAddressId(addressId);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
            return true;
        }
    };
    private Activity activity;
    private ImageLoader imageLoader;
    private long userId;
    private String mUsername;
    private DateFormat timeFormat, dateFormat;
    private AccountManager accountManager;
    /**
     * These non-breaking-space paddings are appended to message HTML, but the constructor empties
     * both.
     */
    private String rightSpace = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp";
    private String leftSpace = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp";

    private String path;

    /**
     * Holds the keys of list messages whose extra items the user has expanded. It is static, so
     * all adapters share it, and each constructor replaces it with an empty list.
     */
    private static ArrayList<String> expandedKeys;
    // Images whose upload runs or has succeeded, so that a row bound again starts no other.
    private static ArrayList<String> uploadingFiles = new ArrayList<>();

    /**
     * pContext supplies font assets and the AccountManager, while activity supplies the layout
     * inflater and starts the image viewer. Both formats use the device's default time zone.
     */
    public ChatListAdapter(Query ref, Activity activity, String mUsername, long userId, Context pContext) {
        super(ref, Chat.class, activity);
        this.mUsername = mUsername;
        this.userId = userId;
        this.activity = activity;
        this.mContext = pContext;
        timeFormat = new SimpleDateFormat("hh:mm a");
        timeFormat.setTimeZone(TimeZone.getDefault());
        accountManager = new AccountManager(pContext);
        dateFormat = new SimpleDateFormat("dd MMM");
        dateFormat.setTimeZone(TimeZone.getDefault());
        // Emptying both paddings here means the HTML built for text messages gets no trailing
        // spaces.
        rightSpace = "";
        leftSpace = "";

        // Replacing the static list makes each new adapter forget earlier expansions.
        expandedKeys = new ArrayList<>();

        // The local image folder is used both by isInsidePath and as the disk cache directory, so
        // cached downloads and locally stored images share one directory.
        path = Environment.getExternalStorageDirectory() + File.separator + "tingtong" + File.separator;

        File cacheDir = new File(path);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                .defaultDisplayImageOptions(options)
                .diskCache(new UnlimitedDiskCache(cacheDir, null, new FileNameGenerator() {
                    @Override
                    public String generate(String s) {
                        // Each cached file is named by the URL's last segment, slash included,
                        // inside cacheDir. A download of .../7/a.jpg is therefore stored as a.jpg
                        // there, and the image branch below then finds it as a local file.
                        return s.substring(s.lastIndexOf('/'));
                    }
                }))
                .build();

        // ImageLoader is a process-wide singleton, so this configuration applies to every user of
        // it.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void populateView(View view, final Chat chat, int sameGroup, boolean isDateVisible) {
        TextView time = (TextView) view.findViewById(R.id.time);
        // getDatetime is read as epoch milliseconds.
        time.setText(timeFormat.format(new Date(chat.getDatetime())));

        if (isDateVisible) {
            LinearLayout dateGroup = (LinearLayout) view.findViewById(R.id.dateGroup);
            TextView date = (TextView) view.findViewById(R.id.chatDate);
            Common.setFontStyle("fonts/OpenSans_Regular.ttf", mContext.getAssets(), date);
            date.setText(dateFormat.format(new Date(chat.getDatetime())));
            dateGroup.setVisibility(View.VISIBLE);
        } else {
            ImageView im = (ImageView) view.findViewById(R.id.image_bandi);
            if (sameGroup >= 0 && sameGroup == 1) {
                if (im != null) {
                    im.setVisibility(View.INVISIBLE);
                }
            }

            // Whenever no date header is shown, this view ends GONE.
            if (im != null) im.setVisibility(View.GONE);
        }

        final ImageView isDeliveredStatus = (ImageView) view.findViewById(R.id.status);
        // Order matters here: a chat that is not pending gets the single tick, and a delivered one
        // then has it replaced by the double tick.
        if (!chat.isPending() && isDeliveredStatus != null) {
            isDeliveredStatus.setImageResource(R.drawable.ic_done_green_18dp);
        }

        if (chat.isDelivered() && isDeliveredStatus != null) {
            isDeliveredStatus.setImageResource(R.drawable.ic_done_all_green_18dp);
        }

        // The message is JSON of the form {"items":[{"itemText":...},...]}. The first three items
        // fill fixed slots, and the rest go into a hidden container that a tap reveals.
        if (chat.getType().equals("msg_my_list")) {
            try {
                JSONObject jsonObject = new JSONObject(chat.getMessage());
                final JSONArray items = jsonObject.getJSONArray("items");
                Common.putDebugLog("My List: " + chat.getMessage());
                if (items.length() > 0) {
                    LinearLayout item;
                    TextView itemName, itemCounter;
                    item = (LinearLayout) view.findViewById(R.id.my_list_item_1);
                    itemName = (TextView) item.findViewById(R.id.row_chat_my_list_item_name);
                    itemCounter = (TextView) item.findViewById(R.id.row_chat_my_list_item_counter);
                    itemCounter.setText("1.");
                    itemName.setText(items.getJSONObject(0).getString("itemText"));
                    item.setVisibility(View.VISIBLE);
                }

                if (items.length() > 1) {
                    LinearLayout item;
                    TextView itemName, itemCounter;
                    item = (LinearLayout) view.findViewById(R.id.my_list_item_2);
                    itemName = (TextView) item.findViewById(R.id.row_chat_my_list_item_name);
                    itemCounter = (TextView) item.findViewById(R.id.row_chat_my_list_item_counter);
                    itemCounter.setText("2.");
                    itemName.setText(items.getJSONObject(1).getString("itemText"));
                    item.setVisibility(View.VISIBLE);
                }

                if (items.length() > 2) {
                    LinearLayout item;
                    TextView itemName, itemCounter;
                    item = (LinearLayout) view.findViewById(R.id.my_list_item_3);
                    itemName = (TextView) item.findViewById(R.id.row_chat_my_list_item_name);
                    itemCounter = (TextView) item.findViewById(R.id.row_chat_my_list_item_counter);
                    itemCounter.setText("3.");
                    itemName.setText(items.getJSONObject(2).getString("itemText"));
                    item.setVisibility(View.VISIBLE);
                }

                // Extra items are numbered from 4, and removeAllViews runs first so that a
                // repeated bind does not stack duplicates. With 5 items, rows "4." and "5." are
                // added at indexes 0 and 1.
                if (items.length() > 3) {
                    LinearLayout moreItems = (LinearLayout) view.findViewById(R.id.row_chat_list_more_items);
                    moreItems.removeAllViews();
                    for (int k = 3; k < items.length(); k++) {

                        LinearLayout item = (LinearLayout) activity.getLayoutInflater()
                                .inflate(R.layout.row_chat_my_list_item, null);
                        TextView itemName, itemCounter;

                        itemName = (TextView) item.findViewById(R.id.row_chat_my_list_item_name);
                        itemCounter = (TextView) item.findViewById(R.id.row_chat_my_list_item_counter);
                        itemCounter.setText((k + 1) + ".");
                        itemName.setText(items.getJSONObject(k).getString("itemText"));
                        item.setVisibility(View.VISIBLE);

                        moreItems.addView(item, k - 3);
                        moreItems.setVisibility(View.GONE);
                    }
                }

                TextView itemsCount = (TextView) view.findViewById(R.id.row_chat_my_list_items_count);
                TextView itemsCountText = (TextView) view.findViewById(R.id.row_chat_my_list_items_count_text);

                // The chat's key is found by scanning mModelKeys for the same object; modelKey
                // stays null if the chat is not there.
                String modelKey = null;
                if (mModelKeys.containsValue(chat)) {
                    for (String key : mModelKeys.keySet()) {
                        if (chat == mModelKeys.get(key)) {
                            modelKey = key;
                            break;
                        }
                    }
                }
                final String finalModelKey = modelKey;

                // With 5 items the counter reads 2. With exactly 4 it reads 1 and the label
                // switches to "more"; otherwise the label keeps its layout text. Three items or
                // fewer hide the whole more group.
                if (!expandedKeys.contains(modelKey)) {
                    if (items.length() > 3) {
                        itemsCount.setText("" + (items.length() - 3));
                        if (items.length() == 4) {
                            itemsCountText.setText("more");
                        }
                    } else {
                        LinearLayout moreGroup = (LinearLayout) view.findViewById(R.id.row_chat_more_items_group);
                        moreGroup.setVisibility(View.GONE);
                    }

                    itemsCountText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recording the key makes later binds of this chat open already
                            // expanded.
                            expandedKeys.add(finalModelKey);
                            view.findViewById(R.id.row_chat_list_more_items).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.row_chat_more_items_group).setVisibility(View.GONE);
                        }
                    });
                } else {
                    view.findViewById(R.id.row_chat_list_more_items).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.row_chat_more_items_group).setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (chat.getType().equals("msg_i_s") || chat.getType().equals("msg_i_r")) {
            // The message holds either an image file name or a full URL. msg_i_s is a sent image
            // and msg_i_r a received one, as the viewer title below shows.
            final File file = new File(path, chat.getMessage());
            // A name that resolves outside the folder, such as one containing '..', counts as not
            // local and is loaded from the server instead.
            final boolean isLocalFile = isInsidePath(file) && file.exists();
            final ForegroundImageView imageView = (ForegroundImageView) view.findViewById(R.id.message);
            final LinearLayout uploadProgress = (LinearLayout) view.findViewById(R.id.uploadProgress);
            final ColorDrawable dw = new ColorDrawable(0xb0000000);
            final String fileName = chat.getMessage();
            if (chat.getType().equals("msg_i_s")) {
                // Only an undelivered sent image that the superclass holds under a key is
                // uploaded, because that key addresses the Firebase child that gets updated.
                if (!chat.isDelivered() && mModelKeys.containsValue(chat)) {
                    String modelKey = null;
                    for (String key : mModelKeys.keySet()) {
                        if (chat == mModelKeys.get(key)) {
                            modelKey = key;
                            break;
                        }
                    }
                    final Firebase chatRef = mRef.getRef().child(modelKey);
                    // The dark overlay and the progress view mark the image as still uploading.
                    if (isLocalFile) {
                        dw.setAlpha(255);
                        imageView.setForeground(dw);
                        uploadProgress.setVisibility(View.VISIBLE);
                    }
                    // The shared list gates uploads by file name, so binding the row again during
                    // a running or successful upload starts no second one.
                    if (isLocalFile && !uploadingFiles.contains(fileName)) {
                        uploadingFiles.add(fileName);
                        final TypedFile typedFile = new TypedFile("image/jpeg", file);
                        TTApp.getRestClient().getFinkeService().uploadImage(userId,
                                typedFile.fileName(), "image/jpeg", typedFile, new Callback<ImageModal>() {
                                    @Override
                                    public void success(ImageModal imageModal, Response response) {
                                        dw.setAlpha(0);
                                        imageView.setForeground(dw);
                                        uploadProgress.setVisibility(View.GONE);
                                        // The delivered flag is persisted by writing the whole
                                        // chat back to its own Firebase child.
                                        chat.setDelivered(true);
                                        chatRef.setValue(chat);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // Still undelivered: the row's next bind uploads it again.
                                        uploadingFiles.remove(fileName);
                                        dw.setAlpha(0);
                                        imageView.setForeground(dw);
                                        uploadProgress.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
            }
            // A local file is shown directly, with no overlay listener.
            if (isLocalFile) {
                imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(Uri.fromFile(file).getPath()), imageView);
            } else {
                try {
                    // Relative names resolve under userId: for userId 7 and message a.jpg the URL
                    // is IMAGES_URL followed by "7/a.jpg". A message that starts with http is used
                    // unchanged.
                    String imageUrl = Servers.IMAGES_URL + userId + "/" + chat.getMessage();
                    if (chat.getMessage().startsWith("http")) {
                        imageUrl = chat.getMessage();
                    }
                    // The overlay and progress view appear when loading starts and are cleared
                    // when it completes.
                    imageLoader.displayImage(imageUrl, imageView, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            dw.setAlpha(255);
                            uploadProgress.setVisibility(View.VISIBLE);
                            imageView.setForeground(dw);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            dw.setAlpha(0);
                            imageView.setForeground(dw);
                            uploadProgress.setVisibility(View.GONE);

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The viewer gets the file name, userId and time. The title extra's key is
            // "imageTile", and its value is "Sent Image" or "Received Image" depending on the
            // type.
            view.findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ImageActivity.class);
                    intent.putExtra("imageFile", fileName);
                    intent.putExtra("userId", userId);
                    intent.putExtra("imageTime", chat.getDatetime());
                    if ("msg_i_s".equals(chat.getType())) {
                        intent.putExtra("imageTile", "Sent Image");
                    } else {
                        intent.putExtra("imageTile", "Received Image");
                    }
                    activity.startActivity(intent);
                }
            });
        } else if (chat.getType().length() <= 10) {
            TextView message = (TextView) view.findViewById(R.id.message);
            Common.setFontStyle("fonts/OpenSans_Regular.ttf", mContext.getAssets(), message);
            message.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);

            // The analytics event fires on every bind of a received message. A failure, including
            // an activity that is not of the cast type, is caught, and the text is still shown.
            if (chat.getType().equals("msg_r")) {
                try {
                    JSONObject props = Common.getMixPanelJsonObject(mContext);
                    props.put("message", "" + chat.getMessage());
                    ((MixpanelActivity) activity).track("Chat_Message_Received", props);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Received text goes into Html.fromHtml as it is. Sent text first has each newline
                // turned into <br />, since fromHtml treats a raw newline as plain whitespace.
                message.setText(Html.fromHtml(chat.getMessage() + leftSpace));
            } else {
                message.setText(Html.fromHtml(chat.getMessage().replaceAll("\\n", "<br />") + rightSpace));
            }
            // This makes links in the rendered HTML tappable.
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Canonical paths resolve '..' and symbolic links. The trailing separator stops a sibling such
     * as tingtong2/a.jpg from matching the base tingtong/. An IOException counts as outside, so
     * the image is treated as remote.
     */
    private boolean isInsidePath(File file) {
        try {
            String base = new File(path).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
