/*
 * Serves the three intro pages. Each one is a NewIntroActivityFragment that receives its position
 * as "introId" in its arguments and uses it to pick its image and text.
 */
package com.fenvivex.android.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class IntroPagerAdapter extends FragmentPagerAdapter {

	public IntroPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment;

		// These ids index NewIntroActivityFragment's three-entry arrays, and any other position
		// returns null.
		switch (i) {
		case 0:
			fragment = new NewIntroActivityFragment();
			Bundle args = new Bundle();
			args.putInt("introId",0);
			fragment.setArguments(args);
			break;
		case 1:
			fragment = new NewIntroActivityFragment();
			Bundle args1 = new Bundle();
			args1.putInt("introId",1);
			fragment.setArguments(args1);
			break;
		case 2:
			fragment = new NewIntroActivityFragment();
			Bundle args2 = new Bundle();
			args2.putInt("introId",2);
			fragment.setArguments(args2);
			break;
		default:
			fragment = null;
			break;
		}

		return fragment;

	}

	@Override
	public int getCount() {
		// Must match both the cases above and the fragment's array lengths, or getItem returns
		// null or the fragment indexes past its arrays.
		return 3;
	}

}
