/*
 * Holds process-wide static state: the URL the WebView last started, the session cookie, and alert
 * IDs already notified.
 */
package com.mivazo.wechange.models;

import com.mivazo.wechange.Constants;
import com.mivazo.wechange.utils.WechangeCookie;

import java.util.HashSet;
import java.util.Set;

public class ViewModel {
    public static String currentURL = Constants.BASE_URL + "/login";
    public static WechangeCookie cookie;
    public static Set<Integer> notifiedIds = new HashSet<>();

    private ViewModel() {

    }
}
