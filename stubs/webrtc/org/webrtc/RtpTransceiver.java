// Plain stand-in of WebRTC's RtpTransceiver: no media.
package org.webrtc;

public final class RtpTransceiver {
}
