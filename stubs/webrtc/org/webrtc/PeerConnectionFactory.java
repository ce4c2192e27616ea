// Plain stand-in of WebRTC's PeerConnectionFactory: no media; it makes stand-in connections, sources and tracks.
package org.webrtc;

public final class PeerConnectionFactory {
    public static final class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localContext, EglBase.Context remoteContext) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void dispose() {
    }
}
