/*
 * Tests the intro pager opened with isFirstTime set: it has three pages, one indicator dot is
 * hollow and marks the current page, and the done button shows on the last page. Tapping that
 * button, or swiping left while on the last page, starts ChatActivity with isFirstTime true and
 * finishes the intro. Each test gets a fresh activity from setUp, so page position and started
 * intents never carry over between tests.
 */
package com.fenvivex.android.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenvivex.android.AppDriver;
import com.fenvivex.android.R;
import com.fenvivex.android.chat.ChatActivity;
import com.fenvivex.customviews.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewIntroActivityTest {

    private NewIntroActivity activity;
    private CustomViewPager pager;

    @Before
    public void setUp() {
        // The intro is started with isFirstTime true; assertChatStartedForTheFirstTime later
        // expects that same extra on the chat intent.
        activity = Robolectric.buildActivity(NewIntroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewIntroActivity.class).putExtra("isFirstTime", true))
                .setup().get();
        pager = (CustomViewPager) activity.findViewById(R.id.viewpager);
    }

    /** Which dot is hollow (the current page), as 1..3; fails unless exactly one is. */
    private int hollowDot() {
        int[] dots = {R.id.intro_dot_1, R.id.intro_dot_2, R.id.intro_dot_3};
        int hollow = 0;
        for (int i = 0; i < 3; i++) {
            // The dots are compared by the resource each drawable was created from, because the
            // images themselves are not compared here.
            int res = shadowOf(((ImageView) activity.findViewById(dots[i])).getDrawable()).getCreatedFromResId();
            if (res == R.drawable.black_circle_hollow) {
                // A second hollow dot fails at once; if no dot is hollow the method returns 0,
                // which fails every caller's assertEquals against 1, 2 or 3.
                assertEquals("two hollow dots", 0, hollow);
                hollow = i + 1;
            } else {
                // Any dot that is not hollow must be the filled one, so an unexpected third
                // drawable also fails.
                assertEquals(R.drawable.black_circle_filled, res);
            }
        }
        return hollow;
    }

    private View doneButton(int page) {
        // This is the tag FragmentPagerAdapter gives its page fragments; the lookup returns null
        // for a page that is not attached, and the chained getView call would then throw.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page)
                .getView().findViewById(R.id.intro_done_button);
    }

    /** Drags a finger from right to left across the pager, as a quick swipe. */
    private void swipeLeft() {
        // Worked numbers: the finger goes down at 90% of the width, moves in ten steps of 8% of
        // the width, 10 ms apart, and lifts at 10% after 110 ms, so the whole swipe is short and
        // fast.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        float to = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        // Idling runs whatever the pager posted during the drag before the caller reads the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertChatStartedForTheFirstTime() throws Exception {
        Intent chat = AppDriver.nextStartedActivity(5000);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("isFirstTime", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDotsFollowThePagesAndDoneOnTheLastPageOpensTheChat() throws Exception {
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, hollowDot());
        assertEquals(View.GONE, doneButton(0).getVisibility());
        pager.setCurrentItem(1);
        assertEquals(2, hollowDot());
        pager.setCurrentItem(2);
        assertEquals(3, hollowDot());
        pager.setCurrentItem(0);
        assertEquals(1, hollowDot());
        pager.setCurrentItem(2);
        // The main looper is idled so work posted on the page change has run before the done
        // button's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, doneButton(2).getVisibility());
        doneButton(2).performClick();
        assertChatStartedForTheFirstTime();
    }

    @Test
    public void aSwipeTurnsThePageAndASwipePastTheLastPageOpensTheChat() throws Exception {
        swipeLeft();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, hollowDot());
        // No activity is started yet, so a swipe between inner pages only turns the page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // On the last page there is no next page to turn to; the test expects this swipe to open
        // the chat instead.
        swipeLeft();
        assertChatStartedForTheFirstTime();
    }
}
