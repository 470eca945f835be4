/*
 * Holds what the external-app dialogs need: a package name, string resource ids for the title and
 * instructions, and an optional browser URL. It is Serializable so that it can be stored in a
 * fragment's argument Bundle.
 */
package com.mivazo.wechange.models;

import java.io.Serializable;

public class ExternalAppInformation implements Serializable {
    public final String appPackage;
    public final Integer appTitleResourceKey;
    public final String browserURL;
    public final Integer instructionsResourceKey;

    public ExternalAppInformation(String appPackage, Integer appTitleResourceKey,
                                  Integer instructionsResourceKey, String browserURL) {
        this.appPackage = appPackage;
        this.appTitleResourceKey = appTitleResourceKey;
        this.instructionsResourceKey = instructionsResourceKey;
        this.browserURL = browserURL;
    }

    /**
     * Only a null browserURL turns off the browser option; an empty string still counts as
     * available.
     */
    public boolean canRunInBrowser() {
        return this.browserURL != null;
    }
}
