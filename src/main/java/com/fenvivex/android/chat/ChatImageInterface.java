/*
 * Callback for a tap on a chat image, given that image's path.
 */
package com.fenvivex.android.chat;

public interface ChatImageInterface {

    public void onImageClicked(String imagePath);
}
