package com.evvetor.views;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** WebView with the game's page client (keeps the sign-in cookies) and JS bridge. */
public class ZWebView extends WebView {
	public ZWebView(Context context) {
		super(context);
	}

	/** Bridge object for addJavascriptInterface: lets the page show a toast. */
	public class JavascriptInterface {
		protected Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void showToast(String text) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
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
