// Plain stand-in of WebRTC's RtpReceiver: no media.
package org.webrtc;

public final class RtpReceiver {
}
