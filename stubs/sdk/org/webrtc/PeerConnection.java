// Stand-in for org.webrtc.PeerConnection: media is plain; its data channel runs over one TCP connection on 127.0.0.1.
//
// Wire format (a test can play either side with a plain socket):
// - createOffer() listens on 127.0.0.1:<port> (a free port) and accepts one connection. The offer SDP is
//     v=0 / o=- 0 2 IN IP4 127.0.0.1 / s=- / t=0 0 / m=application 9 TCP webrtc-datachannel /
//     c=IN IP4 127.0.0.1 / a=mid:data / a=candidate:1 1 tcp 1 127.0.0.1 <port> typ host tcptype passive
//   (lines end with \r\n). createAnswer() gives the same with "127.0.0.1 9 typ host tcptype active"
//   (ICE-TCP: an active side does not listen).
// - setLocalDescription(sdp) reports each a=candidate line, without "a=", as an IceCandidate
//   (sdpMid "data", sdpMLineIndex 0) through Observer.onIceCandidate.
// - The answering side (its remote description is an offer) dials the first passive candidate it gets,
//   from the offer's lines or from addIceCandidate. Candidates before a remote description are refused.
// - On the connection each DataChannel message is one frame, both ways: 1 byte (1 = binary, 0 = text),
//   a 4-byte big-endian length, then the payload bytes. Nothing else is sent.
// - Connection made: the data channel goes OPEN, then Observer.onIceConnectionChange(CONNECTED).
//   Dialing fails: FAILED. The connection ends before close(): the data channel goes CLOSED, then
//   DISCONNECTED. close() ends it without an ICE event.
// - Media: no audio or video is sent. The first remote description gives Observer.onAddStream, a stream with one
//   remote VideoTrack and one remote AudioTrack (it plays nothing); once the connection is made the video track
//   delivers one plain (blank) VideoFrame to its sinks, so a SurfaceViewRenderer among them reports its first frame
//   rendered. Local capturers give no frames.
package org.webrtc;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState { CONNECTED, FAILED, DISCONNECTED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private volatile DataChannel dataChannel;
    private final VideoTrack remoteVideoTrack = new VideoTrack();
    private SessionDescription remoteDescription;
    private boolean dialing;
    private ServerSocket listener;
    private Socket socket;
    private DataOutputStream out;
    private volatile boolean closed;
    private volatile long bytesSent;
    private volatile long bytesReceived;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label) {
        dataChannel = new DataChannel(this);
        return dataChannel;
    }

    public synchronized SessionDescription createOffer() throws IOException {
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "PeerConnection-accept").start();
        return new SessionDescription(SessionDescription.Type.OFFER, sdp(listener.getLocalPort() + " typ host tcptype passive"));
    }

    public SessionDescription createAnswer() {
        return new SessionDescription(SessionDescription.Type.ANSWER, sdp("9 typ host tcptype active"));
    }

    public void setLocalDescription(SessionDescription sdp) {
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("a=candidate:")) {
                observer.onIceCandidate(new IceCandidate("data", 0, line.substring(2)));
            }
        }
    }

    public synchronized void setRemoteDescription(SessionDescription sdp) {
        if (remoteDescription == null) {
            observer.onAddStream(new MediaStream(remoteVideoTrack, new AudioTrack()));
        }
        remoteDescription = sdp;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("a=candidate:")) {
                addIceCandidate(new IceCandidate("data", 0, line.substring(2)));
            }
        }
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        String[] fields = candidate.sdp.split(" ");
        if (remoteDescription.type == SessionDescription.Type.OFFER && !dialing && candidate.sdp.endsWith("tcptype passive")) {
            dialing = true;
            new Thread(() -> dial(fields[4], Integer.parseInt(fields[5])), "PeerConnection-dial").start();
        }
        return true;
    }

    // A passive candidate is dialed as soon as it comes and no other is kept, so there is nothing to remove.
    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return true;
    }

    public StatsReport[] getStats() {
        return new StatsReport[] {new StatsReport("transport", "transport", System.currentTimeMillis(), new StatsReport.Value[] {
                new StatsReport.Value("bytesSent", Long.toString(bytesSent)),
                new StatsReport.Value("bytesReceived", Long.toString(bytesReceived))})};
    }

    public synchronized void close() {
        closed = true;
        closeQuietly(listener);
        closeQuietly(socket);
        if (dataChannel != null) {
            dataChannel.setState(DataChannel.State.CLOSED);
        }
    }

    synchronized boolean send(DataChannel.Buffer buffer) {
        try {
            byte[] data = new byte[buffer.data.remaining()];
            buffer.data.get(data);
            out.writeBoolean(buffer.binary);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            bytesSent += data.length;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String sdp(String candidateEnd) {
        return "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application 9 TCP webrtc-datachannel\r\n"
                + "c=IN IP4 127.0.0.1\r\na=mid:data\r\na=candidate:1 1 tcp 1 127.0.0.1 " + candidateEnd + "\r\n";
    }

    private void accept() {
        try (ServerSocket server = listener) {
            serve(server.accept());
        } catch (IOException e) {
            // closed before a peer came
        }
    }

    private void dial(String host, int port) {
        try {
            serve(new Socket(host, port));
        } catch (IOException e) {
            if (!closed) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
            }
        }
    }

    // Serves one connection until it ends.
    private void serve(Socket connection) throws IOException {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        synchronized (this) {
            if (closed) {
                connection.close();
                return;
            }
            socket = connection;
            out = new DataOutputStream(connection.getOutputStream());
        }
        if (dataChannel != null) {
            dataChannel.setState(DataChannel.State.OPEN);
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        remoteVideoTrack.start();
        try {
            while (true) {
                boolean binary = in.readBoolean();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                bytesReceived += data.length;
                if (dataChannel != null) {
                    dataChannel.receive(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
                }
            }
        } catch (IOException e) {
            if (!closed) {
                if (dataChannel != null) {
                    dataChannel.setState(DataChannel.State.CLOSED);
                }
                observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            }
        } finally {
            closeQuietly(connection);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
