package ru.obbeto.chat;

import android.content.Context;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;


/**
 * RtcConnection establishes the WebRTC {@link PeerConnection} and owns all of its
 * per-call state: the peer connection itself, the local and remote media tracks,
 * the renderer sinks, and the data channel. Signalling messages (offer/answer/candidates)
 * are handed to {@link ChatHelper} for sending.
 */
final class RtcConnection {

    /**
     * Peer connection observer
     */
    private final PeerObserver peerObserver = new PeerObserver();
    /**
     * Session description observer
     */
    final SdpObserverImpl sdpObserver = new SdpObserverImpl();
    /**
     * Data channel
     */
    DataChannel dataChannel;
    /**
     * SDP constraints
     */
    MediaConstraints sdpConstraints;
    /**
     * Peer connection
     */
    PeerConnection peerConnection;
    /**
     * Renderer for local video
     */
    SurfaceViewRenderer localRenderer;
    /**
     * Renderer for remote video
     */
    SurfaceViewRenderer remoteRenderer;
    /**
     * Flag to indicate whether this is a video call
     */
    boolean hasVideo;
    /**
     * Remote video track
     */
    VideoTrack remoteVideoTrack;
    /**
     * Remote video sink proxy
     */
    FrameSinkProxy remoteVideoSink;
    /**
     * Remote media stream
     */
    MediaStream remoteStream;
    /**
     * Flag to indicate whether remote video is shown.
     */
    boolean remoteVideoEnabled;
    /**
     * Flag to indicate whether remote audio is played.
     */
    boolean remoteAudioEnabled;
    /**
     * Video capturer
     */
    private VideoCapturer videoCapturer;
    /**
     * Flag to indicate whether the local camera is captured
     */
    private boolean captureEnabled;
    /**
     * Local video track
     */
    private VideoTrack localVideoTrack;
    /**
     * Local audio track
     */
    private AudioTrack localAudioTrack;
    /**
     * Local video sink proxy
     */
    private FrameSinkProxy localVideoSink;
    /**
     * Video source of the capturer
     */
    private VideoSource videoSource = null;
    /**
     * Audio source
     */
    private AudioSource audioSource = null;
    /**
     * Flag to indicate that the connection has been closed
     */
    boolean closed = false;
    /**
     * Flag to indicate whether this side creates the offer
     */
    boolean initiator = false;
    /**
     * Listener used to notify the session UI about local events.
     */
    SessionListener listener;
    /**
     * Factory object
     */
    private PeerConnectionFactory connectionFactory = null;
    /**
     * List of ICE servers
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    /**
     * List of stored remote ICE candidates
     */
    private LinkedList<IceCandidate> pendingCandidates = new LinkedList<>();
    /**
     * Whether ICE gathering is complete
     */
    boolean iceGathered = false;
    /**
     * Set by {@link #markOwnSdpReady()}
     */
    private boolean ownSdpReady = false;
    /**
     * Set by {@link #markPeerSdpReady()}
     */
    private boolean peerSdpReady = false;
    /**
     * Whether the offer/answer exchange has completed
     */
    boolean negotiationDone = false;

    /**
     * @param listener callback receiver for events that must reach the session UI
     */
    RtcConnection(SessionListener listener) {
        // The listener is kept for the lifetime of the connection and receives call-ready,
        // renderer-swap, camera-switch and data-channel message events.
        this.listener = listener;
    }

    /**
     * Back Camera Getter
     *
     * @param enumerator camera enumerator
     * @return video capturer
     */
    private static VideoCapturer findBackCamera(CameraEnumerator enumerator) {
        // Only back-facing devices are tried, in enumerator order. The first device that yields a
        // capturer wins, and null is returned when none does.
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) continue;
            VideoCapturer capturer = enumerator.createCapturer(name, null);
            if (capturer != null) return capturer;
        }
        return null;
    }

    /**
     * Front Camera Getter
     *
     * @param enumerator camera enumerator
     * @return video capturer
     */
    private static VideoCapturer findFrontCamera(CameraEnumerator enumerator) {
        // Mirror of findBackCamera for front-facing devices. The first device that yields a
        // capturer is returned, or null.
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) {
                VideoCapturer capturer = enumerator.createCapturer(name, null);
                if (capturer != null) return capturer;
            }
        }
        return null;
    }

    /**
     * Adds the queued remote candidates once all readiness flags are set and notifies the listener
     */
    final synchronized void drainIceCandidates() {
        // Queued candidates are applied only after all four flags are set: gathering done, own SDP
        // ready, peer SDP ready and negotiation done. Each setter calls this method, so whichever
        // flag arrives last triggers the drain.
        if (closed) return;
        if (iceGathered && ownSdpReady && peerSdpReady && negotiationDone && pendingCandidates != null) {
            for (IceCandidate candidate : pendingCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            // After the drain the queue is nulled, so addRemoteCandidate drops any candidate that
            // arrives later.
            pendingCandidates = null;
            listener.onCallReady();
        }
    }

    /**
     * Changes the output and capture format of the local video
     *
     * @param width   frame width
     * @param height  frame height
     * @param frameRate frame rate
     */
    final void changeVideoFormat(int width, int height, int frameRate) {
        // This is a no-op for audio-only calls, when capture is off, or when no video source was
        // created (no camera found or video unsupported).
        if (hasVideo && captureEnabled) {
            if (videoSource != null) {
                // The source output and the capturer use the same width, height and rate.
                videoSource.adaptOutputFormat(width, height, frameRate);
                videoCapturer.changeCaptureFormat(width, height, frameRate);
            }
        }
    }

    /**
     * Complete initialisation of connection
     *
     * @param context        Activity context
     * @param initiator      whether this side creates the offer
     * @param frontCamera    true to prefer the front camera
     * @param eglBase        EGL rendering context
     * @param localRenderer  renderer for local display
     * @param remoteRenderer renderer for remote display
     * @param hasVideo       whether this is a video call
     * @param remoteVideo    whether remote video is shown
     * @param captureEnabled capturing camera enabled by user
     * @param videoWidth     capture width
     * @param videoHeight    capture height
     * @param useDataChannel whether the initiator opens a data channel
     * @param localAudio     flag indicating if local audio was enabled in this call
     * @param remoteAudio    flag indicating if remote audio was enabled
     * @param swapRenderers  flag indicating if user wants renderers flipped
     */
    final void initConnection(
            Context context,
            boolean initiator,
            boolean frontCamera,
            EglBase.Context eglBase,
            SurfaceViewRenderer localRenderer,
            SurfaceViewRenderer remoteRenderer,
            boolean hasVideo,
            boolean remoteVideo,
            boolean captureEnabled,
            int videoWidth,
            int videoHeight,
            boolean useDataChannel,
            boolean localAudio,
            boolean remoteAudio,
            boolean swapRenderers
    ) {
        // Every call-wide flag is stored before any WebRTC object is built, because the observers
        // read them (initiator, hasVideo, remoteVideoEnabled, swapRenderers) as soon as callbacks
        // start.
        this.initiator = initiator;
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
        this.hasVideo = hasVideo;
        this.remoteVideoEnabled = remoteVideo;
        this.captureEnabled = captureEnabled;
        this.remoteAudioEnabled = remoteAudio;
        this.swapRenderers = swapRenderers;
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Audio is always requested from the peer; video is requested only for video calls.
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", this.hasVideo ? "true" : "false"));
        connectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        String rtc = String.format(ChatHelper.getValue(4), ChatHelper.getValue(6), "");
        String s = ChatHelper.getToken();
        // The secret is split at index 10: the first 10 chars go after "userName:" in the username
        // and the rest become the password. A 16-char secret gives a 10-char suffix and a 6-char
        // password. The secret must be at least 10 chars or substring throws.
        PeerConnection.IceServer iceServer = PeerConnection.IceServer
                .builder(rtc)
                .setUsername(ChatHelper.getUserId() + ":" + s.substring(0, 10))
                .setPassword(s.substring(10))
                .createIceServer();
        iceServers.add(iceServer);
        if (this.hasVideo) {
            // Hardware acceleration is configured on the factory before the peer connection is
            // created, and only for video calls.
            connectionFactory.setVideoHwAccelerationOptions(eglBase, eglBase);
        }
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        peerConnection = connectionFactory.createPeerConnection(config, this.peerObserver);
        if (useDataChannel) {
            // Only the initiator opens the data channel. The other side adopts the channel the
            // peer announces in onDataChannel.
            if (this.initiator) {
                DataChannel.Init init = new DataChannel.Init();
                if (peerConnection != null) {
                    dataChannel = peerConnection.createDataChannel("acme data", init);
                    dataChannel.registerObserver(new DataChannelObserver());
                }
            }
        }
        MediaStream mediaStream = connectionFactory.createLocalMediaStream("acme");
        if (this.hasVideo && captureEnabled) {
            CameraEnumerator enumerator;
            if (Camera2Enumerator.isSupported(context)) {
                enumerator = new Camera2Enumerator(context);
            } else {
                enumerator = new Camera1Enumerator(true);
            }
            // The preferred facing is tried first, then the other one, so a device with a single
            // camera still captures.
            videoCapturer = frontCamera ? findFrontCamera(enumerator) : findBackCamera(enumerator);
            if (videoCapturer == null) {
                videoCapturer = frontCamera ? findBackCamera(enumerator) : findFrontCamera(enumerator);
            }
            if (videoCapturer != null) {
                if (ChatHelper.isVideoSupported()) {
                    videoSource = connectionFactory.createVideoSource(videoCapturer);
                    // Capture starts at the requested size at 30 fps, before the track is built on
                    // the source.
                    videoCapturer.startCapture(videoWidth, videoHeight, 30);
                    localVideoTrack = connectionFactory.createVideoTrack("acmeV0", videoSource);
                    localVideoTrack.setEnabled(true);
                    // With swapped renderers, local frames go to the remote view. switchRenderers
                    // later retargets this same proxy.
                    localVideoSink = new FrameSinkProxy().setSink(this.swapRenderers ? this.remoteRenderer : this.localRenderer);
                    localVideoTrack.addSink(localVideoSink);
                    mediaStream.addTrack(localVideoTrack);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.notSupport), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // An audio track is always created, even for video calls. Its initial mute state comes
        // from localAudio.
        audioSource = connectionFactory.createAudioSource(new MediaConstraints());
        localAudioTrack = connectionFactory.createAudioTrack("acmeA0", audioSource);
        localAudioTrack.setEnabled(localAudio);
        mediaStream.addTrack(localAudioTrack);
        peerConnection.addStream(mediaStream);
        // true (front preferred) is sent as 1 and false as 2.
        int mode = frontCamera ? 1 : 2;
        ChatHelper.send(
                ChatHelper.buildQuery(
                        new String[]{"l", "s", "x"},
                        new String[]{"1", "4", String.valueOf(mode)}
                )
        );
    }

    /**
     * Sends data over the data channel
     *
     * @param message data to be sent over the data channel
     */
    final void sendData(String message) {
        // The bytes use the platform default charset, matching the decoding in
        // DataChannelObserver.onMessage. false marks the buffer as text, and the receiver ignores
        // binary buffers.
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes());
        dataChannel.send(new DataChannel.Buffer(buffer, false));
    }

    /**
     * Decodes the remote SDP and sets it as the remote description
     *
     * @param sdp  encoded remote SDP
     * @param type type of SDP message
     */
    final void setRemoteSdp(String sdp, String type) {
        if (closed) return;
        // Decoding runs in the reverse order of sendSdpMessage: the keyed layer first, then the
        // plain one. Both sides must stay mirrored.
        String key = ChatHelper.getSessionKey();
        sdp = ChatHelper.decrypt(key, sdp);
        sdp = ChatHelper.decode(sdp);
        SessionDescription sessionDescription = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(type),
                sdp
        );
        peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
    }

    /**
     * Queues a remote ICE candidate
     *
     * @param candidate     encoded candidate data string
     * @param sdpMid        media stream id
     * @param sdpMLineIndex m-line index
     */
    final synchronized void addRemoteCandidate(String candidate, String sdpMid, int sdpMLineIndex) {
        if (closed) return;
        String key = ChatHelper.getSessionKey();
        // Candidates carry only the keyed layer, unlike SDP, matching onIceCandidate.
        candidate = ChatHelper.decrypt(key, candidate);
        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
        // Candidates are queued rather than applied until drainIceCandidates runs. After the drain
        // the queue is null and new ones are ignored.
        if (pendingCandidates != null) pendingCandidates.add(iceCandidate);
    }

    /** Whether the two local/remote renderers are swapped by the user. */
    boolean swapRenderers;

    /**
     * Swaps renderer sinks when the user requests it
     *
     * @param change flag that renderers should be swapped
     */
    final void switchRenderers(boolean change) {
        // Each sink is detached before its target changes and reattached afterwards, so a track
        // never delivers to a proxy while it is being redirected. Null proxies (no local or remote
        // video) are skipped, and so is a removed remote track, whose proxy stays.
        if (!ChatHelper.isVideoSupported()) return;
        if (remoteVideoSink != null && remoteVideoTrack != null) {
            remoteVideoTrack.removeSink(remoteVideoSink);
        }
        if (localVideoSink != null) {
            localVideoTrack.removeSink(localVideoSink);
        }
        // change=true routes remote video to the local renderer and local video to the remote one.
        // false restores the normal mapping.
        if (change) {
            if (remoteVideoSink != null) remoteVideoSink.setSink(localRenderer);
            if (localVideoSink != null) localVideoSink.setSink(remoteRenderer);
        } else {
            if (remoteVideoSink != null) remoteVideoSink.setSink(remoteRenderer);
            if (localVideoSink != null) localVideoSink.setSink(localRenderer);
        }
        if (remoteVideoSink != null && remoteVideoTrack != null) {
            remoteVideoTrack.addSink(remoteVideoSink);
        }
        if (localVideoSink != null) {
            localVideoTrack.addSink(localVideoSink);
        }
        listener.onRenderersSwapped();
    }

    /**
     * Offers a new SDP
     */
    final void createOffer() {
        if (closed) return;
        // Only the initiator starts the offer. The answering side creates its answer from
        // onSetSuccess once the remote offer is set.
        if (initiator) {
            peerConnection.createOffer(sdpObserver, sdpConstraints);
        }
    }

    /**
     * Mutes or unmutes local audio track
     *
     * @param b flag to change audio track state
     */
    final void setAudioEnabled(boolean b) {
        if (closed) return;
        if (localAudioTrack != null) localAudioTrack.setEnabled(b);
    }

    /**
     * Switch camera from front to back and vice versa.
     */
    final void switchCamera() {
        if (closed) return;
        if (!ChatHelper.isVideoSupported()) return;
        // The cast relies on the capturer coming from a camera enumerator in initConnection.
        CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
        CameraVideoCapturer.CameraSwitchHandler handler = new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                // The listener hears only about successful switches; switch errors are dropped.
                listener.onCameraSwitched();
            }

            @Override
            public void onCameraSwitchError(String s) {
            }
        };
        capturer.switchCamera(handler);
    }

    /**
     * Mutes or unmutes the remote audio track
     *
     * @param b flag indicating if audio should be enabled
     */
    final void setRemoteAudioEnabled(boolean b) {
        if (closed) return;
        // Only the first remote audio track is toggled, the same one onAddStream mutes.
        remoteStream.audioTracks.get(0).setEnabled(b);
    }

    /**
     * Sets {@link #ownSdpReady} and applies queued ICE candidates when all flags are set.
     */
    final void markOwnSdpReady() {
        // Part of the four-flag gate in drainIceCandidates; setting it twice is harmless.
        this.ownSdpReady = true;
        drainIceCandidates();
    }

    /**
     * Toggles local video track
     *
     * @param b whether the local video track is enabled
     */
    final void setVideoEnabled(boolean b) {
        if (closed) return;
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(b);
        }
    }

    /**
     * Sets {@link #peerSdpReady} and applies queued ICE candidates when all flags are set.
     */
    final void markPeerSdpReady() {
        // Part of the four-flag gate in drainIceCandidates.
        this.peerSdpReady = true;
        drainIceCandidates();
    }

    /**
     * Callback interface used to deliver call events to the session UI.
     */
    interface SessionListener {
        /** Called once all readiness flags are set and the queued candidates have been added. */
        void onCallReady();

        /** Called once the renderers have been swapped. */
        void onRenderersSwapped();

        /** Called once the camera has been switched. */
        void onCameraSwitched();

        /** Called when a text message arrives over the data channel. */
        void onMessageReceived(String message);
    }

    // ----- WebRTC connection functionality -----

    /**
     * clear all peer conn objects when call ends
     */
    final void close() {
        // Idempotent. closed is set first so observer callbacks that arrive during or after
        // teardown return early.
        if (closed) return;
        closed = true;
        if (dataChannel != null) {
            // The data channel is closed and disposed before the peer connection that owns it.
            dataChannel.close();
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturer != null) {
            try {
                // Capture is stopped before the capturer is disposed. The factory goes last
                // because every source and the connection were created from it.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (connectionFactory != null) {
            connectionFactory.dispose();
            connectionFactory = null;
        }
    }

    /**
     * Observer for creating and setting session descriptions
     */
    private final class SdpObserverImpl implements SdpObserver {
        private SessionDescription localDescription;

        /**
         * Sends the local description with the same encoding order that setRemoteSdp reverses:
         * plain layer first, then the keyed layer.
         */
        private void sendSdpMessage() {
            if (closed) return;
            // An offer is sent as 2 and anything else (an answer) as 1.
            int msg = localDescription.type.canonicalForm().toUpperCase().equals("OFFER") ? 2 : 1;
            String data = localDescription.description;
            data = ChatHelper.encode(data);
            data = ChatHelper.encrypt(ChatHelper.getSessionKey(), data);
            ChatHelper.send(
                    ChatHelper.buildQuery(
                            new String[]{"l", "s", "x"},
                            new String[]{"1", String.valueOf(msg), data}
                    )
            );
        }

        private void sendReadyMessage() {
            if (closed) return;
            // Set before draining so this call can itself satisfy the four-flag gate.
            negotiationDone = true;
            ChatHelper.send(
                    ChatHelper.buildQuery(
                            new String[]{"l", "s"},
                            new String[]{"1", "8"}
                    )
            );
            drainIceCandidates();
        }

        /**
         * SDP Creation Failed
         *
         * @param s message status
         */
        @Override
        public void onCreateFailure(String s) {
        }

        /**
         * SDP Creation Success
         *
         * @param sessionDescription generated description
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            if (closed) return;
            // A copy of the created description is stored so sendSdpMessage can read its type and
            // text after setLocalDescription succeeds.
            localDescription = new SessionDescription(sessionDescription.type, sessionDescription.description);
            // The shared observer is passed, so onSetSuccess drives the next step of the
            // handshake.
            peerConnection.setLocalDescription(sdpObserver, localDescription);
        }

        /**
         * SDP Set Failed
         *
         * @param s message status
         */
        @Override
        public void onSetFailure(String s) {
        }

        /**
         * SDP Set Success
         */
        @Override
        public void onSetSuccess() {
            // One observer handles both set calls, and the branch is chosen by which descriptions
            // already exist. Initiator: local offer set, then send it; remote answer set, then
            // ready. Answerer: remote offer set, then create the answer; local answer set, then
            // send it and signal ready.
            if (closed) return;
            if (initiator) {
                if (peerConnection.getRemoteDescription() != null) {
                    // We've set our local offer and received & set the remote
                    // answer, so drain candidates.
                    sendReadyMessage();
                } else {
                    // We've just set our local offer.
                    sendSdpMessage();
                }
            } else {
                if (peerConnection.getLocalDescription() == null) {
                    // We just set the remote offer, time to create our answer.
                    peerConnection.createAnswer(this, sdpConstraints);
                } else {
                    // Sending our answer back to complete handshake
                    sendSdpMessage();
                    // Drain if we're ready.
                    sendReadyMessage();
                }
            }
        }
    }

    // ----- ICE functionality -----

    /**
     * Peer connection observer implementation
     */
    private final class PeerObserver implements PeerConnection.Observer {
        /**
         * Add a Media Stream that was fetched remotely
         *
         * @param mediaStream stream from peer
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            // Remote audio is muted right away when disabled, using the first audio track.
            if (closed) return;
            remoteStream = mediaStream;
            if (!remoteAudioEnabled) {
                AudioTrack audioTrack = remoteStream.audioTracks.get(0);
                audioTrack.setEnabled(false);
            }
            // Video is attached only for video calls with remote video on, and only for a stream
            // with exactly one video track.
            if (!hasVideo || !remoteVideoEnabled) return;
            if (mediaStream.videoTracks.size() != 1) return;
            // Only a stream with at most one audio track is rendered
            if (mediaStream.audioTracks.size() > 1) return;
            remoteVideoTrack = mediaStream.videoTracks.get(0);
            remoteVideoTrack.setEnabled(true);
            // When swapped, remote frames go to the local renderer. The proxy lets switchRenderers
            // retarget without replacing the sink.
            remoteVideoSink = new FrameSinkProxy().setSink(swapRenderers ? localRenderer : remoteRenderer);
            remoteVideoTrack.addSink(remoteVideoSink);
        }

        /**
         * Callback to call when a new transceiver is created to receive media.
         * Note: This is called only when using Unified-Plan SDP.
         *
         * @param rtpTransceiver received stream params
         */
        @Override
        public void onTrack(RtpTransceiver rtpTransceiver) {
            PeerConnection.Observer.super.onTrack(rtpTransceiver);
        }

        /**
         * Add stream to the audio track
         *
         * @param rtpReceiver  rtpReceiver
         * @param mediaStreams Stream of peer
         */
        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }

        /**
         * Data channel opened
         *
         * @param channel data channel
         */
        @Override
        public void onDataChannel(DataChannel channel) {
            // The initiator keeps the channel it created in initConnection; only the answering
            // side adopts the announced one.
            if (!initiator) {
                dataChannel = channel;
                dataChannel.registerObserver(new DataChannelObserver());
            }
        }

        /**
         * Peer connection interface for monitoring the current status
         *
         * @param signalingState PeerConnection status
         */
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        /**
         * Remote stream removed
         */
        @Override
        public void onRemoveStream(MediaStream stream) {
            // Only the track reference is cleared. The remote sink proxy stays set.
            if (hasVideo && remoteVideoEnabled) {
                remoteVideoTrack = null;
            }
        }

        /**
         * Renegotiation needed
         */
        @Override
        public void onRenegotiationNeeded() {
        }

        /**
         * Connection State Change
         *
         * @param iceConnectionState Connection state
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        }

        /**
         * Ice Connection Receiving Change
         *
         * @param b Whether the connection has been received
         */
        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        /**
         * ICE gathering state changed; reports when gathering is complete
         *
         * @param iceGatheringState Collect status
         */
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            if (closed) return;
            // Only COMPLETE counts. The peer is told, then the gate is rechecked.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                iceGathered = true;
                ChatHelper.send(
                        ChatHelper.buildQuery(
                                new String[]{"l", "s"},
                                new String[]{"1", "7"}
                        )
                );
                drainIceCandidates();
            }
        }

        /**
         * Sends a local ICE candidate to the peer
         *
         * @param iceCandidate candidate
         */
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            if (closed) return;
            // Only the candidate string is keyed; sdpMid and the m-line index travel as they are.
            String candidate = iceCandidate.sdp;
            candidate = ChatHelper.encrypt(ChatHelper.getSessionKey(), candidate);
            ChatHelper.send(
                    ChatHelper.buildQuery(
                            new String[]{"l", "s", "d", "p", "x"},
                            new String[]{
                                    "1",
                                    "3",
                                    candidate,
                                    iceCandidate.sdpMid,
                                    String.valueOf(iceCandidate.sdpMLineIndex)
                            }
                    )
            );
        }

        /**
         * Ice Candidate deleted
         *
         * @param iceCandidates deleted Candidate
         */
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }
    }

    // ----- data channel functionality -----

    /**
     * Data channel observer
     */
    private final class DataChannelObserver implements DataChannel.Observer {

        /**
         * Buffered amount changed
         *
         * @param previousAmount previous buffered amount
         */
        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        /**
         * Channel status change
         */
        @Override
        public void onStateChange() {
        }

        /**
         * Message communication
         *
         * @param buffer string data
         */
        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Binary buffers are ignored. The whole buffer capacity is read and decoded with the
            // default charset, matching sendData.
            if (buffer.binary) return;
            ByteBuffer data = buffer.data;
            final byte[] bytes = new byte[data.capacity()];
            data.get(bytes);
            String result = new String(bytes);
            onDataReceived(result);
        }

        private void onDataReceived(String str) {
            JSONObject obj;
            try {
                obj = new JSONObject(str);
                // "s" holds the message type as a numeric string. Only type 1 (text in "m") is
                // handled, other types are ignored, and malformed JSON is logged and dropped.
                int t = Integer.parseInt(obj.getString("s"));
                switch (t) {
                    case 1: // message
                        String msg = obj.getString("m");
                        listener.onMessageReceived(msg);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
