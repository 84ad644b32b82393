/*
 * Registers one receiver with its filter, at most once, so unregister is always safe to call.
 */
package com.zendaza.argo.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class BroadcastReceiverMgr {

    private final Context context;
    private final BroadcastReceiver receiver;
    private final IntentFilter filter;
    /**
     * Starts false, so calling unregister before any register does nothing.
     */
    private boolean registered;

    public BroadcastReceiverMgr(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        this.context = context;
        this.receiver = receiver;
        this.filter = filter;
    }

    public void register() {
        if (registered) return;
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void unregister() {
        if (!registered) return;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the flag check above stops that call from being made twice.
        context.unregisterReceiver(receiver);
        registered = false;
    }
}
