/*
 * Hosts the intro pager. It binds three dot indicators and puts an IntroPagerAdapter on a
 * CustomViewPager. Selecting a page redraws the dots. Swiping past the last page opens
 * ChatActivity as a new task marked as a first launch and then finishes this screen. Analytics
 * events are sent when the screen opens and on that final swipe.
 */
package com.fenvivex.android.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.fenvivex.android.R;
import com.fenvivex.android.chat.ChatActivity;
import com.fenvivex.customviews.CustomViewPager;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;

import org.json.JSONObject;

public class NewIntroActivity extends MixpanelActivity {

	private final String SCREEN_TITLE = "Intro Screens";

	private ImageView dot1, dot2, dot3;
	private IntroPagerAdapter adapter;
	private CustomViewPager pager;
	private AccountManager accountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_intro);

		dot1 = (ImageView)findViewById(R.id.intro_dot_1);
		dot2 = (ImageView)findViewById(R.id.intro_dot_2);
		dot3 = (ImageView)findViewById(R.id.intro_dot_3);

		pager = (CustomViewPager)findViewById(R.id.viewpager);
		adapter = new IntroPagerAdapter(getSupportFragmentManager());
		accountManager = new AccountManager(this);

		pager.setAdapter(adapter);

		// Swiping beyond the end does what the last page's done button does in the fragment,
		// except that it plays a fixed slide animation.
		pager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
			@Override
			public void onSwipeOutAtEnd() {
				track(SCREEN_TITLE+": Last Intro - Swiped");

				Intent intent = new Intent(NewIntroActivity.this, ChatActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags replaces the CLEAR_TOP flag added just above, leaving only NEW_TASK and
				// CLEAR_TASK. Together these clear the existing task, so pressing back does not
				// return to the intro.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("isFirstTime", true);
				startActivity(intent);
				NewIntroActivity.this.overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);	
				NewIntroActivity.this.finish();	 
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				if(page == 0){
					dot1.setImageResource(R.drawable.black_circle_hollow);
					dot2.setImageResource(R.drawable.black_circle_filled);
					dot3.setImageResource(R.drawable.black_circle_filled);

				} else if(page == 1){
					dot2.setImageResource(R.drawable.black_circle_hollow);
					dot1.setImageResource(R.drawable.black_circle_filled);			
					dot3.setImageResource(R.drawable.black_circle_filled);
				} else if(page == 2){
					dot3.setImageResource(R.drawable.black_circle_hollow);
					dot2.setImageResource(R.drawable.black_circle_filled);
					dot1.setImageResource(R.drawable.black_circle_filled);
				} else if(page == 3){
					dot3.setImageResource(R.drawable.black_circle_filled);
					dot2.setImageResource(R.drawable.black_circle_filled);
					dot1.setImageResource(R.drawable.black_circle_filled);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		// If building the properties or tracking throws, the exception is printed and the screen
		// still opens.
		try {
			JSONObject prop = Common.getMixPanelJsonObject(this);		
			track("Intro_Screens_Opened",prop);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
