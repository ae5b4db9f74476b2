/*
 * A fragment that shows the About Us screen inside the Settings activity, renames that activity's
 * title bar, and applies the Open Sans fonts to its header and body text.
 */
package com.fenvivex.android.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.general.Common;

public class AboutUs extends Fragment {

    public AboutUs() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated with attach set to false because the fragment manager adds the
        // returned view to the container. The next line casts the host to Settings, so this
        // fragment only works inside that activity.
        View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
        ((Settings) getActivity()).setActionTitle("About Us");

        TextView aboutHeader = (TextView) rootView.findViewById(R.id.about_header);
        TextView settingsAbout = (TextView) rootView.findViewById(R.id.settings_about);

        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), aboutHeader);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), settingsAbout);

        return rootView;
    }
}
