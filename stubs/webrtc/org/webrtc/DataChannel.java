// Plain stand-in of WebRTC's DataChannel: there is no peer, so nothing sent is delivered.
package org.webrtc;

import java.nio.ByteBuffer;

public final class DataChannel {
    public static final class Init {
    }

    public static final class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    /**
     * Stored but never called, so no state or message callbacks arrive.
     */
    private Observer observer;

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Reports success although nothing is sent or delivered.
     */
    public boolean send(Buffer buffer) {
        return true;
    }

    public void close() {
    }

    public void dispose() {
    }
}
