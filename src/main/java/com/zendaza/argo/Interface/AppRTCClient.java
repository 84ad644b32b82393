package com.zendaza.argo.Interface;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Signalling client of a call (after the AppRTC demo's interface of the same name). The room to
 * create, join or match is chosen by the implementation, so connectToRoom() takes no argument.
 */
public interface AppRTCClient {

    void connectToRoom();

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    void disconnectFromRoom();

    /**
     * What the room gives: the role, the offer and candidates held for a late joiner, and the ICE
     * servers for the peer connection.
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * Events from the signalling server. They come on the client's network thread.
     */
    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        /** The other user left the room. */
        void onChannelClose();

        void onChannelError(String description);

        /** The room to join does not exist (any more). */
        void invalideRoom();

        /** A direct room was created for this caller. */
        void onDirectRoomCallback(String roomID, String offerID, String answerID);

        /** Random matching found nobody in time. */
        void onMatchingTimeout();

        /** Random matching found a user; msg is that user's profile as JSON. */
        void onUserFind(boolean isSuccess, String lastUserCallNumber, String msg);

        /** The other user of a matched room passed this one (to search again). */
        void onPassUser();

        void onRecommendVideoList(String extraMsg);
    }
}
