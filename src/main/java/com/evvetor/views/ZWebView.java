package com.evvetor.views;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebView with the game's page client (keeps the sign-in cookies) and JS bridge. */
public class ZWebView extends WebView {
	public ZWebView(Context context) {
		super(context);
	}

	/** Bridge object the pages reach as "Android" (addJavascriptInterface). */
	public class JavascriptInterface {
		public JavascriptInterface(Context context) {
		}
	}

	/** Saves the session cookies once a page has loaded, so the other web views share the sign-in. */
	public class DefaultZWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CookieSyncManager.getInstance().sync();
		}
	}
}
