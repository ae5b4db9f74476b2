package com.fenvivex.android.chat;

import android.os.Bundle;

import com.fenvivex.android.R;
import com.fenvivex.customviews.MixpanelActivity;

/**
 * Hosts the chat (ChatFragment, declared in the layout) and hands back presses to it, so that
 * an open prompt pager closes before the screen does.
 */
public class ChatActivity extends MixpanelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMixpanelName("Chat Screen");
        setContentView(R.layout.activity_chat);
    }

    @Override
    public void onBackPressed() {
        ((ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).onBackPressed();
    }
}
