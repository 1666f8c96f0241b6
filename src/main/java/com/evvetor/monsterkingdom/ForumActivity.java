/*
 * Shows the forum as a stack of webviews: once the webview sign-in finishes, the forum page loads,
 * and each link on the same host as HTTPRequest.host opens in a further webview. A new webview
 * joins webViewQueue only when its page finishes, and then it becomes the visible one. Going back
 * moves the top webview into availableWebViews for later reuse, and the titles list shadows the
 * queue so the title bar can be restored. Some link paths act as commands from the page instead of
 * as navigation.
 */
package com.evvetor.monsterkingdom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.network.HTTPRequest;
import com.evvetor.views.ButtonWithAutohighlight;
import com.evvetor.views.ZWebView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the activity that displays the forum. It will open the forum url within a webview on the
 * activity, with some added title bar and a back button.
 */

public class ForumActivity extends StatusBarActivity {
    /**
     * Log tag for the class.
     */
    public static final String TAG = "ForumActivity";
    ButtonWithAutohighlight backButton;
    /**
     * Webviews that have been shown, oldest first; the last one is the current, visible page.
     */
    List<ZWebView> webViewQueue = new LinkedList<>();
    /**
     * Popped webviews that are kept hidden in the layout; getAvailableWebView takes the last one
     * before it builds a new view.
     */
    List<ZWebView> availableWebViews = new LinkedList<>();
    /**
     * Title label text saved each time a webview is pushed; back drops the last entry and shows
     * the one before it.
     */
    List<CharSequence> titles = new LinkedList<>();

    protected void setLayout(){
        setContentView(R.layout.forum);
    }
    /**
     * On Create, the parent {@code StatusBarActivity.onCreate(savedInstanceState)} is called as is
     * {@code setLayout()}.
     * Then the home button is assigned a click listener to invoke the {@code finish()} method.
     * Then the title label is assigned its font, the showLoading method is called and
     * lastly the webview sign in is started.
     * The loading screen is shown until it is hidden in the webview delegate.
     * @param savedInstanceState Information that may persist across invocations of the same activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setLayout();
        ImageButton homeButton = (ImageButton) findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        titleLabel.setTypeface(markerFelt);
        backButton = (ButtonWithAutohighlight) findViewById(R.id.backButton);
        // Stays up until the first page finishes, because onPageFinished hides it.
        showLoading();
        // The forum page is loaded from signedInOnWebview, so nothing loads before sign-in
        // completes.
        signinOnWebview();
    }

    /**
     * Loads the url by dynamically loading a webview.
     */
    protected void loadUrl(){
        WebView webView = getAvailableWebView();
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The queue is still empty here, so currentWebView is null and onPageFinished pushes this
        // view as the first page.
        webView.loadUrl(String.format("%s/forums", HTTPRequest.host));
    }

    protected WebView getAvailableWebView(){
        WebView webView;
        int availableCount = availableWebViews.size();
        if(availableCount > 0){
            webView = availableWebViews.get(availableCount - 1);
            availableWebViews.remove(availableCount -1);
            // A reused view stays hidden until its new page finishes and onPageFinished shows it.
            webView.setVisibility(View.INVISIBLE);
        }else{
            webView = new ZWebView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            );
            webView.setLayoutParams(layoutParams);
            webView.setVisibility(View.INVISIBLE);
            ViewGroup layout = (ViewGroup) findViewById(R.id.webViewLayout);

            // Only newly built views are added here; pooled views never leave the layout.
            layout.addView(webView);

            // Lets page scripts reach the ZWebView interface under the name "Android".
            webView.addJavascriptInterface(((ZWebView)webView).new JavascriptInterface(this), "Android");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(((ZWebView)webView).new DefaultZWebViewClient() {

                // Links to other hosts open in an external viewer. Special paths act as commands
                // from the page; other links open in a new webview unless the query contains
                // back=false.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Always returns true, so the webview never follows a link by itself and every
                    // branch below chooses what happens.
                    URL request = null;
                    try {
                        request = new URL(url);
                        if (!isForumUrl(request)) {
                            ForumActivity.this.startActivity(
                                    new MonsterKingdomIntent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                        String path = request.getPath();
                        String query = request.getQuery();
                        boolean noHistory = false;
                        if(query != null) {
                            // Each name=value pair is compared whole and ignoring case, so
                            // "back=false" marks the link while "back=0" does not.
                            String[] ss = request.getQuery().split("&");
                            for (String s : ss) {
                                if (s.equalsIgnoreCase("back=false")) {
                                    noHistory = true;
                                }
                            }
                        }
                        // Commands are checked before noHistory, so a link such as
                        // "/close?back=false" still closes the activity.
                        if(path.equals("/close")){
                            finish();
                        }else if(path.equals("/back")){
                            ForumActivity.this.back(null);
                        }else if(path.equals("/reload")){
                            currentWebView().reload();
                        }else if(path.equals("/setTitle")){
                            // The raw query is passed on and setTitle URL-decodes it.
                            setTitle(query);
                        }else if(path.equals("/profile")){
                            // A missing or non-numeric query throws NumberFormatException, which
                            // is caught below, and the link is dropped.
                            int trainerId = Integer.valueOf(query);
                            profile(trainerId);
                        }else if(path.equals("/alert")){
                            alert(query);
                        }else if(noHistory){
                            showLoading();
                            // Loads in the top webview, so when it finishes it is already current,
                            // nothing is pushed and back history is unchanged.
                            currentWebView().loadUrl(url);
                            currentWebView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                        }else{
                            showLoading();
                            // This view joins the queue only when its page finishes, so the old
                            // page stays visible while the new one loads.
                            WebView newWebView =  getAvailableWebView();
                            newWebView.loadUrl(url);
                            newWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                        }
                    } catch (MalformedURLException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    return true;

                }

                @Override
                public void onPageFinished(WebView webView, String s) {
                    super.onPageFinished(webView, s);
                    hideLoading();
                    // Only a view other than the top is pushed, so reloads and back=false loads in
                    // the top view leave the queue alone.
                    if(webView != currentWebView()){
                        for(WebView view : webViewQueue){
                            view.setVisibility(View.INVISIBLE);
                        }
                        webView.setVisibility(View.VISIBLE);
                        TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
                        // Saves the label text as it reads when the new page finishes.
                        titles.add(titleLabel.getText());
                        webViewQueue.add((ZWebView) webView);
                    }
                    updateBackButton();
                }

                @Override
                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                    super.onPageStarted(webView, s, bitmap);
                    showLoading();
                }
            });
        }
        return webView;
    }

    private boolean isForumUrl(URL request){
        try {
            URL forum = new URL(String.valueOf(HTTPRequest.host));
            // A port of -1 means none was given, so the protocol default is used; an http link
            // with no port matches an http host on port 80.
            int forumPort = forum.getPort() == -1 ? forum.getDefaultPort() : forum.getPort();
            int requestPort = request.getPort() == -1 ? request.getDefaultPort() : request.getPort();
            return forum.getProtocol().equalsIgnoreCase(request.getProtocol())
                    && forum.getHost().equalsIgnoreCase(request.getHost())
                    && forumPort == requestPort;
        } catch (MalformedURLException e) {
            // If the host does not parse, every link counts as external and opens outside the app.
            return false;
        }
    }

    protected void updateBackButton(){
        // Shown only when at least one earlier page exists to go back to.
        if(webViewQueue.size() <= 1){
            backButton.setVisibility(View.INVISIBLE);
        }else{
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pops the top webview into the pool and shows the one below it; with one page or none, it
     * finishes the activity.
     */
    public void back(View view){
        int queueSize = webViewQueue.size();
        if(queueSize > 1) {
            WebView topWebView = webViewQueue.get(queueSize - 1);
            topWebView.setVisibility(View.INVISIBLE);
            availableWebViews.add((ZWebView) topWebView);
            webViewQueue.remove(queueSize - 1);
            webViewQueue.get(webViewQueue.size() - 1).setVisibility(View.VISIBLE);


            TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
            int titlesCount = titles.size();
            // With titles [A, B, C], count 3 removes C and shows index 1, which is B.
            if(titlesCount > 1){
                titles.remove(titlesCount - 1);
                titleLabel.setText(titles.get(titlesCount - 2));
            }else{
                titleLabel.setText("");
            }
            titleLabel.requestLayout();

            updateBackButton();
            return;
        }
        finish();
    }

    public void setTitle(String title){
        final TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        try {
            // A null title becomes empty, and URLDecoder turns %XX escapes and '+' into
            // characters.
            final String unescapedTitle = URLDecoder.decode(title == null ? "" : title, "UTF-8");
            // The label is set on the UI thread, because this method is reached from the link
            // handler and is public.
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    titleLabel.setText(unescapedTitle);
                    titleLabel.requestLayout();
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void profile(int trainer_id){
        startActivity(TrainerSpecificActivity.intentForTrainer(this, ProfileActivity.class, trainer_id));
    }

    public void alert(String text){
        showAlert(text);
    }

    /**
     * Returns null while the queue is empty, that is, before any page has finished.
     */
    protected WebView currentWebView(){
        int availableCount = webViewQueue.size();
        WebView webView = null;
        if(availableCount > 0){
            webView = webViewQueue.get(availableCount - 1);
        }
        return webView;
    }

    /**
     * Backbutton Pressed, call {@link ForumActivity#back(View)}
     */
    @Override
    public void onBackPressed(){
        this.back(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        View backButton = findViewById(R.id.backButton);
        // The listener is set again on every resume and calls the same back logic as the system
        // back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumActivity.this.back(null);
            }
        });
    }

    @Override
    protected void signedInOnWebview() {
        super.signedInOnWebview();
        // Loads the forum only after the webview sign-in has completed.
        this.loadUrl();
    }
}
