/* Stand-in for the player SDK's version: this stand-in's own version strings. */
package com.adobe.mediacore;

public final class Version {
    public static String getVersion() {
        return "0.1.0-standin";
    }

    public static String getApiVersion() {
        return "0.1";
    }
}
