// Plain stand-in of WebRTC's VideoSink: no media.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
