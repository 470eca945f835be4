package com.mivazo.wechange;

/**
 * Shared constants. The platform's scheme and host come from the system property
 * "wechange.base_url", so that a run can point the app at another server.
 */
public interface Constants {
    String BASE_URL = System.getProperty("wechange.base_url", "https://wechange.de");
    String NOTIFICATION_CHANNEL_ID = "platform_notifications";
    long NOTIFICATION_POLL_INTERVAL_MILLIS = 60 * 1000;
}
