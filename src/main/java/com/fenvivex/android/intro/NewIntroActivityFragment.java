/*
 * Renders one intro page. It reads "introId" from its arguments to pick a title, body text and
 * image from parallel arrays, and it applies fonts. The done button is shown only on the last
 * page. Tapping it starts ChatActivity as a fresh first-time task and finishes the host. Every
 * view creation logs a page visit through the host, which is cast to MixpanelActivity.
 */
package com.fenvivex.android.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.android.chat.ChatActivity;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

import org.json.JSONObject;

public class NewIntroActivityFragment extends Fragment {

	private final String SCREEN_TITLE = "Intro Screens";

	private ImageView mobile;
	private TextView title,text,skip;
	/**
	 * All three arrays are indexed by the same page id, so they must stay the same length as each
	 * other and as IntroPagerAdapter's count.
	 */
	private int[] mobileImage={R.drawable.intro11,R.drawable.intro22,R.drawable.intro33};
	private String[] introTitle={"Message what you need","Where do you need it?","Track and Pay"};
	private String[] introText={"","","",};
	private int fragmentId = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_new_intro, container,false);

		mobile = (ImageView)rootView.findViewById(R.id.intro_mobile_image);
		title = (TextView)rootView.findViewById(R.id.intro_title);
		text = (TextView)rootView.findViewById(R.id.intro_text);
		skip = (TextView)rootView.findViewById(R.id.intro_done_button);

		// The adapter always sets arguments; a fragment created without them gets null from
		// getArguments and throws here.
		int pageId = getArguments().getInt("introId");

		Common.setFontStyle("fonts/OpenSans_Semibold.ttf",getActivity().getAssets(), title, skip);
		Common.setFontStyle("fonts/OpenSans_Regular.ttf",getActivity().getAssets(), text);

		title.setText(introTitle[pageId]);
		text.setText(Html.fromHtml(introText[pageId]));
		mobile.setImageResource(mobileImage[pageId]);

		// Only index 2, the last one, shows the button.
		if(pageId == introTitle.length - 1){
			skip.setVisibility(View.VISIBLE);
		} else {
			skip.setVisibility(View.GONE);
		}

		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MixpanelActivity)getActivity()).track(SCREEN_TITLE+": Last Intro - Done/Arrow Clicked");

				Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
				chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags overrides the CLEAR_TOP flag added above, so the new task replaces the
				// intro entirely.
				chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				chatIntent.putExtra("isFirstTime", true);
				startActivity(chatIntent);
				Common.startActivityAnimation(getActivity());
				getActivity().finish();
			}
		});

		// FragmentPagerAdapter can rebuild an off-screen page's view, so this visit event may fire
		// more than once per page. Failures are printed, not rethrown.
		try {
			JSONObject propTutorialCurrentPage = Common.getMixPanelJsonObject(getActivity());		
			((MixpanelActivity)getActivity()).track("Tutorial_Page_Visited",propTutorialCurrentPage);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}
}
