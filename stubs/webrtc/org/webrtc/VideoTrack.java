// Plain stand-in of WebRTC's VideoTrack: no media, no frames reach its sinks.
package org.webrtc;

public final class VideoTrack {
    public void setEnabled(boolean enabled) {
    }

    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
