package com.zendaza.argo.Async;

import com.zendaza.argo.Utils.CustomLog;

/**
 * Port mappings on the Wi-Fi router for direct calls; a caller waits one second per mapped port
 * before connecting. This build maps no ports (NAT is crossed by ICE with the server list's STUN and
 * TURN), so the count is 0 and the Wi-Fi changes are only logged.
 */
public class NatHelper {
    private static final String TAG = "NatHelper";
    private static final NatHelper instance = new NatHelper();

    public static NatHelper getInstance() {
        return instance;
    }

    public int getNatPortsSize() {
        return 0;
    }

    public void wifiConnected() {
        CustomLog.d(TAG, "wifiConnected");
    }

    public void wifiDisconnected() {
        CustomLog.d(TAG, "wifiDisconnected");
    }
}
