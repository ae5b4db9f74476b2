/*
 * Drives a chat screen backed by the Firebase Realtime Database. It gets the user from TTApp or by
 * registering the stored mobile number, then binds the node FIREBASE_URL/<userId>/chat to a
 * ChatListAdapter. Text, prompt picks, list messages and images are pushed to that node as Chat
 * records. A second node, FIREBASE_URL/userlist/<userId>, holds a UserStatus that setUserStatus
 * writes on send, start, stop and back, and whose askAge flag opens an age dialog. Outgoing
 * timestamps add timeOffset, a server clock offset kept current by a listener on
 * .info/serverTimeOffset, while closed-hours, offline and prompt auto replies are pushed by small
 * AsyncTasks after a short Handler delay.
 */
package com.fenvivex.android.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fenvivex.android.R;
import com.fenvivex.android.address.AddAddressActivity;
import com.fenvivex.android.address.AddressListActivity;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.Address;
import com.fenvivex.android.model.AssistantMessage;
import com.fenvivex.android.model.Chat;
import com.fenvivex.android.model.ImageModal;
import com.fenvivex.android.model.ListModal;
import com.fenvivex.android.model.LongList;
import com.fenvivex.android.model.Prompts;
import com.fenvivex.android.model.Token;
import com.fenvivex.android.model.User;
import com.fenvivex.android.model.UserStatus;
import com.fenvivex.android.model.VerifiedCode;
import com.fenvivex.android.requests.MyRequestsActivity;
import com.fenvivex.android.rest.NetworkConnectionDetector;
import com.fenvivex.android.rest.Servers;
import com.fenvivex.android.settings.Settings;
import com.fenvivex.customviews.CirclePageIndicator;
import com.fenvivex.customviews.CustomViewPager;
import com.fenvivex.customviews.LockEditText;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.localstorage.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedFile;

/**
 * Implements TextClickListener so a tap in the prompt pager fills the input box through
 * textClicked, and KeyboardHIdeListener so LockEditText can call backPressed.
 */
public class ChatFragment extends Fragment implements NewPagerAdapter.TextClickListener, LockEditText.KeyboardHIdeListener {
    public static final String inputFormat = "HH:mm";
    SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.getDefault());
    /**
     * Both static URLs are assigned only in onCreateView. connectWithFirebase and firebaseOnStart
     * build their references from them, so those must not run before the view has been created.
     */
    private static String FIREBASE_URL;
    private static String FIREBASE_TT_STATUS_URL;
    /**
     * Static, so it is shared across instances. 0 means nothing sent yet, 1 means a send has
     * started but setUserStatus has not yet counted it, and 2 means at least one message was
     * counted. setUserStatus reads it to decide whether to stamp the status datetime (only below
     * 2) and whether an "online" write without a new message is allowed (only at 2).
     */
    private static int hasSentMessage = 0;
    private Firebase mFirebaseRef;
    private ValueEventListener mConnectedListener;
    private ValueEventListener mUserStatusListener;
    private ChatListAdapter mChatListAdapter;
    private ListView listView;
    private LockEditText inputText;
    private AccountManager accountManager;
    private String mUsername;
    /**
     * Mirrors .info/connected. Each new Chat gets !isConnected as its last argument, and the push
     * completion listeners also set a "pending" child to true while this is false.
     */
    private boolean isConnected = false;
    private TextView actionOnline;
    private Firebase myUserRef;
    private Firebase offsetRef;
    private ValueEventListener offsetListener;
    private UserStatus mUserStatus;
    /**
     * Static and public. It is set true when the input box is clicked and false whenever the
     * prompt toggle hides the keyboard. The toggle reads it to decide whether to wait before
     * opening the panel.
     */
    public static boolean isKeyBoardVisible = false;
    private LinearLayout pagerCover;
    private User user;
    private String tokenStr;
    private TextView emptyText;
    private ImageView actionSettings, actionShare;
    private ImageView actionBack;
    private TextView actionTitle;
    private int prevLength = 0;
    /**
     * Holds the camera face and the send face of the button. isCameraEnabled records which one is
     * showing, so the text watcher flips it only when the text crosses between empty and
     * non-empty.
     */
    private ViewFlipper sendButton;
    private Animation slide_in_left, slide_out_right, slide_in_right, slide_out_left;
    private boolean isCameraEnabled = true;
    private ProgressBar loader;
    private LinearLayout sendPicture;
    private LinearLayout sendList;
    private final String SCREEN_TITLE = "Chat Screen";
    private boolean toggleKeyboard = false;
    /**
     * Last value read from the /ttstatus node, and false until the first snapshot arrives.
     * isTingTongOnline and autoReply both treat false as offline.
     */
    private boolean ttstatus;


    public ChatFragment() {
    }

    /**
     * Shared click handler for the header icons, the prompt toggle and the send button, dispatched
     * on view id. Each analytics call sits in its own try, so a failure there does not stop the
     * action that follows it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_left_icon:
                    ((MixpanelActivity) getActivity()).track("Chat Screen: tingtong logo clicked", Common.getMixPanelJsonObject(getActivity()));
                    break;
                case R.id.action_share_icon:
                    try{
                        JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("Share_Icon_Tapped", obj);
                    }catch (Exception e){e.printStackTrace();}
                    sharePopup();
                    break;
                case R.id.action_right_icon:
                    try{
                        JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                        ((MixpanelActivity) getActivity()).track("More_Options_Opened", obj);
                    }catch (Exception e){e.printStackTrace();}
                    showFilterPopup(actionSettings);

                    break;
                case R.id.sendList:
                    // Opens or closes the prompt pager by resizing pagerCover: height 0 hides it,
                    // and popUpheight (the keyboard_height dimension) shows it. The keyboard is
                    // hidden on both paths, and the offline case only shows a toast.
                    if (NetworkConnectionDetector.isConnected(getActivity())) {
                        try{
                            JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                            ((MixpanelActivity) getActivity()).track("Prompts_Icon_Tapped", obj);
                        }catch (Exception e){e.printStackTrace();}
                        if (pagerVisible) {
                            ViewGroup.LayoutParams params = pagerCover.getLayoutParams();
                            params.height = 0;
                            pagerCover.setLayoutParams(params);
                            pagerVisible = false;
                            keyboardIcon.setImageResource((R.drawable.icon_star_outline));

                        } else {
                            // The Runnable is posted, so it runs only after this click handler has
                            // finished, including the hideKeyboard call below. The 100 ms wait
                            // applies only when the keyboard was marked visible.
                            if (isKeyBoardVisible) {
                                Log.e("chatfrag", "keyboardvisible");
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Runs once the keyboard had time to hide
                                        ViewGroup.LayoutParams params = pagerCover.getLayoutParams();
                                        params.height = (int) popUpheight;
                                        pagerCover.setLayoutParams(params);
                                        keyboardIcon.setImageResource((R.drawable.icon_star_filled));
                                    }
                                }, 100);

                            } else {
                                ViewGroup.LayoutParams params = pagerCover.getLayoutParams();
                                params.height = (int) popUpheight;
                                pagerCover.setLayoutParams(params);
                                keyboardIcon.setImageResource((R.drawable.icon_star_filled));
                            }
                            // Marked open at once, even on the delayed path where the height
                            // changes 100 ms later.
                            pagerVisible = true;
                        }
                        Common.hideKeyboard(getActivity(), inputText);
                        isKeyBoardVisible = false;
                    } else {
                        Toast.makeText(getActivity(), "Please check your internet connection and try again", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.sendButton:

                    // The branch follows the text length, not isCameraEnabled: an empty box opens
                    // the picture chooser and any text is sent. In both cases the connection check
                    // must pass first.
                    if (inputText.getText().toString().length() == 0) {
                        if (NetworkConnectionDetector.isConnected(getActivity())) {
                            try{
                                JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                                ((MixpanelActivity) getActivity()).track("Chat_Screen_Camera_Icon_Tapped", obj);
                            }catch (Exception e){e.printStackTrace();}
                            selectPicture();
                        } else {
                            Toast.makeText(getActivity(), "Please check your internet connection and try again", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (NetworkConnectionDetector.isConnected(getActivity())) {
                            try{
                                JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                                obj.put("message",inputText.getText().toString()+"");
                                ((MixpanelActivity) getActivity()).track("Chat_Message_Sent", obj);
                            }catch (Exception e){e.printStackTrace();}
                            // Order matters here. sendMessage moves hasSentMessage to 1 and clears
                            // the box; setUserStatus then counts the message, stamps the time if
                            // it is the first counted send, sets hasSentMessage to 2 and runs
                            // autoReply.
                            sendMessage();

                            setUserStatus("online", true);

                        } else {
                            Toast.makeText(getActivity(), "Please check your internet connection and try again", Toast.LENGTH_SHORT).show();
                        }

                    }

                    break;
                default:
                    Log.d("TTApp", "Running in default. #HowItWorksActivityFragment");
                    break;
            }

        }
    };


    /**
     * Milliseconds applied to all four slide animations of the send button flipper.
     */
    private final int duration = 175;

    /**
     * Sets up in this order: the offset listener, the views and their listeners, the share and
     * first-run checks, the user lookup that ends in connectWithFirebase, the welcome check, and
     * the prompt pager. When the user is already known, connectWithFirebase runs before the pager
     * fields are assigned; it uses only the input, the flipper and the animations, which exist by
     * then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FIREBASE_URL = Servers.DATABASE_URL + "/users";
        FIREBASE_TT_STATUS_URL = Servers.DATABASE_URL + "/ttstatus";

        // Offset of the phone's time from server
        offsetRef = new Firebase(Servers.DATABASE_URL + "/.info/serverTimeOffset");
        // serverTimeOffset is the server clock minus the device clock in milliseconds, so
        // System.currentTimeMillis() + timeOffset approximates server time. For example, a device
        // reading 1,000,000 with an offset of 250 stamps 1,000,250. onResume replaces this
        // listener.
        offsetListener = offsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                timeOffset = snapshot.getValue(Double.class);
            }

            @Override
            public void onCancelled(FirebaseError error) {
                System.err.println("Listener was cancelled");
            }
        });

        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        actionBack = (ImageView) rootView.findViewById(R.id.action_left_icon);
        actionTitle = (TextView) rootView.findViewById(R.id.action_chat_online);
        actionTitle.setText("tingtong");
        actionSettings = (ImageView) rootView.findViewById(R.id.action_right_icon);

        actionShare = (ImageView) rootView.findViewById(R.id.action_share_icon);

        actionOnline = (TextView) rootView.findViewById(R.id.action_chat_online);
        sendButton = (ViewFlipper) rootView.findViewById(R.id.sendButton);
        sendPicture = (LinearLayout) rootView.findViewById(R.id.pictureSend);
        sendList = (LinearLayout) rootView.findViewById(R.id.sendList);
        keyboardIcon = (ImageView) rootView.findViewById(R.id.keyboardIcon);
        inputText = (LockEditText) rootView.findViewById(R.id.messageInput);
        inputText.setListener(this);
        loader = (ProgressBar) rootView.findViewById(R.id.loader);
        loader.setVisibility(View.INVISIBLE);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        listView = (ListView) rootView.findViewById(android.R.id.list);

        actionSettings.setImageResource(R.drawable.icon_settings);

        actionShare.setImageResource(R.drawable.ic_share_grey_48dp);

        // The cursor stays hidden until the box is clicked or filled by updateText. onResume and
        // backPressed hide it again.
        inputText.setCursorVisible(false);



        accountManager = new AccountManager(getActivity());

        // The share icon state is cached in AccountManager. Without a cached true, the server is
        // asked to verify the code "sharenow" and the answer is cached either way. If the request
        // fails, nothing changes and the icon keeps its layout visibility.
        if (accountManager.isShareEnabled()) {
            actionShare.setVisibility(View.VISIBLE);
        } else {
            TTApp.getRestClient().getFinkeService().verifyCode("sharenow",
                    new Callback<VerifiedCode>() {
                        @Override
                        public void success(VerifiedCode verifiedCode, Response response) {
                            if (verifiedCode.isVerified()) {
                                accountManager.setShareEnabled(true);
                                actionShare.setVisibility(View.VISIBLE);
                            } else {
                                accountManager.setShareEnabled(false);
                                actionShare.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    }
            );
        }

        // Runs only while the stored first-time flag is set, and the flag is cleared right away.
        // Two 1000 ms frames alternate the outline and filled star on keyboardIcon. An
        // AnimationDrawable loops by default, so it keeps cycling until a toggle replaces the
        // image with setImageResource.
        if (accountManager.isFirstTimeAnimation()) {
            AnimationDrawable animation = new AnimationDrawable();

            animation.addFrame(getActivity().getResources().getDrawable(R.drawable.icon_star_outline), 1000);
            animation.addFrame(getActivity().getResources().getDrawable(R.drawable.icon_star_filled), 1000);

            keyboardIcon.setImageDrawable(animation);

            animation.start();
            accountManager.setFirstTimeAnimation(false);
        }

        // A click on the input is taken as the keyboard opening. The prompt panel is therefore
        // collapsed and the star reset, so the panel and the keyboard are not shown together.
        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isKeyBoardVisible = true;
                inputText.setCursorVisible(true);
                ViewGroup.LayoutParams params = pagerCover.getLayoutParams();
                params.height = 0;
                pagerCover.setLayoutParams(params);
                pagerVisible = false;
                keyboardIcon.setImageResource((R.drawable.icon_star_outline));
            }
        });


        // The trailing separator matters, because getPath appends "tempImage.jpg" to this string
        // directly while other callers use new File(path, name). mkdirs returns false when the
        // folder already exists, and that result is ignored.
        path = Environment.getExternalStorageDirectory() + java.io.File.separator + "tingtong" + java.io.File.separator;
        try {
            File dir = new File(path);
            dir.mkdirs();
        } catch (Exception e) {
        }


        Common.setFontStyle("fonts/TheNorthernBlockLtd_Luengo.otf", getActivity().getAssets(), actionTitle);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), inputText);

        actionOnline = (TextView) rootView.findViewById(R.id.action_chat_online);
        // inputText is not in this list because it has its own click listener above.
        Common.setOnClickListener(onClickListener, actionBack, sendButton, sendList, actionSettings, actionShare);


        database = new Database(getActivity());




        // The list's empty view is the progress bar, so it spins until the adapter supplies rows.
        // emptyText is hidden.
        listView.setEmptyView(loader);
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);


        // May be null on a cold start. setupUsername still works then, because its try falls back
        // to the stored mobile number when user.getName() throws.
        user = TTApp.getCurrentUser();
        setupUsername(user);



        slide_in_left = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_right);

        slide_in_right = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_right);
        slide_out_left = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_left);

        slide_in_left.setDuration(duration);
        slide_in_right.setDuration(duration);
        slide_out_left.setDuration(duration);
        slide_out_right.setDuration(duration);


        // The profile restored here, if one is stored, goes only to TTApp. The local user stays
        // null, so the server fetch below still runs.
        if (user == null && accountManager.getUserProfileJson() != null) {
            // Parse failures are only printed, and TTApp keeps whatever user it already had.
            String userProfileJson = accountManager.getUserProfileJson();
            try {
                User userLocal = User.fromJson(userProfileJson);
                TTApp.setUser(userLocal);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ConversionException e) {
                e.printStackTrace();
            }
        }


        // Records in crash reports either that the user was unknown at view creation or the user's
        // id. Any error from the reporting call is swallowed.
        try {
            if (user == null) {

                Crashlytics.setBool("user_is_null", true);
            } else {
                Crashlytics.setLong("userId", user.getId());
            }
        } catch (Exception e) {
        }


        // Without a user, the stored mobile number is registered, and connectWithFirebase runs in
        // the success callback after TTApp has the returned user. A failure only logs; onStart
        // then makes its own registration attempt.
        if (user == null) {
            // Fetch from server
            TTApp.getRestClient().getFinkeService().registerUser(accountManager.getMobileNumber(), new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    Common.putLog("User registration success.");
                    TTApp.setUser(user);
                    connectWithFirebase(user);
                }

                @Override
                public void failure(RetrofitError error) {
                    Common.putLog("User registration fail.");
                    error.printStackTrace();
                }
            });
        } else {
            connectWithFirebase(user);
        }

        new WelcomeMessage().execute();

        // Pixel height used when opening the prompt panel, since getDimension converts the
        // dimension resource to pixels.
        popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        pagerCover = (LinearLayout) rootView.findViewById(R.id.footer_for_pager);
        pager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        CirclePageIndicator titleIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        adapter = new NewPagerAdapter(getActivity(), this);
        pager.setAdapter(adapter);
        pager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtEnd() {

            }
        });
        // onPageScrolled fires repeatedly during a single swipe, so one swipe sends many
        // "Prompts_Page_Scrolled" events, each carrying the current page index.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                try{
                    JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                    obj.put("#pageId",position+"");
                    ((MixpanelActivity) getActivity()).track("Prompts_Page_Scrolled", obj);
                }catch (Exception e){e.printStackTrace();}
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        titleIndicator.setViewPager(pager);
        return rootView;
    }

    /**
     * A prompt tap only fills the box with the prompt text and puts the cursor at the end; nothing
     * is sent until the send button is pressed. sendMessage matches the sent text against prompt
     * texts exactly, so an edited prompt gets no auto reply.
     */
    @Override
    public void textClicked(String text) {
        updateText(text);
        try {
            JSONObject obj = Common.getMixPanelJsonObject(getActivity());
            obj.put("SelectedPrompt", text);
            ((MixpanelActivity) getActivity()).track("Specific_Prompt_Tapped", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the user is known. It picks the Firebase auth token, opens the chat and status
     * references, starts the /ttstatus listener, applies first-time settings, sends any shared
     * list carried in the Activity intent, and attaches the text watcher. Authentication is
     * asynchronous, and the references are used right away.
     */
    public void connectWithFirebase(User user) {
        this.user = user;
        tokenStr = null;
        // Reset first so an earlier user's token is not reused. The loop has no break, so if
        // several "firebase" tokens exist, the last one wins.
        for (Token token : user.getTokens()) {
            if ("firebase".equals(token.getType())) {
                tokenStr = token.getToken();

            }
        }
        mFirebaseRef = new Firebase(FIREBASE_URL).child(user.getId() + "").child("chat");
        if (tokenStr != null) {
            mFirebaseRef.authWithCustomToken(tokenStr, new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                    Log.d("Dify", "Login Succeeded!");
                }

                @Override
                public void onAuthenticationError(FirebaseError error) {
                    Log.d("Dify", "Login Failed! " + error.getMessage());
                }
            });
        }
        // keepSynced keeps a local copy of the node current even when no listener is attached.
        mFirebaseRef.keepSynced(true);

        try{
            // A null snapshot or value leaves ttstatus unchanged, and the cast expects the node to
            // hold a boolean. Errors while setting up the listener go to crash logging instead of
            // stopping the connection.
            mFirebaseStatusRef = new Firebase(FIREBASE_TT_STATUS_URL);
            mFirebaseStatusRef.keepSynced(true);
            mFirebaseStatusRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                        ttstatus = (boolean)dataSnapshot.getValue();
                        Log.d("TTapp","setting status ..... " + ttstatus);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
        }


        // Read from the hosting Activity's intent, so it applies whenever that Activity was
        // started with the flag. firstTimeSync then turns on the notification, sound and vibration
        // settings.
        boolean isFirstTime = getActivity().getIntent().getBooleanExtra("isFirstTime", false);
        if (isFirstTime) {
            firstTimeSync();
        }


        // The status node sits beside the numeric user ids, at FIREBASE_URL/userlist/<userId>.
        // setUserStatus and showAgePopup write UserStatus objects here.
        myUserRef = new Firebase(FIREBASE_URL).child("userlist").child("" + user.getId());
        myUserRef.keepSynced(true);
        if (tokenStr != null) {
            myUserRef.authWithCustomToken(tokenStr, new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                    System.out.println("Login Succeeded!");
                }

                @Override
                public void onAuthenticationError(FirebaseError error) {
                    System.err.println("Login Failed! " + error.getMessage());

                }
            });
        }


        // A list passed in the intent is sent as a chat of type "msg_my_list": the raw JSON
        // becomes the message text and the parsed ListModal is attached. If parsing fails, the
        // chat is still pushed with a null list.
        String listMsg = getActivity().getIntent().getStringExtra("listMsg");
        ListModal listModal = null;
        if (listMsg != null) {
            try {
                listModal = ListModal.fromJson(listMsg);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ConversionException e) {
                e.printStackTrace();
            }
            // The arguments are the message text, the sender name, the message type, the
            // server-adjusted time, a false flag, and the pending flag !isConnected.
            Chat chat = new Chat(listMsg, mUsername, "msg_my_list", (long) (System.currentTimeMillis() + timeOffset), false, !isConnected);
            chat.setList(listModal);
            // While offline, the completion listener marks the new child with pending=true.
            mFirebaseRef.push().setValue(chat, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (!isConnected) {
                        firebase.child("pending").setValue(true);
                    }
                }
            });
            // Moves 0 to 1 but never lowers 2, so setUserStatus stamps the status datetime only
            // for the first message counted in this process. Trace: on the first send
            // hasSentMessage goes from 0 to 1, and setUserStatus stamps the time and sets 2. A
            // later send sees 2 and leaves it, so the first stamp is kept.
            if (hasSentMessage < 2) {
                hasSentMessage = 1;
            }
            setUserStatus("online", true);

            // The assistant notification carries "<name>: <text>" and the fixed code "803" and is
            // sent through the REST service. Its result is only logged.
            AssistantMessage message = new AssistantMessage();
            message.setUserId(String.valueOf(TTApp.getCurrentUser().getId()));
            message.setMessage(mUsername + ": " + listMsg);
            message.setNotiCode("803");

            TTApp.getRestClient().getFinkeService().sendNotificationToAssistant(message, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.d("dify", "Notification sent");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("dify", "Notification wasn't sent. Error occured!" + error);
                }
            });
        }


        myUserRef = new Firebase(FIREBASE_URL).child("userlist").child("" + user.getId());
        myUserRef.keepSynced(true);
        if (tokenStr != null) {
            myUserRef.authWithCustomToken(tokenStr, new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                    System.out.println("Login Succeeded!");
                }

                @Override
                public void onAuthenticationError(FirebaseError error) {
                    System.err.println("Login Failed! " + error.getMessage());

                }
            });
        }


        // Flips the button only when the length crosses zero. Typing "h" gives length 1 with the
        // camera showing, so showNext reveals send and isCameraEnabled turns false. Typing "i"
        // changes nothing. Deleting both letters gives length 0, so showPrevious brings the camera
        // back. setText("") in sendMessage takes the same path.
        inputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                prevLength = inputText.getText().toString().length();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int currentLength = inputText.getText().toString().length();
                if (currentLength > 0 && isCameraEnabled) {


                    sendButton.setInAnimation(slide_in_left);
                    sendButton.setOutAnimation(slide_out_right);
                    sendButton.showNext();

                    isCameraEnabled = false;


                } else if (currentLength == 0 && !isCameraEnabled) {

                    sendButton.setInAnimation(slide_in_right);
                    sendButton.setOutAnimation(slide_out_left);
                    sendButton.showPrevious();

                    isCameraEnabled = true;

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (mUserStatus != null && mUserStatus.isAgentTyping()) {
        }

    }


    /**
     * Enables the notification, sound and vibration preferences in AccountManager.
     */
    private void firstTimeSync() {

        if(user != null) {}

        accountManager.setIsNotificationEnabled(true);
        accountManager.setIsSoundEnabled(true);
        accountManager.setIsVibrateEnabled(true);
    }


    /**
     * Builds a plain-text share message. The last token of type "sharetoken" replaces the "#code#"
     * placeholder in a server-configurable message, and a built-in default key is used when no
     * such token exists. Both the message and the chooser title come from TTApp.getMessage with
     * fallback text.
     */
    private void sharePopup() {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String shareKey = "awesome";

        for (Token token : user.getTokens()) {
            if ("sharetoken".equals(token.getType())) {
                shareKey = token.getToken();
            }
        }

        String shareBody = TTApp.getMessage("share_message", "Share your love for TingTong. Download the app from http://share.example/get?code=#code#").replaceAll("#code#", shareKey);


        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, TTApp.getMessage("share_title", "Share your love for TingTong")));
    }

    /**
     * Every item click first stores the online status as false and hides the keyboard, before the
     * switch runs. An unknown id returns false, so the menu system handles it.
     */
    private void showFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_chat, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean consumed = false;
                accountManager.setOnlineStatus(false);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                switch (item.getItemId()) {
                    case R.id.action_chat_my_orders:
                        try {
                            JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                            ((MixpanelActivity) getActivity()).track("My_Requests_Option_Selected", obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(getActivity(), MyRequestsActivity.class);
                        startActivity(intent);
                        Common.startActivityAnimation(getActivity());
                        consumed = true;
                        break;
                    case R.id.action_chat_profile:
                        try {
                            JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                            ((MixpanelActivity) getActivity()).track("My_Addresses_Option_Selected", obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Asks the server for the user's addresses by id and mirrors them into the
                        // local table: visible ones are inserted or updated by id, and hidden ones
                        // are deleted. The request is asynchronous, so the count read below
                        // reflects rows stored before this response. The address list opens when
                        // any exist, otherwise the add screen.
                        final Database db = new Database(getActivity());
                        if (TTApp.getCurrentUser() != null) {
                            ArrayList<Long> addressList = TTApp.getCurrentUser().getAddressIds();
                            LongList longList = new LongList();
                            longList.setIds(addressList);
                            Common.showToast(getActivity(), "On Addresses");
                            TTApp.getRestClient().getFinkeService().getAddresses(longList, new Callback<ArrayList<Address>>() {
                                @Override
                                public void success(ArrayList<Address> addresses, Response response) {
                                    Common.showToast(getActivity(), "On Addresses success");
                                    for (Address address : addresses) {

                                        if (address.isVisible()) {
                                            try {
                                                db.addUpdAddress((int) address.getId(), address.toJson());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            db.deleteAddress((int) address.getId());
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d("dify", "Testing: Some error occured");
                                    Common.showToast(getActivity(), "On Addresses failure");
                                    Log.d("dify", error.getMessage());
                                }
                            });
                        }


                        if (db.getAddressesCount() > 0) {
                            Intent intent1 = new Intent(getActivity(), AddressListActivity.class);
                            startActivity(intent1);
                        } else {
                            Intent intent1 = new Intent(getActivity(), AddAddressActivity.class);
                            startActivity(intent1);
                        }
                        Common.startActivityAnimation(getActivity());
                        consumed = true;
                        break;
                    case R.id.action_chat_my_help:
                        try {
                            JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                            ((MixpanelActivity) getActivity()).track("Settings_Option_Selected", obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intenthelp = new Intent(getActivity(), Settings.class);
                        startActivity(intenthelp);
                        Common.startActivityAnimation(getActivity());
                        consumed = true;
                        break;

                }
                return consumed;
            }
        });

        popup.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Each start re-registers the mobile number to refresh TTApp's user. If this fragment still
     * has no user, a second registration calls firebaseOnStart on success; otherwise
     * firebaseOnStart runs at once with the known user. Exceptions from firebaseOnStart are only
     * printed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            TTApp.getRestClient().getFinkeService().registerUser(accountManager.getMobileNumber(), new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    TTApp.setUser(user);
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                }
            });
        } catch (Exception e) {
            Log.d("TTApp", e.getMessage());
        }
        if (user == null) {
            // Fetch from server
            TTApp.getRestClient().getFinkeService().registerUser(accountManager.getMobileNumber(), new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    Common.putLog("User registration success.");
                    TTApp.setUser(user);
                    try {
                        firebaseOnStart(user);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    Common.putLog("User registration fail.");
                    error.printStackTrace();
                }
            });
        } else {
            try {
                firebaseOnStart(user);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole input text, shows the cursor and moves it to the end. The text watcher
     * flips the send button if the box went from empty to filled.
     */
    public void updateText(String text) {
        Log.e("chatfrag", "updateText" + text);
        inputText.setText(text);
        inputText.setCursorVisible(true);
        int position = inputText.getText().length();
        inputText.setSelection(position, position);
    }

    /**
     * Does nothing until onCreateView has found the icon.
     */
    public void toggleIcon(int resId) {
        if (keyboardIcon != null) {
            keyboardIcon.setImageResource(resId);
        }
    }

    /**
     * Called through KeyboardHIdeListener by LockEditText. It only hides the cursor and leaves the
     * text and the panel as they are.
     */
    @Override
    public void backPressed() {
        inputText.setCursorVisible(false);
    }

    /**
     * Posts a synthetic down and up pair at (0,0) on the input, as a tap would, then puts the
     * cursor at the end of the text. A zero delay still runs it after the message currently being
     * handled.
     */
    public void init() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                inputText.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));

                inputText.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));

                int position = inputText.getText().length();
                inputText.setSelection(position, position);
            }
        }, 0);
    }

    /**
     * Reuses references that connectWithFirebase already built and creates them only when null. It
     * then makes a new ChatListAdapter and re-adds the status and connection listeners that onStop
     * removes. tokenStr is not reset here, so when there is no "firebase" token an earlier value
     * stays.
     */
    private void firebaseOnStart(User user) {
        this.user = user;

        try {

            for (Token token : user.getTokens()) {
                if ("firebase".equals(token.getType())) {
                    tokenStr = token.getToken();

                }
            }
            if (mFirebaseRef == null) {
                mFirebaseRef = new Firebase(FIREBASE_URL).child(user.getId() + "").child("chat");
                if (tokenStr != null) {
                    mFirebaseRef.authWithCustomToken(tokenStr, new Firebase.AuthResultHandler() {
                        @Override
                        public void onAuthenticated(AuthData authData) {
                            Log.d("Dify", "Login Succeeded!");
                        }

                        @Override
                        public void onAuthenticationError(FirebaseError error) {
                            Log.d("Dify", "Login Failed! " + error.getMessage());
                        }
                    });
                }
            }


            if (myUserRef == null) {
                myUserRef = new Firebase(FIREBASE_URL).child("userlist").child("" + user.getId());
                myUserRef.keepSynced(true);
                if (tokenStr != null) {
                    myUserRef.authWithCustomToken(tokenStr, new Firebase.AuthResultHandler() {
                        @Override
                        public void onAuthenticated(AuthData authData) {
                            System.out.println("Login Succeeded!");
                        }

                        @Override
                        public void onAuthenticationError(FirebaseError error) {
                            System.err.println("Login Failed! " + error.getMessage());

                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A new adapter on each start binds the list to the chat node under the current user name
        // and id.
        mChatListAdapter = new ChatListAdapter(mFirebaseRef, getActivity(), mUsername, user.getId(), getActivity().getApplicationContext());
        listView.setAdapter(mChatListAdapter);

        // A null snapshot leaves mUserStatus as it was. When the stored status asks for age, the
        // dialog opens. Answering it writes askAge=false, so the snapshot raised by that write
        // does not reopen the dialog.
        mUserStatusListener = myUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {

                } else {
                    mUserStatus = snapshot.getValue(UserStatus.class);
                    if (mUserStatus.isAgentTyping()) {
                    } else if (mUserStatus.isAgentTyping()) {
                    }

                    if (mUserStatus.isAskAge()) {
                        showAgePopup();
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.d("dify", "The read failed: " + firebaseError.getMessage());
            }
        });
        // On each connect, the status is written as online without counting a message, but only if
        // a status object exists. setUserStatus still skips that write until hasSentMessage
        // reaches 2. The cast expects a Boolean value.
        mConnectedListener = mFirebaseRef.getRoot().child(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                isConnected = (Boolean) dataSnapshot.getValue();
                if (isConnected) {
                    if (mUserStatus != null) {
                        setUserStatus("online", false);
                    }
                    Common.showToast(getActivity(), "Connected to Firebase");

                } else {
                    Common.showToast(getActivity(), "Disconnected from Firebase");
                }
            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }





    /**
     * Writes offline before anything else; unlike online, any other status is written whenever
     * myUserRef exists. The offset listener is not removed here, because onResume replaces it.
     */
    @Override
    public void onStop() {
        setUserStatus("offline", false);
        super.onStop();
        if (mFirebaseRef != null && mConnectedListener != null) {
            mFirebaseRef.getRoot().child(".info/connected").removeEventListener(mConnectedListener);
        }
        // onStart adds it again.
        if (myUserRef != null && mUserStatusListener != null) {
            myUserRef.removeEventListener(mUserStatusListener);
        }
    }

    /**
     * The name is taken in this order: the stored profile name, then the user's name, then the
     * phone number. Any exception, such as a null user, falls back to the stored mobile number.
     * Appending "" turns the value into a String, giving "null" for a null value.
     */
    private void setupUsername(User user) {
        try {
            if (accountManager.getProfileName() != null) {
                mUsername = accountManager.getProfileName();
            } else if (user.getName() != null) {
                mUsername = user.getName();
            } else {
                mUsername = user.getPhone() + "";
            }
        } catch (Exception e) {
            mUsername = accountManager.getMobileNumber() + "";
        }

    }


    /**
     * The first back press closes an open prompt panel. Only when the panel is closed does back
     * write "away" and finish the Activity.
     */
    public void onBackPressed() {
        Log.e("onBackPressed", "pagervisible" + pagerVisible);
        if (pagerVisible) {
            ViewGroup.LayoutParams params = pagerCover.getLayoutParams();
            params.height = 0;
            pagerCover.setLayoutParams(params);
            pagerVisible = false;
            keyboardIcon.setImageResource((R.drawable.icon_star_outline));
        } else {
            setUserStatus("away", false);
            getActivity().finish();
        }
    }


    /**
     * True only when the device's local hour is 10 through 19 inclusive and ttstatus is true. At
     * 19:59 the hour is 19, which is inside; at 20:00 it is 20, which is outside. The hour comes
     * from the device clock, not the server offset.
     */
    private boolean isTingTongOnline() {
        boolean ttOnline = true;

        Date now = new Date(); // java.util.Date, NOT java.sql.Date or java.sql.Timestamp!
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        int hr_of_day = c.get(Calendar.HOUR_OF_DAY);
        if (!isBetween(hr_of_day, 10, 19)) {
            ttOnline = false;
        }

        if (!ttstatus) {
            ttOnline = false;
        }


        return ttOnline;
    }

    // Returns which closed-hours message applies (0 = none), at most once every 9 hours
    private int checkifClosedHours() {

        // The hour maps to a message only once the 9-hour gap has passed: 20 gives 1, 21–22 give
        // 2, 23 and 0–4 give 3, 5–6 give 4, 7–9 give 5, and 10–19 leave 0. Every hour from 0 to 23
        // falls in one range. The stored time is renewed only for a nonzero result, so sends
        // during open hours do not restart the window. Example: a send at 21:30 returns 2 and
        // stores the time; another at 22:00 is 30 minutes later, so it returns 0.
        int value = 0;
        Date now = new Date(); // java.util.Date, NOT java.sql.Date or java.sql.Timestamp!
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        int hr_of_day = c.get(Calendar.HOUR_OF_DAY);

        // The elapsed time uses the offset-adjusted clock, while the hour above comes from the
        // device clock.
        if (System.currentTimeMillis() + timeOffset - accountManager.getLastSentMsgTime() >= 3.24E07) {

            if (isBetween(hr_of_day, 10, 19)) {

            } else if (isBetween(hr_of_day, 20, 20)) {
                value = 1;
            } else if (isBetween(hr_of_day, 21, 22)) {
                value = 2;
            } else if (isBetween(hr_of_day, 23, 23) || isBetween(hr_of_day, 0, 4)) {
                value = 3;
            } else if (isBetween(hr_of_day, 5, 6)) {
                value = 4;
            } else if (isBetween(hr_of_day, 7, 9)) {
                value = 5;
            }

            if(value>0 ) {

                accountManager.setLastSentMsgTime((long) (System.currentTimeMillis() + timeOffset));

            }
        }


        return value;
    }


    /**
     * Both bounds are inclusive, so isBetween(20, 20, 20) is true and a one-hour range is written
     * as (h, h).
     */
    public static boolean isBetween(int x, int lower, int upper) {
        return lower <= x && x <= upper;
    }

    /**
     * Called from setUserStatus for each counted message. A nonzero closed-hours value occurs only
     * outside 10–19, where isTingTongOnline is always false, so any such value leads to its
     * message 3 seconds later. The texts come from TTApp.getMessage with keys "1" to "5" and
     * built-in fallbacks.
     */
    private void autoReply() {
        final int closedHoursMessage = checkifClosedHours();
        if (closedHoursMessage > 0 && !isTingTongOnline()) {
            final AutomatedMessage automatedMessage = new AutomatedMessage();
            switch (closedHoursMessage) {
                case 1:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            automatedMessage.execute(TTApp.getMessage("1", "Oops! You just missed us. Our timings are 10am to 8pm, we will reply first thing in the morning :-)"));

                        }
                    }, 3000);
                    break;
                case 2:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            automatedMessage.execute(TTApp.getMessage("2", "We open at 10am, leave us a message & we’ll have a look at it first thing in the morning. Good Night!"));

                        }
                    }, 3000);
                    break;
                case 3:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            automatedMessage.execute(TTApp.getMessage("3", "Hi. You are up late. We Open at 10 am, leave a message & we’ll have a look at it first thing in the morning."));

                        }
                    }, 3000);
                    break;
                case 4:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            automatedMessage.execute(TTApp.getMessage("4", "Good morning! You’re an early bird : ) Leave us a message or catch us in action starting 10a.m."));

                        }
                    }, 3000);
                    break;
                case 5:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            automatedMessage.execute(TTApp.getMessage("5", "Good morning! We open at 10am, leave us a message & we will respond by 10:05 am :-)"));

                        }
                    }, 3000);
            }
        } else if (closedHoursMessage == 0 && !ttstatus) {
            // Two hours
            double delay = 7.2E06;
            // With a value of 0 and ttstatus false, message "6" goes out 2 seconds later if 2
            // hours have passed since the stored time, and the time is stored at once. A value of
            // 0 also covers closed hours inside the 9-hour gap. Example: after message 2 at 21:00,
            // a send at 23:30 with ttstatus false is 2.5 hours later, so message 6 is sent.
            if(System.currentTimeMillis() + timeOffset - accountManager.getLastSentMsgTime() >= delay ){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AutomatedMessage automatedMessage = new AutomatedMessage();
                        automatedMessage.execute(TTApp.getMessage("6", "Hi..We are currently unavailable. &#128546;\nLeave us a message and we will get back to you really soon."));

                    }
                }, 2000);

                accountManager.setLastSentMsgTime((long) (System.currentTimeMillis() + timeOffset));}
        }

    }


    /**
     * Pushes non-empty input as a "msg_s" chat and, when prompts are loaded and the service is
     * online, looks for a prompt whose text equals the input. It then clears the box and notifies
     * the assistant. It does not update the status; the send button calls setUserStatus
     * afterwards.
     */
    private void sendMessage() {
        if (hasSentMessage < 2) {
            hasSentMessage = 1;
        }

        String input = inputText.getText().toString();
        if (!input.equals("")) {
            Chat chat = new Chat(input, mUsername, "msg_s", (long) (System.currentTimeMillis() + timeOffset), false, !isConnected);
            mFirebaseRef.push().setValue(chat, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    if (!isConnected) {
                        firebase.child("pending").setValue(true);
                    }
                }
            });
            // Runs only while isTingTongOnline is true, so prompt replies come only during open
            // hours with ttstatus set.
            if (TTApp.getPrompts().getData().size() > 0 && isTingTongOnline()) {
                Common.showToast(getActivity(), "tingtong is online");
                Log.e("ChatFrag", "prompt not null");
                Prompts prompts = TTApp.getPrompts();
                // autoReplyMsg is a field: it is reset here, filled in the loop, and read by the
                // delayed Runnable when it runs 3 seconds later. The question texts are joined
                // with "<br>", so questions "A" and "B" give "A<br>B".
                autoReplyMsg = "";
                for (int i = 0; i < prompts.getData().size(); i++) {
                    if (input.equals(prompts.getData().get(i).getText())) {
                        Log.e("ChatFrag", "text tapped");
                        long id = prompts.getData().get(i).getId();
                        AutoPromptMessage autoPromptMessage = new AutoPromptMessage(id, TTApp.getCurrentUser().getId());
                        String linebreak = "";
                        for (int j = 0; j < prompts.getData().get(i).getQuestions().size(); j++) {
                            autoReplyMsg = autoReplyMsg + linebreak + prompts.getData().get(i).getQuestions().get(j).getText();
                            linebreak = "<br>";
                        }
                        Log.e("ChatFrag", "auto reply : " + autoReplyMsg);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                autoPromptMessage.execute(autoReplyMsg);

                            }
                        }, 3000);

                    }
                }

            }
            // Clearing the box after the push fires the text watcher, which shows the camera face
            // again.
            inputText.setText("");
            AssistantMessage message = new AssistantMessage();
            message.setUserId(String.valueOf(TTApp.getCurrentUser().getId()));
            message.setMessage(mUsername + ": " + input);
            message.setNotiCode("803");
            TTApp.getRestClient().getFinkeService().sendNotificationToAssistant(message, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.d("dify", "Notification sent");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("dify", "Notification wasn't sent. Error occured!" + error);
                }
            });
        }

    }

    /**
     * Does nothing without a user. The UserStatus is created on first use with a counter of 0 and
     * the current server-adjusted time. A counted message bumps sentmsgcounter, stamps datetime
     * only for the first one, sets hasSentMessage to 2 and runs autoReply. "online" is written
     * only when this call counts a message or one was counted before; any other status is written
     * whenever myUserRef exists.
     */
    private void setUserStatus(String status, boolean isMessageIncrement) {
        if (user != null) {
            if (mUserStatus == null) {
                mUserStatus = new UserStatus(user.getId(), mUsername, null, status, (long) (System.currentTimeMillis() + timeOffset), 0, false, accountManager.getMobileNumber());
            }
            if (isMessageIncrement) {
                if (hasSentMessage < 2) {
                    mUserStatus.setDatetime((long) (System.currentTimeMillis() + timeOffset));
                }
                hasSentMessage = 2;
                mUserStatus.setSentmsgcounter(mUserStatus.getSentmsgcounter() + 1);
                autoReply();
            }
            mUserStatus.setStatus(status);
            mUserStatus.setPhoneNumber(accountManager.getMobileNumber());
            if (myUserRef != null && "online".equals(status) && (isMessageIncrement || hasSentMessage == 2)) {
                myUserRef.setValue(mUserStatus);
            } else if (myUserRef != null && !"online".equals(status)) {
                myUserRef.setValue(mUserStatus);
            }
        }
    }


    public void setActionbarTitle() {

       if (isConnected && isTingTongOnline()) {
        }
    }

    CustomViewPager pager = null;

    NewPagerAdapter adapter = null;

    static final int REQUEST_IMAGE_CAPTURE = 1;
    private ImageView keyboardIcon;
    /**
     * True while the prompt panel is open. onBackPressed reads it to close the panel before
     * leaving the screen.
     */
    private boolean pagerVisible = false;
    /**
     * Open height of pagerCover in pixels, read from keyboard_height in onCreateView.
     */
    float popUpheight;
    /**
     * Storage folder set in onCreateView, ending in a separator. The camera temp file and the
     * compressed images are written here.
     */
    public static String path;

    /**
     * Offers camera or gallery. The camera writes full size to path/tempImage.jpg through
     * EXTRA_OUTPUT under request code 2, and the gallery returns a content URI under code 3;
     * onActivityResult handles both. The dialog is dismissed after either one starts.
     */
    public void selectPicture() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_picture, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView fromCamera = (TextView) dialogView.findViewById(R.id.fromCamera);
        TextView fromGallery = (TextView) dialogView.findViewById(R.id.fromGallery);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), title);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), fromCamera, fromGallery);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                    ((MixpanelActivity) getActivity()).track("Chat_Screen_Image_Added_From_Camera", obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File file = new File(path, "tempImage.jpg");
                Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE");
                intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent1, 2);

                alertDialog.dismiss();
            }
        });
        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                    ((MixpanelActivity) getActivity()).track("Chat_Screen_Image_Added_From_Gallery", obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 3);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The dialog cannot be cancelled with back or an outside touch. Both buttons clear askAge, set
     * confirmedAge to the answer and write the whole UserStatus. The status listener calls this
     * method only after setting mUserStatus, with myUserRef already in place.
     */
    public void showAgePopup() {
        ((MixpanelActivity) getActivity()).increment("Age Popup Shown", 1);
        ((MixpanelActivity) getActivity()).track("Chat Screen: Age popup shown", Common.getMixPanelJsonObject(getActivity()));
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.enter_age_popup, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Yes,I am above 25", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MixpanelActivity) getActivity()).track("Chat Screen: Age agree", Common.getMixPanelJsonObject(getActivity()));
                        mUserStatus.setAskAge(false);
                        mUserStatus.setConfirmedAge(true);
                        myUserRef.setValue(mUserStatus);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((MixpanelActivity) getActivity()).track("Chat Screen: Age disagree", Common.getMixPanelJsonObject(getActivity()));
                        mUserStatus.setAskAge(false);
                        mUserStatus.setConfirmedAge(false);
                        myUserRef.setValue(mUserStatus);
                        dialog.cancel();

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Decodes only the bounds first, then doubles the sample size while both halved sides stay at
     * least 500 px. For 4000×3000: at scale 1 the halves are 2000×1500, so the scale becomes 2;
     * then 1000×750, so 4; then 3000/4/2 is 375, so it stops at 4 and decodes about 1000×750. The
     * result is written as a JPEG at quality 85 to a new file named from the user name and the
     * server time.
     */
    private File decodeFile(File original) {
        File compressed = null;
        try {

            compressed = new File(path, mUsername + "_" + String.valueOf((long) (System.currentTimeMillis() + timeOffset)) + ".jpg");
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(original);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE = 500;

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(original);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();


            try

            {
                OutputStream fOutputStream = new FileOutputStream(compressed);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);
                    fOutputStream.flush();
                } finally {
                    fOutputStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            // If the input file cannot be opened or read, it is returned uncompressed.
            return original;
        }
        return compressed;
    }

    /**
     * Resolves a gallery URI to a file path. It tries the DATA column first, then the URI's own
     * path when the query returns no cursor. When both give null, it copies the stream into path +
     * "tempImage.jpg". A null URI returns null. The local variable shadows the static field, so
     * the field is written as ChatFragment.path.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow
                        (MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                cursor.close();
            } else
                path = uri.getPath();
            if (path == null) {
                // No file in the data column: the picture is copied from the URI to the camera's
                // temporary file.
                path = ChatFragment.path + "tempImage.jpg";
                try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(path)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte blocks until read returns a value of 0 or less.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Sends the same request as the inline notifications in sendMessage and connectWithFirebase,
     * but with the caller's text. Only the outcome is logged.
     */
    public void sendNotificationToAssistants(String message) {
        AssistantMessage message1 = new AssistantMessage();
        message1.setUserId(String.valueOf(TTApp.getCurrentUser().getId()));
        message1.setMessage(message);
        message1.setNotiCode("803");
        TTApp.getRestClient().getFinkeService().sendNotificationToAssistant(message1, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d("dify", "Notification sent");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("dify", "Notification wasn't sent. Error occured!" + error);
            }
        });
    }

    /**
     * Request 2 is the camera, which reads the temp file it wrote; request 3 is the gallery, which
     * resolves the picked URI with getPath. Both compress the image with decodeFile and push a
     * "msg_i_s" chat whose text is the compressed file name. They then count the message, upload
     * the file under that same name and notify the assistant. The chat is pushed before the upload
     * finishes, and upload results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                        obj.put("#via", "camera");
                        ((MixpanelActivity) getActivity()).track("Chat_Screen_Image_Sent", obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File file = new File(path, "tempImage.jpg");
                    TypedFile typedFile = new TypedFile("image/jpeg", decodeFile(file));
                    Chat chat = new Chat(typedFile.fileName(), mUsername, "msg_i_s", (long) (System.currentTimeMillis() + timeOffset), false, !isConnected);
                    mFirebaseRef.push().setValue(chat);
                    if (hasSentMessage < 2) {
                        hasSentMessage = 1;
                    }
                    setUserStatus("online", true);


                    TTApp.getRestClient().getFinkeService().uploadImage(user.getId(), typedFile.fileName(), "image/jpeg", typedFile, new Callback<ImageModal>() {
                        @Override
                        public void success(ImageModal imageModal, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                    sendNotificationToAssistants(mUsername + ": new image");
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        JSONObject obj = Common.getMixPanelJsonObject(getActivity());
                        obj.put("#via", "gallery");
                        ((MixpanelActivity) getActivity()).track("Chat_Screen_Image_Sent", obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Uri selectedImage = data.getData();
                    String picturePath = getPath(selectedImage);
                    Common.putLog("picturePath  :" + picturePath);
                    TypedFile typedFile = new TypedFile("image/jpeg", decodeFile(new File(picturePath)));
                    Chat chat = new Chat(typedFile.fileName(), mUsername, "msg_i_s", (long) (System.currentTimeMillis() + timeOffset), false, !isConnected);
                    mFirebaseRef.push().setValue(chat);
                    if (hasSentMessage < 2) {
                        hasSentMessage = 1;
                    }
                    setUserStatus("online", true);


                    TTApp.getRestClient().getFinkeService().uploadImage(user.getId(), typedFile.fileName(), "image/jpeg", typedFile, new Callback<ImageModal>() {
                        @Override
                        public void success(ImageModal imageModal, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                    sendNotificationToAssistants(mUsername + ": New Image");
                }

                break;
        }
    }

    /**
     * Hides the cursor and records a screen entry before swapping the offset listener.
     */
    @Override
    public void onResume() {

        super.onResume();
        inputText.setCursorVisible(false);
        try {
            JSONObject obj = Common.getMixPanelJsonObject(getActivity());
            ((MixpanelActivity) getActivity()).track("Chat_Screen_Entered", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered again on each resume, in place of the last one, so timeOffset keeps following
        // the server.
        offsetRef.removeEventListener(offsetListener);
        offsetRef = new Firebase(Servers.DATABASE_URL + "/.info/serverTimeOffset");
        offsetListener = offsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                timeOffset = snapshot.getValue(Double.class);
            }

            @Override
            public void onCancelled(FirebaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Records the screen exit after the superclass call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            JSONObject obj = Common.getMixPanelJsonObject(getActivity());
            ((MixpanelActivity) getActivity()).track("Chat_Screen_Left", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and boxed, so it is shared by all instances. It is 0.0 until the first offset
     * snapshot and is unboxed in each timestamp sum.
     */
    private static Double timeOffset = 0.0;
    private Database database;


    /**
     * Registers a persistent listener on the chat node. When the node has no children, it pushes a
     * greeting and, 3 seconds later, a second message. That push raises the count to 1, so the
     * next callback sends nothing. These welcome chats use the device clock without timeOffset,
     * and errors while attaching are swallowed.
     */
    class WelcomeMessage extends AsyncTask<Void, Void, Boolean> {
        private long maxNum = 0;
        @Override
        protected Boolean doInBackground(final Void... params) {
            try{
                mFirebaseRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        maxNum = snapshot.getChildrenCount();

                        if (maxNum == 0) {
                            String welcome = TTApp.getMessage("welcome_no_name", "Hello ! What can we help you with today ? &#128515;");
                            if (accountManager.getProfileName() != null) {
                                // split(" ") keeps the text before the first space, so a stored
                                // name "First Last" gives "First" for the #NAME# placeholder.
                                String[] name = accountManager.getProfileName().split(" ");
                                welcome = TTApp.getMessage("welcome_with_name", "Hello ! What can we help you with today ? &#128515;").replaceAll("#NAME#", name[0]);
                            }
                            final Chat chat = new Chat(welcome, "TingTong", "msg_r", System.currentTimeMillis(), false, !isConnected);
                            mFirebaseRef.push().setValue(chat);
                            String welcome2 = TTApp.getMessage("welcome_second", "We can shop from your fav. local stores! Order that latte, mithai, stationery supplies &#128212; or even have us run your errands." +
                                    " We can drop-off your dry-cleaning, send across documents, print photos - name it, we get it all done. &#128692;\nWe are open 10 am to 8 pm , 7 days a week.");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Chat chat2 = new Chat(welcome2, "TingTong", "msg_r", System.currentTimeMillis(), false, !isConnected);
                                    mFirebaseRef.push().setValue(chat2);
                                }
                            }, 3000);

                        }


                        Common.putLog("Chat count: " + maxNum);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });}
            catch (Exception ex) {

            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }
    }

    String autoReplyMsg = "";
    /**
     * Reference to /ttstatus, created with its listener in connectWithFirebase.
     */
    private Firebase mFirebaseStatusRef;

    /**
     * Pushes the joined prompt questions as a "msg_r" chat under a fixed sender name, stamped with
     * the device clock. It also logs the prompt use on the server with the user id and the prompt
     * id, and ignores the server's reply.
     */
    class AutoPromptMessage extends AsyncTask<String, Void, Boolean> {
        long id, userId;

        public AutoPromptMessage(long id, long userid) {
            this.id = id;
            userId = userid;
        }

        @Override
        protected Boolean doInBackground(final String... message) {
            Log.e("ChatFrag", "AutoPromptMessage - " + message[0] + " - id " + id + " - user id " + userId);
            Chat chat1 = new Chat(message[0], "tingtong", "msg_r", System.currentTimeMillis(), false, !isConnected);
            mFirebaseRef.push().setValue(chat1);
            TTApp.getRestClient().getFinkeService().logUserPrompt(userId, id, new Callback<com.fenvivex.android.model.Callback>() {
                @Override
                public void success(com.fenvivex.android.model.Callback callback, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });

            return true;
        }
    }

    /**
     * Pushes one closed-hours or offline text as a "msg_r" chat. Unlike the other two tasks, it
     * stamps the chat with the server-adjusted time. Only message[0] is used.
     */
    class AutomatedMessage extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final String... message) {
            Chat chat = new Chat(message[0], "tingtong", "msg_r", (long) (System.currentTimeMillis() + timeOffset), false, !isConnected);
            mFirebaseRef.push().setValue(chat);
            return true;
        }
    }
}
