/*
 * Stand-in for the ad service's client (no registry serves it here). Not the real library.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
