/*
 * Drives MainActivity's web view through its shadow. The client's callbacks are called by hand in
 * place of real page loads, and the shadow's history is filled by hand for navigation. The tests
 * check the start page, that links stay in the view, the progress bar, the back and forward
 * buttons, and the back key.
 */
package com.mivazo.wechange.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivazo.wechange.Constants;
import com.mivazo.wechange.R;
import com.mivazo.wechange.models.ViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOGIN = Constants.BASE_URL + "/login";
    private static final String DASHBOARD = Constants.BASE_URL + "/dashboard/";

    /**
     * ViewModel.currentURL is static and names the page a new activity opens, so it is reset to
     * the login page to keep one test's last page out of the next.
     */
    @After
    public void forgetLastPage() {
        ViewModel.currentURL = LOGIN;
    }

    /** Job 1: the start page, links in the same view, the progress bar and the remembered page. */
    @Test
    public void browsesThePlatformInApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        View progressBar = activity.findViewById(R.id.progressbar);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(LOGIN, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getLoadsImagesAutomatically());

        WebViewClient client = shadow.getWebViewClient();
        // Returning true tells the web view that the app handles the link; the client then loads
        // it itself in the same view.
        assertTrue(client.shouldOverrideUrlLoading(webView, DASHBOARD));
        assertEquals(DASHBOARD, shadow.getLastLoadedUrl());
        client.onPageStarted(webView, DASHBOARD, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, DASHBOARD);
        assertEquals(View.GONE, progressBar.getVisibility());

        MainActivity reopened = Robolectric.setupActivity(MainActivity.class);
        // The new activity opens the dashboard, the page last visited, instead of the login page.
        assertEquals(DASHBOARD, shadowOf((WebView) reopened.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Job 2: the back and forward actions and the back key move through the history. */
    @Test
    public void movesThroughThePageHistory() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        // The shadow web view keeps a history only of what is pushed, as the engine would.
        shadow.pushEntryToHistory(LOGIN);
        client.shouldOverrideUrlLoading(webView, DASHBOARD);
        shadow.pushEntryToHistory(DASHBOARD);
        client.onPageFinished(webView, DASHBOARD);
        View back = activity.findViewById(R.id.action_back);
        View forward = activity.findViewById(R.id.action_forward);
        // Visibility is refreshed when a page finishes. With the history at the second of two
        // entries, back shows and forward is hidden.
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, forward.getVisibility());

        back.performClick();
        assertEquals(LOGIN, webView.getOriginalUrl());
        client.onPageFinished(webView, LOGIN);
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, forward.getVisibility());

        forward.performClick();
        assertEquals(DASHBOARD, webView.getOriginalUrl());
        // While the history can go back, the back key goes back and onKeyDown reports the key as
        // handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(LOGIN, webView.getOriginalUrl());
        // At the first entry there is nowhere to go back to, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
