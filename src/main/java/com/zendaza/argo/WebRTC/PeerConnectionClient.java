/*
 * Holds the single call's peer connection and feeds its events to one PeerConnectionEvents
 * listener. createPeerConnectionFactory stores the parameters and the listener, and it must run
 * before createPeerConnection, which uses the factory, the data channel setting and the video
 * size. Signalling then drives createOffer or createAnswer, setRemoteDescription and the candidate
 * methods; each of these does nothing while no connection exists. The send methods turn in-call
 * messages into JSON over the data channel, and onDataChannelMessage parses them back. close drops
 * the stats timer, the connection, the channel, the remote track and the capturer, so the shared
 * instance can serve the next call.
 */
package com.zendaza.argo.WebRTC;

import android.content.Context;
import android.graphics.Bitmap;

import com.zendaza.argo.GpuImage.GPUImageFilterTools;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * The peer connection of a call (after the AppRTC demo's class of the same name): one at a time, the
 * same instance call after call. Events may come on any thread.
 *
 * The data channel carries the in-call messages as JSON text, one per message:
 * <pre>
 * {"type":"chat","message":text,"translated":text}        → onShowChat(message, translated)
 * {"type":"icon","itemId":n,"file":name}                  → onShowIcon(itemId, file or null, null); sendLike sends 0, "like"
 * {"type":"gift","name":whereUseCode,"amount":"-N"}       → onReceiveGift(name, N): the sender's token change, negated
 * {"type":"privateChat","msgType":0|1|2,"extra":text}     → onPrivateChat(msgType, extra)
 * </pre>
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    /**
     * Built once when the class loads, and getInstance always returns it. Every field below
     * therefore carries over from one call to the next unless close or the create methods reset
     * it.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    public static class DataChannelParameters {
        /**
         * isAvailableLevel takes a level but gives the same answer for each one.
         */
        public enum ChannelLevel { CHAT, ICON, GIFT, PRIVATE_CHAT }

        // The channel is always reliable and ordered, so the settings are not kept; an instance
        // turns the channel on.
        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
        }
    }

    public static class PeerConnectionParameters {
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        /**
         * Null means createPeerConnection opens no data channel. Every send then returns early and
         * isAvailableLevel returns false.
         */
        public final DataChannelParameters dataChannelParameters;

        /**
         * Only the video size, frame rate, bitrate and data channel settings are kept. The other
         * arguments are accepted and dropped, so changing them has no effect here.
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean captureToTexture, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                                        DataChannelParameters dataChannelParameters) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionCreated();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description, boolean isRestart);

        void onShowChat(String message, String translatedMsg);

        /**
         * index is always null from this class. customFile is null when the message had no "file"
         * key.
         */
        void onShowIcon(int itemId, String customFile, String index);

        /**
         * heartNum is the negated "amount" string: "-30" arrives as 30.
         */
        void onReceiveGift(String giftName, int heartNum);

        void onPrivateChat(int type, String extraMsg);
    }

    private PeerConnectionFactory.Options factoryOptions;
    private PeerConnectionFactory factory;
    private PeerConnectionParameters parameters;
    private PeerConnectionEvents events;
    /**
     * volatile because close may clear it on one thread while the stats timer reads it on another.
     */
    private volatile PeerConnection peerConnection;
    private volatile DataChannel dataChannel;
    private VideoCapturer videoCapturer;
    /**
     * True only after stopVideoSource has stopped a capturer. It keeps the start and stop methods
     * from acting twice in a row.
     */
    private boolean videoCapturerStopped;
    private Timer statsTimer;
    /**
     * Set from the first audio track of the remote stream and cleared by close.
     * setRemoteAudioEnabled does nothing while it is null.
     */
    private volatile AudioTrack remoteAudioTrack;
    // The camera's frames pass through the GPUImage fork's filter on their way to the peer.
    private GPUImage localVideoSource;

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
        factoryOptions = options;
    }

    public void createPeerConnectionFactory(Context context, EglBase eglBase, PeerConnectionParameters parameters,
                                            PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
        // A new factory is built on each call from whatever options were set earlier, so
        // setPeerConnectionFactoryOptions must come first to take effect.
        factory = new PeerConnectionFactory(factoryOptions);
    }

    /**
     * Media is plain in this build: the capturer gives no frames (it is started and stopped all the
     * same), and the remote video track gives the remote sinks one plain frame once connected.
     */
    public void createPeerConnection(EglBase eglBase, VideoSink localRender, List<VideoSink> remoteRenderers,
                                     VideoCapturer videoCapturer, AppRTCClient.SignalingParameters signalingParameters) {
        // The observer calls the events field as it stands when each callback fires, so the
        // listener from createPeerConnectionFactory must already be set.
        peerConnection = factory.createPeerConnection(signalingParameters.iceServers, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                events.onIceCandidate(candidate);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                CustomLog.d(TAG, "IceConnectionState: " + newState);
                // Any other state is only logged.
                switch (newState) {
                    case CONNECTED:
                        events.onIceConnected();
                        break;
                    case DISCONNECTED:
                        events.onIceDisconnected();
                        break;
                    case FAILED:
                        events.onPeerConnectionError("ICE connection failed.", false);
                        break;
                }
            }

            @Override
            public void onAddStream(MediaStream stream) {
                // Only the first audio track and the first video track of the stream are used.
                // Every remote sink is attached to that same video track.
                remoteAudioTrack = stream.audioTracks.get(0);
                for (VideoSink remoteRender : remoteRenderers) {
                    stream.videoTracks.get(0).addSink(remoteRender);
                }
            }
        });
        if (parameters.dataChannelParameters != null) {
            DataChannel channel = peerConnection.createDataChannel("data");
            channel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onStateChange() {
                    CustomLog.d(TAG, "Data channel state: " + channel.state());
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    onDataChannelMessage(buffer);
                }
            });
            // dataChannel is published only after the observer is registered, so no message sent
            // on it can arrive before incoming messages are handled.
            dataChannel = channel;
        }
        this.videoCapturer = videoCapturer;
        if (videoCapturer != null) {
            // Capture uses the size and frame rate from the parameters given to
            // createPeerConnectionFactory. A null capturer leaves video off, and the start and
            // stop methods then do nothing.
            videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
            videoCapturerStopped = false;
        }
        // Reported last, after the channel and the capturer are set up, so the listener can call
        // the other methods straight away.
        events.onPeerConnectionCreated();
    }

    // A local description is reported before setLocalDescription reports its candidates, so the
    // peer gets the description first.
    public void createOffer() {
        if (peerConnection == null) return;
        try {
            SessionDescription sdp = peerConnection.createOffer();
            events.onLocalDescription(sdp);
            peerConnection.setLocalDescription(sdp);
        } catch (IOException e) {
            events.onPeerConnectionError("createOffer failed: " + e.getMessage(), false);
        }
    }

    /**
     * Same order as createOffer: the description is reported first and set locally afterwards.
     */
    public void createAnswer() {
        if (peerConnection == null) return;
        SessionDescription sdp = peerConnection.createAnswer();
        events.onLocalDescription(sdp);
        peerConnection.setLocalDescription(sdp);
    }

    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection == null) return;
        peerConnection.setRemoteDescription(sdp);
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        if (peerConnection == null) return;
        peerConnection.addIceCandidate(candidate);
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        if (peerConnection == null) return;
        peerConnection.removeIceCandidates(candidates);
    }

    // No video is sent in this build, so there is no bitrate to cap.
    public void setVideoMaxBitrate(Integer maxBitrateKbps) {
    }

    public void setRemoteAudioEnabled(boolean enable) {
        // Copied once, so a close on another thread between the check and the call cannot make it
        // null.
        AudioTrack track = remoteAudioTrack;
        if (track != null) track.setEnabled(enable);
    }

    // The filter is built as the preview builds it (GPUImageFilterTools, from the same drawables as
    // lookupBitmaps), so the peer sees what the preview shows.
    public void switchFilter(ItemContentManager.FilterType type, ArrayList<Bitmap> lookupBitmaps) {
        // The GPUImage is made on first use and then reused. lookupBitmaps is not read; the filter
        // comes from the type alone.
        if (localVideoSource == null) localVideoSource = new GPUImage(GlobalApplication.getAppContext(), null);
        localVideoSource.setFilter(GPUImageFilterTools.createFilterForType(GlobalApplication.getAppContext(), type));
    }

    public void startVideoSource() {
        // Restarts only a capturer that stopVideoSource stopped. A running or absent capturer is
        // left alone.
        if (videoCapturer != null && videoCapturerStopped) {
            videoCapturer.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps);
            videoCapturerStopped = false;
        }
    }

    public void stopVideoSource() {
        if (videoCapturer != null && !videoCapturerStopped) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                CustomLog.e(TAG, "stopCapture: " + e);
            }
            // Marked stopped even when stopCapture was interrupted, so a later startVideoSource
            // will start it again.
            videoCapturerStopped = true;
        }
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        // A running timer is cancelled first, so calling this twice never leaves two timers. With
        // enable false, this is all the method does.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            // A daemon timer, so it does not keep the process alive. The first report comes at
            // once (delay 0), then one every periodMs. periodMs must be above zero, since
            // Timer.schedule rejects a period of zero or less.
            statsTimer = new Timer("PeerConnectionStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Copied to a local before the null check, so a concurrent close cannot clear
                    // it between the check and getStats.
                    PeerConnection pc = peerConnection;
                    if (pc != null) {
                        events.onPeerConnectionStatsReady(pc.getStats());
                    }
                }
            }, 0, periodMs);
        }
    }

    public void close() {
        // Stats stop first, so no new stats request starts while the connection is being closed.
        enableStatsEvents(false, 0);
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        // Cleared so that sends after this return early and isAvailableLevel reports false.
        dataChannel = null;
        remoteAudioTrack = null;
        if (videoCapturer != null) {
            // Stopped before dispose. stopVideoSource skips the stop if the capturer was already
            // stopped.
            stopVideoSource();
            videoCapturer.dispose();
            videoCapturer = null;
        }
        // Reported even when no connection existed, so the listener hears of every close.
        events.onPeerConnectionClosed();
    }

    // Both ends are this app, so every level is there while the channel is open.
    public boolean isAvailableLevel(DataChannelParameters.ChannelLevel level) {
        // True only while a channel exists and its state is OPEN, whatever level is asked for.
        DataChannel channel = dataChannel;
        return channel != null && channel.state() == DataChannel.State.OPEN;
    }

    public void sendChat(String text, String translatedText) {
        send("type", "chat", "message", text, "translated", translatedText);
    }

    public void sendIcon(int itemNumber, String fileName) {
        // A null fileName leaves the "file" key out, since JSONObject.put drops null values, and
        // the receiver then passes null as customFile.
        send("type", "icon", "itemId", itemNumber, "file", fileName);
    }

    public void sendLike() {
        // A like is an icon with item 0 and file "like", so the receiver shows it through
        // onShowIcon like any other icon.
        sendIcon(0, "like");
    }

    /**
     * amount is sent as given, as a string. The receiver parses and negates it, so "-50" shows
     * there as 50, and a value that is not an integer is dropped there as a bad message.
     */
    public void sendGift(String whereUseCode, String amount) {
        send("type", "gift", "name", whereUseCode, "amount", amount);
    }

    public void sendPrivateChat(int type, String extra) {
        send("type", "privateChat", "msgType", type, "extra", extra);
    }

    /**
     * Arguments come in key, value, key, value order. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. While no
     * channel exists, the message is silently lost.
     */
    private void send(Object... keysAndValues) {
        DataChannel channel = dataChannel;
        if (channel == null) return;
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            // Sent as text (binary false) in UTF-8, which matches the decoding in
            // onDataChannelMessage.
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8)), false));
        } catch (JSONException e) {
            CustomLog.e(TAG, "send: " + e);
        }
    }

    private void onDataChannelMessage(DataChannel.Buffer buffer) {
        // Copies the bytes between the buffer's position and its limit; the read moves the
        // position up to the limit.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(text);
            switch (json.getString("type")) {
                case "chat":
                    // A missing "translated" key gives an empty string, not null; the same holds
                    // for "extra" below.
                    events.onShowChat(json.getString("message"), json.optString("translated"));
                    break;
                case "icon":
                    events.onShowIcon(json.getInt("itemId"), json.optString("file", null), null);
                    break;
                case "gift":
                    // Example: an amount of "-20" gives heartNum 20, "20" gives -20, and "abc"
                    // fails parseInt and is logged below.
                    events.onReceiveGift(json.getString("name"), -Integer.parseInt(json.getString("amount")));
                    break;
                case "privateChat":
                    events.onPrivateChat(json.getInt("msgType"), json.optString("extra"));
                    break;
                default:
                    CustomLog.e(TAG, "Unknown data channel message: " + text);
            }
        } catch (JSONException | NumberFormatException e) {
            CustomLog.e(TAG, "Bad data channel message: " + text);
        }
    }
}
