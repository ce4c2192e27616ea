// Plain stand-in of WebRTC's PeerConnection: no media and no network. It calls back as an engine does,
// in order on its own signalling thread, so the app's offer/answer and candidate exchange runs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PeerConnection {
    public enum SignalingState {}

    public enum IceConnectionState { CONNECTED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static final class IceServer {
        public static final class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }

        public static Builder builder(String uri) {
            return new Builder();
        }
    }

    public static final class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling");
        thread.setDaemon(true);
        return thread;
    });
    private boolean video;
    private boolean data;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        data = true;
        return new DataChannel();
    }

    public void addStream(MediaStream stream) {
        if (!stream.videoTracks.isEmpty()) video = true;
    }

    public void addIceCandidate(IceCandidate candidate) {
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER, constraints);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER, constraints);
    }

    /**
     * Builds a fixed minimal SDP. Audio is always included. Video is added if a video track was
     * added or OfferToReceiveVideo is "true". Application is added once a data channel exists.
     * Other constraints are ignored.
     */
    private void create(SdpObserver sdpObserver, SessionDescription.Type type, MediaConstraints constraints) {
        signaling.execute(() -> {
            boolean withVideo = video;
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.key.equals("OfferToReceiveVideo") && pair.value.equals("true")) withVideo = true;
            }
            String sdp = "v=0\r\no=- 0 0 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n";
            if (withVideo) sdp += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n";
            if (data) sdp += "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:application\r\n";
            sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
        });
    }

    /**
     * Always succeeds. It then emits one host candidate per m= line, indexed by order (audio 0,
     * video 1), between GATHERING and COMPLETE.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            List<String> kinds = mediaKinds(sdp.description);
            for (int i = 0; i < kinds.size(); i++) {
                observer.onIceCandidate(new IceCandidate(kinds.get(i), i, "candidate:" + i + " 1 udp 2122260223 localhost 9 typ host"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectWhenBothSet();
        });
    }

    /**
     * Invents a stream with new tracks for the remote audio/video lines. For an offer with
     * application, it also makes a new data channel.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            remoteDescription = sdp;
            List<String> kinds = mediaKinds(sdp.description);
            if (kinds.contains("audio") || kinds.contains("video")) {
                MediaStream stream = new MediaStream();
                stream.addTrack(new AudioTrack());
                if (kinds.contains("video")) stream.addTrack(new VideoTrack());
                observer.onAddStream(stream);
            }
            if (sdp.type == SessionDescription.Type.OFFER && kinds.contains("application")) {
                data = true;
                observer.onDataChannel(new DataChannel());
            }
            sdpObserver.onSetSuccess();
            connectWhenBothSet();
        });
    }

    /**
     * Reports CONNECTED once both descriptions are set, and no ICE checks run.
     */
    private void connectWhenBothSet() {
        if (localDescription != null && remoteDescription != null) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) kinds.add(line.substring(2, line.indexOf(' ')));
        }
        return kinds;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void dispose() {
        signaling.shutdownNow();
    }
}
