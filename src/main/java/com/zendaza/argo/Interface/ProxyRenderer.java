package com.zendaza.argo.Interface;

import com.zendaza.argo.Utils.CustomLog;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A video sink whose target can be swapped while frames flow (the AppRTC demo's ProxyVideoSink), so
 * the local and remote feeds can change views.
 */
public class ProxyRenderer implements VideoSink {
    private VideoSink target;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (target == null) {
            CustomLog.d("ProxyRenderer", "Dropping frame in proxy because target is null.");
            return;
        }
        target.onFrame(frame);
    }

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }
}
