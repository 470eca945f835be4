/*
 * Runs the notification poll and the mark-seen call against AlertsServer, which serves alerts from
 * a tab-separated file on loopback at the port named in BASE_URL. Each test starts the server and
 * afterwards stops it and resets the static ViewModel state, which would otherwise carry the
 * cookie, the notified ids and the last page into the next test. A poll is driven by advancing the
 * main looper one interval, which fires the application's repeating runnable, and then waiting for
 * the AsyncTask serial executor to drain. Start also uses logIn and poll.
 */
package com.mivazo.wechange.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.mivazo.wechange.Constants;
import com.mivazo.wechange.R;
import com.mivazo.wechange.activities.MainActivity;
import com.mivazo.wechange.models.ViewModel;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import stubs.AlertsServer;

/** Jobs 3 and 4 against the platform's stand-in in stubs/, on the port that BASE_URL names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Holds a csrftoken entry, which the server's markseen handler compares with the X-CSRFToken
     * header.
     */
    private static final String COOKIE = "sessionid=s3ss10n; csrftoken=t0k3n";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private HttpServer platform;

    private void startPlatform(Path alerts) throws Exception {
        // BASE_URL must carry an explicit port, since URI.getPort gives -1 without one.
        platform = AlertsServer.start(alerts, URI.create(Constants.BASE_URL).getPort());
    }

    @Before
    public void startSamplePlatform() throws Exception {
        startPlatform(Paths.get("stubs/alerts.tsv"));
    }

    @After
    public void stopPlatform() {
        platform.stop(0);
        ViewModel.cookie = null;
        ViewModel.notifiedIds.clear();
        ViewModel.currentURL = Constants.BASE_URL + "/login";
    }

    /** Waits for the tasks that AsyncTask.execute queued so far. */
    private static void finishTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so this empty task finishes only
        // after every task queued before it. The timeout fails the test instead of letting it
        // hang.
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(10, TimeUnit.SECONDS);
    }

    /** Leaves the cookie in the web view's cookie store, as a login in the web view would. */
    public static void logIn(String cookie) {
        // setCookie takes one cookie per call, so the header string is split at each "; ".
        for (String entry : cookie.split("; ")) {
            CookieManager.getInstance().setCookie(Constants.BASE_URL, entry);
        }
    }

    /** Lets the app's poll run once more, and waits for it. */
    public static void poll() throws Exception {
        // Idling for one interval runs the application's reposted runnable, which starts a
        // PullNotificationsTask; finishTasks then waits for its request and notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.NOTIFICATION_POLL_INTERVAL_MILLIS));
        finishTasks();
    }

    /** Opens the screen logged in and lets the app poll. */
    private ActivityController<MainActivity> pollLoggedIn() throws Exception {
        // The cookie is stored before the activity is built, so it is present when the poll runs.
        logIn(COOKIE);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        poll();
        return screen;
    }


    private JSONArray platformAlerts() throws Exception {
        return HTTPUtils.getJSONFromUrl(Constants.BASE_URL + "/profile/api/alerts/get/",
                Collections.singletonMap("Cookie", COOKIE)).getJSONObject("data").getJSONArray("items");
    }

    /**
     * Sorted so that comparisons don't depend on the order in which the manager returns
     * notifications.
     */
    private List<Integer> postedIds() {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            ids.add(posted.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    private void markSeen(double timestamp) throws Exception {
        new MarkNotificationsSeenTask(timestamp).execute();
        finishTasks();
    }

    /** Job 3: one notification for each emphasized alert, once. */
    @Test
    public void notifiesEachEmphasizedAlertOnce() throws Exception {
        // The platform has seen the first alert already.
        ViewModel.cookie = new WechangeCookie(COOKIE);
        // Marking seen up to 1765800000.25 leaves only alerts with later timestamps emphasized;
        // the test expects those to be ids 2 and 3.
        markSeen(1765800000.25);
        pollLoggedIn();

        assertEquals(Arrays.asList(2, 3), postedIds());
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(context.getString(R.string.notification_new_activity, "Garden Club"),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben created an event", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon_bell, notification.getSmallIcon().getResId());
        assertEquals(Constants.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_ID));

        // After the posted notifications are cleared, a second poll posts nothing, because the ids
        // already notified are remembered in ViewModel.notifiedIds.
        notifications.cancelAll();
        poll();
        assertEquals(Collections.emptyList(), postedIds());
    }

    @Test
    public void sendsNoRequestWithoutACookie() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        poll();
        // No entry under the LOG_NET tag means the poll made no request.
        assertTrue(ShadowLog.getLogsForTag("LOG_NET").isEmpty());
        assertEquals(Collections.emptyList(), postedIds());
    }

    /** Job 4: a notification's own intent opens the alert and marks the batch seen; no extras reload. */
    @Test
    public void opensAnAlertAndMarksTheBatchSeen() throws Exception {
        ActivityController<MainActivity> screen = pollLoggedIn();
        Notification notification = shadowOf(notifications).getNotification(1);

        // Hands the notification's saved intent to the running activity as a new intent;
        // finishTasks then waits for the mark-seen task that this starts.
        screen.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        finishTasks();
        WebView webView = screen.get().findViewById(R.id.webview);
        assertEquals(Constants.BASE_URL + "/group/garden-club/note/1/", shadowOf(webView).getLastLoadedUrl());
        JSONArray alerts = platformAlerts();
        for (int i = 0; i < alerts.length(); i++) {
            // No alert is emphasized any longer, so the whole batch was marked seen, not just the
            // opened alert.
            assertFalse(alerts.getJSONObject(i).getBoolean("is_emphasized"));
        }

        shadowOf(webView).getWebViewClient().onPageStarted(webView, Constants.BASE_URL + "/dashboard/", null);
        screen.newIntent(new Intent(context, MainActivity.class));
        // A plain intent without alert extras loads the page last started, here the dashboard,
        // rather than an alert URL.
        assertEquals(Constants.BASE_URL + "/dashboard/", shadowOf(webView).getLastLoadedUrl());
    }

    /** An alert without a field its notification needs is skipped; one without text ends the batch. */
    @Test
    public void aMissingFieldSkipsTheAlertOrTheRestOfTheBatch() throws Exception {
        platform.stop(0);
        Path alerts = Files.createTempFile("alerts", ".tsv");
        alerts.toFile().deleteOnExit();
        Files.write(alerts, Arrays.asList(
                "1\t1.25\tGarden Club\t/1/\tone",
                "2\t2.25\t\t/2/\tno group",
                "3\t3.25\tGarden Club\t/3/\tthree",
                "4\t4.25\tGarden Club\t/4/\t",
                "5\t5.25\tGarden Club\t/5/\tfive"));
        startPlatform(alerts);
        pollLoggedIn();
        // Alert 2 lacks a group and is skipped. Alert 4 lacks text, so alert 5 is never posted
        // even though it is complete.
        assertEquals(Arrays.asList(1, 3), postedIds());
    }

    /** The markseen URL carries the timestamp with six decimals and a point, whatever the locale. */
    @Test
    public void marksSeenUpToTheTimestampInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal separator, which the server's
        // Double.parseDouble would reject with a 400. The old locale is restored in finally so
        // that later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            ViewModel.cookie = new WechangeCookie(COOKIE);
            markSeen(1765800100.5);
        } finally {
            Locale.setDefault(locale);
        }
        JSONArray alerts = platformAlerts();
        // The second listed alert lies at or before 1765800100.5 and the third after it, so only
        // the third stays emphasized.
        assertFalse(alerts.getJSONObject(1).getBoolean("is_emphasized"));
        assertTrue(alerts.getJSONObject(2).getBoolean("is_emphasized"));
    }
}
