/*
 * Holds a Wi-Fi multicast lock and lets it go.
 */
package com.zalvobex.printsdk.core.net;

import android.net.wifi.WifiManager;

/**
 * 持有 WIFI 组播锁，UDP 搜索期间保持组播接收
 */
public class WifiHelper {
    private WifiManager.MulticastLock multicastLock;

    /**
     * Releases only a held lock, so repeated calls are harmless.
     */
    public void release() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        multicastLock = null;
    }
}
