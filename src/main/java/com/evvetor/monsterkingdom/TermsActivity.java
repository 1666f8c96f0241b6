/*
 * ForumActivity subclass that swaps in the terms layout and points an available web view at
 * help/tos.html under HTTPRequest.host.
 */
package com.evvetor.monsterkingdom;

import android.webkit.WebView;

import com.evvetor.network.HTTPRequest;

public class TermsActivity extends ForumActivity {

    public static final String TAG = "TermsActivity";

	@Override
	protected void setLayout() {
		setContentView(R.layout.terms);
	}

	@Override
	protected void loadUrl() {
        final WebView w = getAvailableWebView();
        w.loadUrl(String.format("%s/help/tos.html", HTTPRequest.host));
	}
}
