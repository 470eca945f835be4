/*
 * Fetches the alerts list with the stored session cookie and posts a system notification for each
 * emphasized alert not yet notified in this process. doInBackground expects the JSON to hold
 * data.newest_timestamp and a data.items array, and needs a Context as its first parameter.
 * sendNotification builds a notification whose tap reopens MainActivity with the alert's URL and
 * the response's newest timestamp, which MainActivity passes on to MarkNotificationsSeenTask.
 * Notified alert IDs are kept in ViewModel.notifiedIds so that repeated polls do not repeat a
 * notification.
 */
package com.mivazo.wechange.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mivazo.wechange.Constants;
import com.mivazo.wechange.R;
import com.mivazo.wechange.activities.MainActivity;
import com.mivazo.wechange.models.ViewModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PullNotificationsTask extends AsyncTask<Context, Void, Void> implements Constants {

    @Override
    protected Void doInBackground(Context... params) {

        // With no cookie the task returns at once without a request.
        if(ViewModel.cookie != null) {
            try {
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Cookie", ViewModel.cookie.toString());

                JSONObject notificationsJsonObject = HTTPUtils.getJSONFromUrl(BASE_URL + "/profile/api/alerts/get/", httpHeaders);
                Log.i("NET", "Result: " + notificationsJsonObject.toString(2));
                // A missing data object or newest_timestamp throws here and is caught below, so no
                // alert from that response is shown.
                Double newestTimestamp = notificationsJsonObject.getJSONObject("data").getDouble("newest_timestamp");

                //check for notifications and display them if needed:
                JSONArray alerts = notificationsJsonObject.getJSONObject("data").getJSONArray("items");
                for(int i = 0; i < alerts.length(); i++) {
                    JSONObject alert = alerts.getJSONObject(i);
                    boolean isEmphasized = alert.getBoolean("is_emphasized");
                    if(isEmphasized) {
                        String text = alert.getString("text");
                        Log.i("LOG_NET", "Show this message: " + text);
                        // Every alert receives the newest timestamp of the whole response rather
                        // than a value of its own.
                        sendNotification(params[0], alert, newestTimestamp);
                    }
                }

            } catch (Exception e) {
                Log.e("LOG_NET", "Error: " + e.getMessage());
                Log.i("LOG_NET", Log.getStackTraceString(e));
            }
        }

        return null;
    }

    private void sendNotification(Context context, JSONObject notificationData, Double newestTimestamp) {
        Log.d("APP", this.getClass().getSimpleName() + ".sendNotification() called with: context = [" + context + "], notificationData = [" + notificationData + "]");

        try {
            int id = notificationData.getInt("id");

            // The set lives in a static field, so this deduplication lasts only as long as the
            // process.
            if (ViewModel.notifiedIds.contains(id)) {
                Log.d("APP", "Already notified ID: " + id);
            } else {
                String url = notificationData.getString("url");
                String htmlText = notificationData.getString("text");
                String groupURL = notificationData.getString("group");


                String contentTitle = context.getString(R.string.notification_new_activity, groupURL);
                // Html.fromHtml turns the alert's markup into plain text for the notification
                // body.
                String contentText = Html.fromHtml(htmlText).toString();

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("timestampToMarkAsSeen", newestTimestamp);
                // SINGLE_TOP delivers the intent to onNewIntent when MainActivity is already on
                // top, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Using the alert ID as request code keeps each alert's PendingIntent apart; with
                // one shared code, the system would match them and reuse a single set of extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

                Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_bell)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(Notification.CATEGORY_SOCIAL)
                        .setAutoCancel(true)
                        .build();

                NotificationManagerCompat.from(context).notify(id, notification);
                // The ID is recorded only after notify succeeds, so an alert whose notification
                // failed is tried again on the next poll.
                ViewModel.notifiedIds.add(id);
            }
        } catch(Exception e) {
            Log.e("APP", "Error: " + e.getMessage());
            Log.i("APP", Log.getStackTraceString(e));
        }
    }
}
