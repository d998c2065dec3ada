/*
 * Stand-in for the ad service's client (no registry serves it here). Not the real library:
 * what a failed load reports.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    public final int code;
    public final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
