/*
 * Stand-in for the ad service's client (no registry serves it here). Not the real library:
 * the status of a start that has nothing to report.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
