package com.evvetor.monsterkingdom;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads nothing. A device's fetches the page over HTTP with the web cookies and
 * tells its client when the page starts and finishes; this shadow does that for loadUrl, postUrl and
 * reload, and keeps the page's HTML (no rendering, no scripts). Enabled in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowWebViewLoadsPages extends ShadowWebView {
	@RealObject WebView webView;
	/**
	 * Written by the fetch thread and read by the test thread, hence volatile. It stays null after
	 * a failed fetch.
	 */
	public volatile String page;

	@Implementation
	protected void loadUrl(String url) {
		// super keeps Robolectric's record of the last URL, which reload reads back through
		// getLastLoadedUrl.
		super.loadUrl(url);
		load(url, null);
	}

	@Implementation
	protected void postUrl(String url, byte[] body) {
		load(url, body);
	}

	@Implementation
	protected void reload() {
		super.reload();
		load(getLastLoadedUrl(), null);
	}

	void load(String url, byte[] body) {
		Handler main = new Handler(Looper.getMainLooper());
		// Posted before the fetch thread starts, so the client always sees the start before the
		// finish.
		main.post(() -> getWebViewClient().onPageStarted(webView, url, null));
		new Thread(() -> {
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null) http.setRequestProperty("Cookie", cookie);
				if (body != null) {
					http.setDoOutput(true);
					http.getOutputStream().write(body);
				}
				page = new String(http.getInputStream().readAllBytes(), UTF_8);
				// Cookies the page sets are stored for later loads of the same URL.
				for (String c : http.getHeaderFields().getOrDefault("Set-Cookie", List.of())) CookieManager.getInstance().setCookie(url, c);
			} catch (IOException e) {
				page = null;
			}
			// Runs on the main looper after both success and failure, so a waiting test always
			// gets the callback.
			main.post(() -> getWebViewClient().onPageFinished(webView, url));
		}).start();
	}
}
