/*
 * Receives each scan result as the ScanResult type of the Nordic scanner compat library.
 */
package com.cyvivan.sdk.listeners;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public interface ScanResultCallback {
    void onResult(ScanResult result);
}
