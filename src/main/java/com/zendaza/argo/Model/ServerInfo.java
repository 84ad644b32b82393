/*
 * Server list from the API: signalling URLs, the ICE (TURN/STUN) servers and the VF servers.
 * Kept as JSON in the pref "ServerInfo" and read back with Gson.
 */
package com.zendaza.argo.Model;

import org.webrtc.PeerConnection;

import java.util.LinkedList;

public class ServerInfo {

    private String wsUrl;
    private String wsPostUrl;
    private LinkedList<PeerConnection.IceServer> iceServers;
    private LinkedList<ServerDetail> vfServers;

    public static class ServerDetail {
        public String serverUrl;
    }

    public String getWsUrl() {
        return wsUrl;
    }

    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    public String getWsPostUrl() {
        return wsPostUrl;
    }

    public void setWsPostUrl(String wsPostUrl) {
        this.wsPostUrl = wsPostUrl;
    }

    public LinkedList<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public void setVfServers(LinkedList<ServerDetail> vfServers) {
        this.vfServers = vfServers;
    }

    // The first VF server, or null when the list is empty.
    public ServerDetail getVfServer() {
        return vfServers == null ? null : vfServers.peekFirst();
    }

    // Server info stored in the older format lacks the post URL of the signalling server or the
    // VF server list, so it has to be fetched again.
    public boolean checkOldFormatUri() {
        return wsPostUrl == null || getVfServer() == null;
    }
}
