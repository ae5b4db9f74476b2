package com.fenvivex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when back is pressed while it has the keyboard, which is
 * how the keyboard gets hidden.
 */
public class LockEditText extends EditText {

    public interface KeyboardHIdeListener {
        void backPressed();
    }

    private KeyboardHIdeListener listener;

    public LockEditText(Context context) {
        super(context);
    }

    public LockEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(KeyboardHIdeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.backPressed();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
