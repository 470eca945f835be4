/*
 * Sends, on a background thread, one POST that reports a timestamp to the alerts mark-seen
 * endpoint, authenticated with the session cookie and its CSRF token from ViewModel. Without a
 * cookie nothing is sent, and any failure is only logged.
 */
package com.mivazo.wechange.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.mivazo.wechange.Constants;
import com.mivazo.wechange.models.ViewModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MarkNotificationsSeenTask extends AsyncTask<Void, Void, Void> implements Constants {
    private double timestamp;

    public MarkNotificationsSeenTask(double timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            // Locale.US keeps a dot as the decimal separator; a timestamp of 12.5 gives
            // ".../alerts/markseen/12.500000/".
            String postURL = String.format(Locale.US, "%s%.6f/", BASE_URL + "/profile/api/alerts/markseen/", timestamp);
            Log.v("NET", "markseen URL: " + postURL);

            if(ViewModel.cookie != null) {
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Cookie", ViewModel.cookie.toString());
                httpHeaders.put("X-CSRFToken", ViewModel.cookie.getCsrfToken());
                httpHeaders.put("Referer", BASE_URL + "/dashboard/");

                HTTPUtils.executePostRequest(postURL, httpHeaders);
            }
        } catch(Exception e) {
            Log.e("NET", "Error marking entries as seen: " + e.getMessage());
            Log.i("NET", Log.getStackTraceString(e));
        }

        return null;
    }
}
