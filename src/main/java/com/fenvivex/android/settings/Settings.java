/*
 * The host activity for the settings screens. It builds a custom title bar with a back icon and
 * places a SettingsFragment in its container. Its child fragments change the bar text through
 * setActionTitle.
 */
package com.fenvivex.android.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

public class Settings extends MixpanelActivity {
    private TextView actionTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView actionBack = (ImageView) findViewById(R.id.action_left_icon);
        // actionTitle is kept in a field so setActionTitle can change it later. Child fragments
        // call that method from onCreateView, after this onCreate has already assigned the field.
        actionTitle = (TextView) findViewById(R.id.action_title);
            
        actionBack.setImageResource(R.drawable.ic_arrow_back_grey600_24dp);
        actionTitle.setText("Settings");
        
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getAssets(), actionTitle);

        // The fragment is added only on a fresh start. After a recreation, the fragment manager
        // restores the existing fragment itself, and adding it again would put a duplicate
        // SettingsFragment on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_settings, new SettingsFragment())
                    .commit();
        }

        // The on-screen back arrow does the same thing as the system Back button.
        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * This only works after onCreate has run. Before that, actionTitle is still null.
     */
    public void setActionTitle(String title) {
        actionTitle.setText(title);
    }
}
