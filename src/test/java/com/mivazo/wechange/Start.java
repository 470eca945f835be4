package com.mivazo.wechange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.mivazo.wechange.utils.NotificationsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity, under the app's own
 * Application class. The README's start command runs it; its name keeps it out of the test suite.
 * A cookie in the property "wechange.cookie" stands in for a login in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationsTest.logIn(System.getProperty("wechange.cookie", ""));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        WebView webView = screen.findViewById(R.id.webview);
        System.out.println(app.getClass().getSimpleName() + " started " + screen.getClass().getSimpleName()
                + "; its web view loads " + shadowOf(webView).getLastLoadedUrl());

        NotificationsTest.poll();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
