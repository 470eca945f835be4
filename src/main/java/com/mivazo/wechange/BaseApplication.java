/*
 * At startup this creates the notification channel and then starts polling. The runnable starts a
 * PullNotificationsTask and reposts itself on the main-looper handler, so a poll runs at once and
 * again every NOTIFICATION_POLL_INTERVAL_MILLIS (60 * 1000 = 60,000 ms) for as long as the process
 * runs. The channel exists before the first poll starts. Two static helpers start another app from
 * its launch intent, or open its store page through a market: URI.
 */
package com.mivazo.wechange;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mivazo.wechange.utils.PullNotificationsTask;

/**
 * Creates the notification channel and polls the platform's alerts for as long as the process
 * lives; opens external apps for the dialogs.
 */
public class BaseApplication extends Application implements Constants {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable pullNotifications = new Runnable() {
        @Override
        public void run() {
            new PullNotificationsTask().execute(BaseApplication.this);
            handler.postDelayed(this, NOTIFICATION_POLL_INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(getString(R.string.notification_channel_name))
                        .build());

        // Runs the first poll right away rather than after one interval; the runnable itself
        // schedules each later run.
        pullNotifications.run();
    }

    public static void openApp(Context context, String appPackage) {
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(appPackage));
    }

    public static void openAppStore(Context context, String appPackage) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
    }
}
