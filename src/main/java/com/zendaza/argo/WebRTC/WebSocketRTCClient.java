/*
 * Runs one signalling connection per room. connectToRoom or connectToMatching opens a WebSocket
 * and sends the first request once it is open; onServerMessage parses each server message into a
 * SignalingEvents call. The client field is the state they share: send writes only to it and only
 * while it is open, and leave clears it before closing, so the old socket's later callbacks are
 * ignored. The ICE servers come from the cached ServerInfo at connect time and are passed on in
 * each SignalingParameters.
 */
package com.zendaza.argo.WebRTC;

import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Model.ServerInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Signalling over a WebSocket to the server's wsUrl, one connection per room. JSON messages with a
 * "type": this client sends create, join or match first (with userCallNumber), then offer, answer,
 * candidate, remove-candidates and leave or pass; the server sends created, joined, matched, offer, answer,
 * candidate, remove-candidates, leave, pass, timeout, invalid and error.
 */
public class WebSocketRTCClient implements AppRTCClient {
    private static final String TAG = "WebSocketRTCClient";

    private final SignalingEvents events;
    /**
     * Fixed at construction, so switching between caller and receiver needs a new instance.
     */
    private final boolean isOffer;
    private List<PeerConnection.IceServer> iceServers;
    /**
     * volatile because socket callbacks may run on another thread than leave and send.
     */
    private volatile WebSocketClient client;

    /** isOffer: create a direct room (the caller) rather than join DirectCallActivity.roomId (the receiver). */
    public WebSocketRTCClient(SignalingEvents events, boolean isOffer) {
        this.events = events;
        this.isOffer = isOffer;
    }

    @Override
    public void connectToRoom() {
        if (isOffer) {
            // The static DirectCallActivity.otherUserCallNumber and roomId are read now, not when
            // the socket opens, so they must be set before this call.
            connect("type", "create", "userCallNumber", ArgoConstants.MY_CALL_NUMBER, "peer", DirectCallActivity.otherUserCallNumber);
        } else {
            connect("type", "join", "userCallNumber", ArgoConstants.MY_CALL_NUMBER, "roomId", DirectCallActivity.roomId);
        }
    }

    /** Random matching with the filters of the preview page (gender "A"|"M"|"F", age "00".."40", region id or "AA"). */
    public void connectToMatching(String filterGender, String filterAge, String filterRegion) {
        // All four filters are sent as given, with no check here.
        connect("type", "match", "userCallNumber", ArgoConstants.MY_CALL_NUMBER, "filterGender", filterGender, "filterAge", filterAge, "filterRegion", filterRegion);
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        send(json("type", "offer", "sdp", sdp.description));
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        send(json("type", "answer", "sdp", sdp.description));
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        // label carries the m-line index and id the media id; toCandidate reads back the same
        // keys.
        send(json("type", "candidate", "label", candidate.sdpMLineIndex, "id", candidate.sdpMid, "candidate", candidate.sdp));
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        JSONArray array = new JSONArray();
        for (IceCandidate candidate : candidates) {
            // Each entry holds only the candidate fields, with no "type" key, which is what
            // toCandidate expects.
            array.put(json("label", candidate.sdpMLineIndex, "id", candidate.sdpMid, "candidate", candidate.sdp));
        }
        send(json("type", "remove-candidates", "candidates", array));
    }

    @Override
    public void disconnectFromRoom() {
        leave("leave");
    }

    /** Leaves a matched room by skipping the other user, who is told so and searches again. */
    public void passUser() {
        leave("pass");
    }

    private void leave(String type) {
        // The leave or pass message goes out only if the socket is already open. client is cleared
        // before close, so onClose and onError from this socket no longer reach the events.
        send(json("type", type));
        WebSocketClient closing = client;
        client = null;
        if (closing != null) {
            closing.close();
        }
    }

    private void connect(Object... request) {
        // Read again on each connect, so a changed server info applies to the next room.
        ServerInfo serverInfo = (ServerInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_SERVER_INFO);
        if (serverInfo == null) {
            events.onChannelError("No signalling server");
            return;
        }
        iceServers = serverInfo.getIceServers();
        // Built now and sent from onOpen, because send(JSONObject) writes only to an open socket.
        String first = json(request).toString();
        // A second connect without a leave replaces this client, and the replaced client's
        // callbacks are then ignored.
        client = new WebSocketClient(URI.create(serverInfo.getWsUrl())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(first);
            }

            // A client that was left or replaced reports nothing more.
            @Override
            public void onMessage(String message) {
                if (client == this) onServerMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Only a close started by the server counts as an error. A local close, or one
                // from a replaced client, is silent.
                if (client == this && remote) events.onChannelError("Signalling closed: " + reason);
            }

            @Override
            public void onError(Exception e) {
                if (client == this) events.onChannelError("Signalling error: " + e);
            }
        };
        // connect returns at once; onOpen fires later, after the handshake.
        client.connect();
    }

    private void onServerMessage(String message) {
        CustomLog.d(TAG, "<- " + message);
        try {
            JSONObject json = new JSONObject(message);
            String type = json.getString("type");
            switch (type) {
                case "created":
                    // The caller first gets the room and both ids, then connects as initiator with
                    // no offer or candidates to apply.
                    events.onDirectRoomCallback(json.getString("roomId"), json.getString("offerId"), json.getString("answerId"));
                    events.onConnectedToRoom(new SignalingParameters(iceServers, true, null, null));
                    break;
                case "joined":
                    // Both the offer and the candidates are optional. When the server sends
                    // neither, the receiver gets a null offer and an empty list.
                    JSONObject offer = json.optJSONObject("offer");
                    JSONArray held = json.optJSONArray("candidates");
                    List<IceCandidate> candidates = new ArrayList<>();
                    for (int i = 0; held != null && i < held.length(); i++) {
                        candidates.add(toCandidate(held.getJSONObject(i)));
                    }
                    events.onConnectedToRoom(new SignalingParameters(iceServers, false,
                            offer == null ? null : new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")), candidates));
                    break;
                case "matched":
                    events.onUserFind(true, json.getString("peer"), json.getString("user"));
                    // The server's "initiator" flag decides which of the two matched users makes
                    // the offer.
                    events.onConnectedToRoom(new SignalingParameters(iceServers, json.getBoolean("initiator"), null, null));
                    break;
                case "offer":
                case "answer":
                    // Here type is "offer" or "answer", which fromCanonicalForm maps to the
                    // matching description type.
                    events.onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
                    break;
                case "candidate":
                    events.onRemoteIceCandidate(toCandidate(json));
                    break;
                case "remove-candidates":
                    JSONArray array = json.getJSONArray("candidates");
                    IceCandidate[] removed = new IceCandidate[array.length()];
                    for (int i = 0; i < removed.length; i++) {
                        removed[i] = toCandidate(array.getJSONObject(i));
                    }
                    events.onRemoteIceCandidatesRemoved(removed);
                    break;
                case "leave":
                    events.onChannelClose();
                    break;
                case "pass":
                    events.onPassUser();
                    break;
                case "timeout":
                    events.onMatchingTimeout();
                    break;
                case "invalid":
                    events.invalideRoom();
                    break;
                case "error":
                    events.onChannelError(json.getString("msg"));
                    break;
                default:
                    // Unknown types are only logged, not reported as errors.
                    CustomLog.e(TAG, "Unknown signalling message: " + message);
            }
        } catch (JSONException e) {
            // A missing field or text that is not JSON ends as a channel error that carries the
            // whole message.
            events.onChannelError("Bad signalling message: " + message);
        }
    }

    private void send(JSONObject json) {
        WebSocketClient open = client;
        // While the socket is closed or not yet open, messages are dropped, not queued.
        if (open != null && open.isOpen()) {
            open.send(json.toString());
        }
    }

    private static IceCandidate toCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    /**
     * Arguments come in key, value pairs; a null value leaves that key out of the object.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e); // only for a null key or a non-finite number
        }
        return json;
    }
}
