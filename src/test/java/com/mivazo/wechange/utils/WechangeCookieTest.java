/*
 * Checks WechangeCookie's parsing without Android: the last csrftoken entry wins, toString gives
 * back the raw string, a cookie without that entry yields null, and a value is split only at its
 * first "=".
 */
package com.mivazo.wechange.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WechangeCookieTest {
    @Test
    public void readsTheCsrfTokenAndKeepsTheRawCookie() {
        WechangeCookie cookie = new WechangeCookie("csrftoken=old; sessionid=abc; csrftoken=new");
        assertEquals("new", cookie.getCsrfToken());
        assertEquals("csrftoken=old; sessionid=abc; csrftoken=new", cookie.toString());
        assertNull(new WechangeCookie("sessionid=abc").getCsrfToken());
        // An empty value and a value with "=" in it, such as base64 padding.
        assertEquals("YWI=", new WechangeCookie("messages=; csrftoken=YWI=").getCsrfToken());
    }
}
