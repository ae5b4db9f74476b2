package com.fenvivex.android.chat;

public abstract interface ChatImageInterface {

    public void onImageClicked(String imagePath);
}
