// Plain stand-in of WebRTC's AudioTrack: no media.
package org.webrtc;

public final class AudioTrack {
    public void setEnabled(boolean enabled) {
    }
}
