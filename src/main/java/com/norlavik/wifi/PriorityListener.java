/*
 * Callback for a new Priority; Claim registers one with WifiService.
 */
package com.norlavik.wifi;

public interface PriorityListener {
    void onPriorityChanged(Priority priority);
}
