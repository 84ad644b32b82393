// Stand-in for org.webrtc.PeerConnectionFactory: makes loopback PeerConnections; there is no media engine,
// and with one network (loopback) the options change nothing.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
    }

    public PeerConnectionFactory(Options options) {
    }

    // Loopback needs no STUN/TURN, so the ICE servers are not used.
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
