/*
 * Stand-in for the ad service's client (no registry serves it here). Not the real library:
 * the callbacks are no-ops for the game to override.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
