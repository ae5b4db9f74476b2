/*
 * A fragment that lists the third-party libraries the app uses, inside the Settings activity. It
 * sets the activity's title to "Licenses" and applies Open Sans fonts. A single shared click
 * listener opens a library's project page when its row is tapped. Views are looked up in
 * onCreateView and kept in fields.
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

public class OpenSourceLicenses extends Fragment {
    private TextView header;
    private TextView libRetrofit;
    private TextView libOkHttp;
    private TextView libImageLoader;
    private TextView libPhotoView;

    public OpenSourceLicenses() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_open_source, container, false);

        header = (TextView) rootView.findViewById(R.id.open_source_licenses);
        libRetrofit = (TextView) rootView.findViewById(R.id.lib1);
        libOkHttp = (TextView) rootView.findViewById(R.id.lib2);
        libImageLoader = (TextView) rootView.findViewById(R.id.lib3);
        libPhotoView = (TextView) rootView.findViewById(R.id.lib4);

        ((Settings) getActivity()).setActionTitle("Licenses");

        // All four library rows share one listener, which tells them apart by view id.
        Common.setOnClickListener(onClickListener, libImageLoader, libOkHttp, libPhotoView, libRetrofit);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), header);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), libRetrofit, libOkHttp, libImageLoader, libPhotoView);

        return rootView;
    }

    /**
     * This field is initialized when the fragment is constructed, so it is already non-null when
     * onCreateView passes it to the rows above.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each of the ids lib1 through lib4 maps to one project URL, opened through
            // Common.openUrl. Any other id falls through the switch and does nothing.
            switch (v.getId()) {
                case R.id.lib1:
                    Common.openUrl(getActivity(), "http://square.github.io/retrofit/");
                    break;
                case R.id.lib2:
                    Common.openUrl(getActivity(), "http://square.github.io/okhttp/");
                    break;
                case R.id.lib3:
                    Common.openUrl(getActivity(), "https://github.com/nostra13/Android-Universal-Image-Loader");
                    break;
                case R.id.lib4:
                    Common.openUrl(getActivity(), "https://github.com/chrisbanes/PhotoView");
                    break;
            }
        }
    };
}
