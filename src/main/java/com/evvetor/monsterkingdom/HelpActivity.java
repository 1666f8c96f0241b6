/*
 * Reuses the forum screen's web view to show the help page at the host's /help path, with
 * scrollbars overlaid.
 */
package com.evvetor.monsterkingdom;

import android.webkit.WebView;

import com.evvetor.network.HTTPRequest;

public class HelpActivity extends ForumActivity {
	public static final String TAG = "HelpActivity";

	@Override
	protected void loadUrl() {
		WebView webView = getAvailableWebView();
		
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl(String.format("%s/help", HTTPRequest.host));
		
	}

}
