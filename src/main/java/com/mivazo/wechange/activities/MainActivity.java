/*
 * Hosts a WebView that shows the site and keeps the shared ViewModel in step with it. onCreate
 * configures the view, loads ViewModel.currentURL and copies the browser's cookie for that URL
 * into ViewModel.cookie, which the background tasks use to authenticate their requests. The
 * WebView client records each started page's URL and, when a page finishes, shows or hides the
 * back and forward action items to match the browser history. A tapped alert notification reopens
 * this activity through onNewIntent, which loads the alert's URL and starts a task that marks
 * alerts as seen.
 */
package com.mivazo.wechange.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.mivazo.wechange.Constants;
import com.mivazo.wechange.R;
import com.mivazo.wechange.models.ViewModel;
import com.mivazo.wechange.utils.MarkNotificationsSeenTask;
import com.mivazo.wechange.utils.WechangeCookie;

public class MainActivity extends AppCompatActivity implements Constants {

    private WebView browser;
    private ProgressBar progressBar;
    private ActionMenuItemView actionBack;
    private ActionMenuItemView actionForward;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("UI", this.getClass().getSimpleName() + ".onNewIntent() called with: intent = [" + intent + "]");

        Bundle extras = intent.getExtras();
        if(extras != null) {
            String url = extras.getString("url");
            Log.v("APP", "url from intent: " + url);
            // The URL is stored first because the loadUrl call below always reads
            // ViewModel.currentURL; an intent without extras simply reloads the last recorded
            // page.
            ViewModel.currentURL = url;

            // Bundle.getDouble yields 0.0 when the key is absent, so an intent with a url but no
            // timestamp still starts the task, with 0.0.
            Double timestampToMarkAsSeen = extras.getDouble("timestampToMarkAsSeen");
            MarkNotificationsSeenTask markSeenTask = new MarkNotificationsSeenTask(timestampToMarkAsSeen);
            markSeenTask.execute();
        }

        browser.loadUrl(ViewModel.currentURL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("UI", this.getClass().getSimpleName() + ".onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progressbar);

        browser = findViewById(R.id.webview);
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // loading target URL in current Web view
                view.loadUrl(url);

                // Returning true after loading the URL here means every link, including ones to
                // other sites, opens inside this WebView rather than being handed to another app.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String currentURL, Bitmap favicon) {
                super.onPageStarted(view, currentURL, favicon);
                showProgressBar(true);


                // Recording each started URL lets onNewIntent without extras, and a later onCreate
                // in the same process, return to the page last opened.
                ViewModel.currentURL = currentURL;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgressBar(false);
                updateNavigationVisibilities();
            }
        });

        browser.loadUrl(ViewModel.currentURL);

        // The cookie is read right after the first load is queued, so it holds what CookieManager
        // already stored for that URL; a null or empty string leaves ViewModel.cookie null and the
        // background tasks then skip their requests.
        String cookieStringFromBrowser = CookieManager.getInstance().getCookie(ViewModel.currentURL);
        if(cookieStringFromBrowser != null && !cookieStringFromBrowser.isEmpty()) {
            ViewModel.cookie = new WechangeCookie(CookieManager.getInstance().getCookie(ViewModel.currentURL));
            Log.i("NET", "Cookie found");
        } else {
            ViewModel.cookie = null;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    private void updateNavigationVisibilities() {
        // The action items exist only once the menu has been inflated, so the lookups are retried
        // on each call until they succeed and are then cached; before that the method returns
        // without changing anything.
        if(actionBack == null) {
            actionBack = findViewById(R.id.action_back);
        }
        if(actionForward == null) {
            actionForward = findViewById(R.id.action_forward);
        }
        if(actionBack == null) {
            return;
        }

        actionBack.setVisibility(getVisibilityByBoolean(browser.canGoBack()));
        actionForward.setVisibility(getVisibilityByBoolean(browser.canGoForward()));
    }

    private int getVisibilityByBoolean(boolean v) {
        return v ? View.VISIBLE : View.INVISIBLE;
    }

    private void showProgressBar(boolean v) {
        if (v) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setVisibility(View.GONE);
            updateNavigationVisibilities();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_back:
                if(browser.canGoBack()) {
                    browser.goBack();
                }
                break;
            case R.id.action_forward:
                if(browser.canGoForward()) {
                    browser.goForward();
                }
                break;
        }

        // The navigation items are handled above and then still passed on, so super's result is
        // what this method returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
            browser.goBack();
            return true;
        }

        // Without history the key falls through to the default handling, which leaves the
        // activity.
        return super.onKeyDown(keyCode, event);
    }

}
