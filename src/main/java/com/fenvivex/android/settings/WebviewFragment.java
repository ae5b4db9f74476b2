/*
 * Shows one of two web pages, chosen by the webviewId argument, and keeps the page hidden behind a
 * progress bar until it has finished loading.
 */
package com.fenvivex.android.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvivex.android.R;

public class WebviewFragment extends Fragment {
    private WebView webView;
    private ProgressBar loader;
    private int webviewID = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faqs, container, false);
        webView = (WebView) rootView.findViewById(R.id.faqs_webview);
        loader = (ProgressBar) rootView.findViewById(R.id.faqs_loader);
        webView.clearCache(true);
        // Throws if the caller set no arguments; SettingsFragment passes 0 for FAQs and 1 for
        // terms.
        webviewID = getArguments().getInt("webviewId");
        webView.setVerticalScrollBarEnabled(false);
        // Hidden so a partly rendered page never shows; onPageFinished reveals it.
        webView.setVisibility(View.INVISIBLE);

        if (webviewID == 0) {
            ((Settings) getActivity()).setActionTitle("FAQs");
            webView.loadUrl("http://company.example/faqs");

        } else if (webviewID == 1) {
            ((Settings) getActivity()).setActionTitle("Terms & Conditions");
            webView.loadUrl("http://company.example/tnc");

        }

        // The load is asynchronous, so this client, set after loadUrl, still receives the finish
        // callback.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        return rootView;
    }
}
