// Stand-in for org.webrtc.DataChannel: the one channel of a PeerConnection, carried by its TCP connection
// (each message is one frame, see PeerConnection). It opens when the connection is made.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final PeerConnection transport;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection transport) {
        this.transport = transport;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN && transport.send(buffer);
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        if (observer != null) {
            observer.onStateChange();
        }
    }

    void receive(Buffer buffer) {
        if (observer != null) {
            observer.onMessage(buffer);
        }
    }
}
