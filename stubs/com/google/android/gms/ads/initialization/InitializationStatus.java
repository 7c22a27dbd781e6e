// Stand-in for the ads SDK's initialisation status; nothing reads it.
package com.google.android.gms.ads.initialization;

/**
 * Lacks getAdapterStatusMap, which the SDK's interface has.
 */
public interface InitializationStatus {
}
