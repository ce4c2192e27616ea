// Plain stand-in of WebRTC's VideoSource: no media.
package org.webrtc;

public final class VideoSource {
    public void adaptOutputFormat(int width, int height, int fps) {
    }

    public void dispose() {
    }
}
