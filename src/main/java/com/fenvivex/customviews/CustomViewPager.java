package com.fenvivex.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that tells its listener when the user swipes on past the last page.
 */
public class CustomViewPager extends ViewPager {

    public interface OnSwipeOutListener {
        void onSwipeOutAtEnd();
    }

    /** How far, in dp, a drag past the last page must go to count as a swipe out. */
    private static final int SWIPE_OUT_DP = 48;

    private OnSwipeOutListener swipeOutListener;
    private float downX;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        swipeOutListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && isOnLastPage()
                && downX - ev.getX() > SWIPE_OUT_DP * getResources().getDisplayMetrics().density
                && swipeOutListener != null) {
            swipeOutListener.onSwipeOutAtEnd();
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnLastPage() {
        return getAdapter() != null && getCurrentItem() == getAdapter().getCount() - 1;
    }
}
