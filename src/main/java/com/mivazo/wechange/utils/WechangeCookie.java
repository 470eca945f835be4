package com.mivazo.wechange.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses a "name=value; name=value" cookie header and keeps the raw string for resending.
 */
public class WechangeCookie {
    private static final String KEY_CSRF_TOKEN = "csrftoken";
    private static final String DELIMITER_SEMICOLON = "; ";
    private static final String DELIMITER_EQUALS = "=";

    private Map<String, String> map = new HashMap<>();
    private String cookieString;

    public WechangeCookie(String cookieString) {
        this.cookieString = cookieString;
        // For example, "a=1; csrftoken=x" maps a to 1 and csrftoken to x. A repeated name keeps
        // the last value. A value may be empty or hold "=" itself.
        String[] splits = cookieString.split(DELIMITER_SEMICOLON);
        for(String entry: splits) {
            String[] entrySplit = entry.split(DELIMITER_EQUALS, 2);
            map.put(entrySplit[0], entrySplit[1]);
        }
    }

    @Override
    public String toString() {
        return cookieString;
    }

    /**
     * Returns null when the cookie has no csrftoken entry.
     */
    public String getCsrfToken() {
        return map.get(KEY_CSRF_TOKEN);
    }
}
