package com.fenvivex.android.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvivex.android.R;

import java.util.Arrays;

/**
 * One page of prompt texts for PagerAdapter: page "pagerid" of the "pagerarray" argument, four to
 * a page. A tapped text goes to the parent fragment when it is a TextClickListener.
 */
public class PagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.page_prompts, container, false);
        String[] texts = getArguments().getStringArray("pagerarray");
        NewPagerAdapter.TextClickListener listener = getParentFragment() instanceof NewPagerAdapter.TextClickListener
                ? (NewPagerAdapter.TextClickListener) getParentFragment() : null;
        NewPagerAdapter.bindPage(page, Arrays.asList(texts), getArguments().getInt("pagerid"), listener);
        return page;
    }
}
