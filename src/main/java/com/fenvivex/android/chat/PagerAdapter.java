/*
 * Supplies the pages of a prompt pager. Positions 0 and 1 each get a PagerFragment whose arguments
 * carry the page index and the whole prompt array. The page count is derived from the array length
 * and NewPagerAdapter.PROMPTS_PER_PAGE.
 */
package com.fenvivex.android.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class PagerAdapter extends FragmentPagerAdapter {

	String[] pagerText = null;
	
	public PagerAdapter(FragmentManager fm,String[] text) {
		super(fm);
		this.pagerText = text;
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment;
		// Any position past 1 returns null.
		switch (i) {
		case 0:
			fragment = new PagerFragment();
			Bundle args = new Bundle();
			args.putInt("pagerid",0);
			args.putStringArray("pagerarray", pagerText);
			fragment.setArguments(args);
			break;
		case 1:
			fragment = new PagerFragment();
			Bundle args1 = new Bundle();
			args1.putStringArray("pagerarray", pagerText);
			args1.putInt("pagerid",1);
			fragment.setArguments(args1);
			break;

		default:
			fragment = null;
			break;
		}

		return fragment;
		
	}
	@Override
	public int getCount() {
		// Integer division plus one, so with N prompts per page, exactly N prompts give two pages
		// and N-1 give one. A null array throws here.
		return (pagerText.length / NewPagerAdapter.PROMPTS_PER_PAGE) + 1;
	}

}
