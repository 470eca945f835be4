/*
 * Runs blocking HTTP GET and POST requests with caller-supplied headers through the Apache client
 * and reads each response body as text. getJSONFromUrl parses the body into a JSONObject, while
 * executePostRequest only logs it. Both build a new client per call, log and rethrow any failure,
 * and are called from the background tasks' doInBackground methods.
 */
package com.mivazo.wechange.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class HTTPUtils {
    private static final String DEFAULT_CHARSET = "utf-8";
    /**
     * Buffer size in characters; readLine still returns lines of any length, the small buffer only
     * means more refills.
     */
    private static final int DEFAULT_INPUT_BUFFER_SIZE = 8;

    /**
     * Reads the whole stream as UTF-8 text and closes it, also when reading fails.
     */
    private static String getStringFromInputStream(InputStream is) throws Exception {
        Log.d("NET", HTTPUtils.class.getSimpleName() + ".getStringFromInputStream() called with: is = [" + is + "]");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, DEFAULT_CHARSET), DEFAULT_INPUT_BUFFER_SIZE);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // readLine drops each line ending, so every line gets "\n" back: "a\r\nb" becomes
                // "a\nb\n", which JSON parsing accepts.
                sb.append(line).append("\n");
            }

            return sb.toString();
        } catch (Exception e) {
            Log.e("NET", "Error: " + e.getMessage());
            Log.i("NET", Log.getStackTraceString(e));
            throw e;
        } finally {
            is.close();
        }
    }

    public static JSONObject getJSONFromUrl(String url, Map<String,String> headers) throws Exception {
        Log.d("LOG_NET", HTTPUtils.class.getSimpleName() + ".getJSONFromUrl() called with: url = [" + url + "]");

        // Making HTTP request
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            // The headers map must be non-null; an empty map sends the request with only the
            // client's default headers.
            for (Map.Entry<String, String> e: headers.entrySet()) {
                get.addHeader(new BasicHeader(e.getKey(), e.getValue()));
            }

            HttpResponse httpResponse = httpClient.execute(get);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();

            // The body is read whatever the HTTP status, so an error page that is not JSON
            // surfaces as a JSONException from the constructor below.
            String json = getStringFromInputStream(is);

            return new JSONObject(json);

        } catch (Exception e) {
            Log.e("NET", "Error: " + e.getMessage());
            Log.i("NET", Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void executePostRequest(String inUrl, Map<String, String> headers) throws Exception {
        Log.d("NET", HTTPUtils.class.getSimpleName() + ".executePostRequest() called with: inUrl = [" + inUrl + "], headers = [" + headers.keySet() + "]");

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(inUrl);
            // The POST carries no body; only the headers supplied by the caller are sent with it.
            for (Map.Entry<String, String> e: headers.entrySet()) {
                httpPost.addHeader(new BasicHeader(e.getKey(), e.getValue()));
            }

            HttpResponse httpResponse = httpClient.execute(httpPost);

            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();

            // The response is read only to log it and to close its stream; the status code is not
            // checked.
            String result = getStringFromInputStream(is);
            Log.v("NET", "Result: " + result);
        } catch (Exception e) {
            Log.e("NET", "Error: " + e.getMessage());
            Log.i("NET", Log.getStackTraceString(e));
            throw e;
        }
    }
}
