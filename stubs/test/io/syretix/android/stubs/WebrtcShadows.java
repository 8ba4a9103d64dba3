// Stand-in for WebRTC's native library, which is built for Android devices only: Robolectric shadows of
// the native methods that LiveKit reaches, keeping per handle what libwebrtc would keep. A peer connection
// connects once both its descriptions are set, data channels open, and no media flows. Prewarming the
// microphone does nothing; the camera capturer reports start, stop and switch. robolectric.properties
// switches them on for every Robolectric run.
package io.syretix.android.stubs;

import android.content.Context;
import android.media.AudioManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import livekit.org.webrtc.*;
import livekit.org.webrtc.PeerConnection.PeerConnectionState;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public final class WebrtcShadows {
    static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicLong NEXT = new AtomicLong(0x1000);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();

    /** A new native handle, standing for the given state. */
    static long handle(Object state) {
        long h = NEXT.incrementAndGet();
        HANDLES.put(h, state == null ? h : state);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T state(long handle) { return (T) HANDLES.get(handle); }

    static final class Pc {
        final PeerConnection.Observer observer;
        SessionDescription local, remote;
        PeerConnectionState state = PeerConnectionState.NEW;
        final List<Long> transceivers = new ArrayList<>();
        Pc(PeerConnection.Observer observer) { this.observer = observer; }

        PeerConnection.SignalingState signaling() {
            if (state == PeerConnectionState.CLOSED) return PeerConnection.SignalingState.CLOSED;
            // Only whether each description is set counts, not its type. Once both are set the
            // state stays STABLE, so a new local offer during renegotiation never shows
            // HAVE_LOCAL_OFFER as libwebrtc would.
            if ((local == null) == (remote == null)) return PeerConnection.SignalingState.STABLE;
            return local != null ? PeerConnection.SignalingState.HAVE_LOCAL_OFFER : PeerConnection.SignalingState.HAVE_REMOTE_OFFER;
        }

        void describe(SdpObserver o, boolean isLocal, SessionDescription d) {
            SIGNALING.execute(() -> {
                if (isLocal) local = d; else remote = d;
                o.onSetSuccess();
                observer.onSignalingChange(signaling());
                // Setting a description always succeeds, with no SDP check. The connection turns
                // CONNECTED once, the first time both are set, with no ICE or DTLS steps in
                // between and no later change. libwebrtc can fail the call or lose the connection.
                if (local == null || remote == null || state == PeerConnectionState.CONNECTED) return;
                state = PeerConnectionState.CONNECTED;
                observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
                observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
                observer.onStandardizedIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
                observer.onConnectionChange(state);
            });
        }
    }

    static final class Track {
        final String id, kind;
        boolean enabled = true;
        Track(String id, String kind) { this.id = id; this.kind = kind; }
    }

    static final class Channel {
        final String label;
        final int id;
        DataChannel.State state = DataChannel.State.CONNECTING;
        Channel(String label, int id) { this.label = label; this.id = id; }
    }

    static final class Transceiver {
        final MediaStreamTrack.MediaType type;
        final long sender;
        final String mid;
        RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
        Transceiver(MediaStreamTrack.MediaType type, long sender, String mid) { this.type = type; this.sender = sender; this.mid = mid; }
    }

    static String kind(MediaStreamTrack.MediaType type) { return type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video"; }

    static final class Sender {
        final String id, kind;
        long track;
        List<String> streams;
        RtpParameters parameters;
        Sender(String id, String kind, long track) { this.id = id; this.kind = kind; this.track = track; }
    }

    /** A valid SDP with one data m-line, enough for LiveKit's SDP munging. */
    static String sdp(String setup) {
        return "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\na=msid-semantic: WMS\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:standin\r\na=ice-pwd:standinstandinstandinstandin\r\n"
            + "a=fingerprint:sha-256 " + "00:".repeat(31) + "00\r\na=setup:" + setup + "\r\na=mid:0\r\na=sctp-port:5000\r\na=max-message-size:262144\r\n";
    }

    /** The .so files are Android-only: loading them succeeds without doing anything. */
    @Implements(className = "livekit.org.webrtc.NativeLibrary$DefaultLoader", isInAndroidSdk = false)
    public static class ShadowNativeLoader {
        @Implementation protected boolean load(String name) { return true; }
    }

    @Implements(className = "livekit.org.webrtc.ExternalAudioProcessingFactory", isInAndroidSdk = false)
    public static class ShadowExternalAudioProcessingFactory {
        @Implementation protected static long nativeGetDefaultApm() { return handle(null); }
        @Implementation protected static long nativeSetCapturePostProcessing(ExternalAudioProcessingFactory.AudioProcessing p) { return handle(null); }
        @Implementation protected static long nativeSetRenderPreProcessing(ExternalAudioProcessingFactory.AudioProcessing p) { return handle(null); }
    }

    @Implements(className = "livekit.org.webrtc.audio.JavaAudioDeviceModule", isInAndroidSdk = false)
    public static class ShadowJavaAudioDeviceModule {
        @Implementation protected static long nativeCreateAudioDeviceModule(Context c, AudioManager am,
                @ClassName("livekit.org.webrtc.audio.WebRtcAudioRecord") Object record,
                @ClassName("livekit.org.webrtc.audio.WebRtcAudioTrack") Object track,
                long sampleRate, int inChannels, int outChannels, boolean aec, boolean ns, boolean stereo) {
            return handle(null);
        }
        /** The real one starts an AudioRecord, which has no microphone here. */
        @Implementation protected void prewarmRecording(@ClassName("livekit.org.webrtc.audio.AudioProcessingOptions") Object o) {}
        @Implementation protected void requestStopRecording() {}
    }

    @Implements(className = "livekit.org.webrtc.PeerConnectionFactory", isInAndroidSdk = false)
    public static class ShadowPeerConnectionFactory {
        @Implementation protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context ctx, PeerConnectionFactory.Options o,
                long a, long b, long c, long d, VideoEncoderFactory enc, VideoDecoderFactory dec, long e, long f, long g, long h, long i, long j) {
            return WebrtcAccess.factory(handle(null));
        }
        @Implementation protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration config,
                MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
            return handle(new Pc(state(observer)));
        }
        @Implementation protected static long nativeCreateLocalMediaStream(long factory, String label) { return handle(null); }
        @Implementation protected static long nativeCreateVideoSource(long factory, boolean screencast, boolean align) { return handle(null); }
        @Implementation protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) { return handle(null); }
        @Implementation protected static long nativeCreateVideoTrack(long factory, String id, long source) { return handle(new Track(id, "video")); }
        @Implementation protected static long nativeCreateAudioTrack(long factory, String id, long source) { return handle(new Track(id, "audio")); }
        @Implementation protected static long nativeGetNativePeerConnectionFactory(long factory) { return factory; }
        @Implementation protected static RtpCapabilities nativeGetRtpSenderCapabilities(long f, MediaStreamTrack.MediaType t) { return WebrtcAccess.noCapabilities(); }
        @Implementation protected static RtpCapabilities nativeGetRtpReceiverCapabilities(long f, MediaStreamTrack.MediaType t) { return WebrtcAccess.noCapabilities(); }
    }

    @Implements(className = "livekit.org.webrtc.PeerConnection", isInAndroidSdk = false)
    public static class ShadowPeerConnection {
        @RealObject PeerConnection real;
        private Pc pc() { return state(WebrtcAccess.handle(real)); }

        @Implementation protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer o) { return handle(o); }
        @Implementation protected long nativeGetNativePeerConnection() { return WebrtcAccess.handle(real); }
        @Implementation protected SessionDescription nativeGetLocalDescription() { return pc().local; }
        @Implementation protected SessionDescription nativeGetRemoteDescription() { return pc().remote; }
        @Implementation protected void nativeCreateOffer(SdpObserver o, MediaConstraints c) {
            // Every offer and answer is the same SDP with one data m-line, whatever the
            // transceivers or the remote offer hold, where libwebrtc writes an m-line for each of
            // them.
            SIGNALING.execute(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass"))));
        }
        @Implementation protected void nativeCreateAnswer(SdpObserver o, MediaConstraints c) {
            SIGNALING.execute(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active"))));
        }
        @Implementation protected void nativeSetLocalDescription(SdpObserver o, SessionDescription d) { pc().describe(o, true, d); }
        @Implementation protected void nativeSetRemoteDescription(SdpObserver o, SessionDescription d) { pc().describe(o, false, d); }
        @Implementation protected PeerConnection.SignalingState nativeSignalingState() { return pc().signaling(); }
        @Implementation protected PeerConnection.IceConnectionState nativeIceConnectionState() {
            return pc().state == PeerConnectionState.CONNECTED ? PeerConnection.IceConnectionState.CONNECTED : PeerConnection.IceConnectionState.NEW;
        }
        @Implementation protected PeerConnectionState nativeConnectionState() { return pc().state; }
        /**
         * Gathering reads COMPLETE even before any description is set, where libwebrtc starts at
         * NEW.
         */
        @Implementation protected PeerConnection.IceGatheringState nativeIceGatheringState() { return PeerConnection.IceGatheringState.COMPLETE; }
        @Implementation protected void nativeClose() { pc().state = PeerConnectionState.CLOSED; }
        @Implementation protected boolean nativeSetConfiguration(PeerConnection.RTCConfiguration c) { return true; }
        @Implementation protected boolean nativeAddIceCandidate(String mid, int index, String sdp) { return true; }
        @Implementation protected void nativeAddIceCandidateWithObserver(String mid, int index, String sdp, AddIceObserver o) { SIGNALING.execute(o::onAddSuccess); }
        @Implementation protected boolean nativeRemoveIceCandidates(IceCandidate[] candidates) { return true; }
        @Implementation protected void nativeNewGetStats(RTCStatsCollectorCallback cb) {
            SIGNALING.execute(() -> cb.onStatsDelivered(new RTCStatsReport(System.nanoTime() / 1000, new HashMap<>())));
        }
        @Implementation protected void nativeNewGetStatsSender(long sender, RTCStatsCollectorCallback cb) { nativeNewGetStats(cb); }
        @Implementation protected void nativeNewGetStatsReceiver(long receiver, RTCStatsCollectorCallback cb) { nativeNewGetStats(cb); }
        @Implementation protected DataChannel nativeCreateDataChannel(String label, DataChannel.Init init) {
            // The init is ignored, and the id is the handle counter's current value, not the id
            // given in the init or one assigned over SCTP as in libwebrtc.
            return new DataChannel(handle(new Channel(label, (int) NEXT.get())));
        }
        @Implementation protected RtpTransceiver nativeAddTransceiverWithTrack(long track, RtpTransceiver.RtpTransceiverInit init) {
            Track t = state(track);
            return addTransceiver("audio".equals(t.kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, track, init);
        }
        @Implementation protected RtpTransceiver nativeAddTransceiverOfType(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
            return addTransceiver(type, 0, init);
        }
        private RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, long track, RtpTransceiver.RtpTransceiverInit init) {
            Sender s = new Sender("sender-" + NEXT.get(), kind(type), track);
            List<RtpParameters.Encoding> encodings = WebrtcAccess.encodings(init);
            s.parameters = WebrtcAccess.parameters("tx", encodings == null || encodings.isEmpty()
                ? new ArrayList<>(List.of(new RtpParameters.Encoding(null, true, 1.0))) : new ArrayList<>(encodings));
            s.streams = WebrtcAccess.streamIds(init);
            // The mid is numbered on creation and the direction starts SEND_ONLY whatever the init
            // says, where libwebrtc takes the init's direction and leaves the mid null until
            // negotiation.
            long h = handle(new Transceiver(type, handle(s), String.valueOf(pc().transceivers.size() + 1)));
            pc().transceivers.add(h);
            return WebrtcAccess.transceiver(h);
        }
        @Implementation protected List<RtpTransceiver> nativeGetTransceivers() {
            List<RtpTransceiver> l = new ArrayList<>();
            for (long h : pc().transceivers) l.add(WebrtcAccess.transceiver(h));
            return l;
        }
        @Implementation protected List<RtpSender> nativeGetSenders() {
            List<RtpSender> l = new ArrayList<>();
            for (long h : pc().transceivers) l.add(new RtpSender(WebrtcShadows.<Transceiver>state(h).sender));
            return l;
        }
        /**
         * No receivers are listed, where libwebrtc lists one for each transceiver.
         */
        @Implementation protected List<RtpReceiver> nativeGetReceivers() { return new ArrayList<>(); }
    }

    @Implements(className = "livekit.org.webrtc.MediaStreamTrack", isInAndroidSdk = false)
    public static class ShadowMediaStreamTrack {
        @Implementation protected static String nativeGetId(long h) { return WebrtcShadows.<Track>state(h).id; }
        @Implementation protected static String nativeGetKind(long h) { return WebrtcShadows.<Track>state(h).kind; }
        @Implementation protected static boolean nativeGetEnabled(long h) { return WebrtcShadows.<Track>state(h).enabled; }
        @Implementation protected static boolean nativeSetEnabled(long h, boolean enabled) { WebrtcShadows.<Track>state(h).enabled = enabled; return true; }
        @Implementation protected static MediaStreamTrack.State nativeGetState(long h) { return MediaStreamTrack.State.LIVE; }
    }

    @Implements(className = "livekit.org.webrtc.MediaSource", isInAndroidSdk = false)
    public static class ShadowMediaSource {
        @Implementation protected static MediaSource.State nativeGetState(long h) { return MediaSource.State.LIVE; }
    }

    @Implements(className = "livekit.org.webrtc.AudioTrack", isInAndroidSdk = false)
    public static class ShadowAudioTrack {
        @Implementation protected static long nativeWrapSink(AudioTrackSink sink) { return handle(sink); }
    }

    @Implements(className = "livekit.org.webrtc.VideoTrack", isInAndroidSdk = false)
    public static class ShadowVideoTrack {
        @Implementation protected static long nativeWrapSink(VideoSink sink) { return handle(sink); }
        @Implementation protected static boolean nativeGetShouldReceive(long h) { return true; }
    }

    @Implements(className = "livekit.org.webrtc.DataChannel", isInAndroidSdk = false)
    public static class ShadowDataChannel {
        @RealObject DataChannel real;
        private Channel channel() { return state(ReflectionHelpers.<Long>getField(real, "nativeDataChannel")); }

        @Implementation protected long nativeRegisterObserver(DataChannel.Observer o) {
            Channel c = channel();
            // The channel opens as soon as an observer registers, whether or not the peer
            // connection has connected, where libwebrtc waits for the SCTP transport.
            SIGNALING.execute(() -> { c.state = DataChannel.State.OPEN; o.onStateChange(); });
            return handle(o);
        }
        @Implementation protected String nativeLabel() { return channel().label; }
        @Implementation protected int nativeId() { return channel().id; }
        @Implementation protected DataChannel.State nativeState() { return channel().state; }
        @Implementation protected long nativeBufferedAmount() { return 0; }
        @Implementation protected void nativeClose() { channel().state = DataChannel.State.CLOSED; }
        /**
         * Sent data is dropped, and nothing is ever buffered or received.
         */
        @Implementation protected boolean nativeSend(byte[] data, boolean binary) { return true; }
    }

    @Implements(className = "livekit.org.webrtc.RtpTransceiver", isInAndroidSdk = false)
    public static class ShadowRtpTransceiver {
        private static Transceiver x(long h) { return state(h); }
        @Implementation protected static MediaStreamTrack.MediaType nativeGetMediaType(long h) { return x(h).type; }
        @Implementation protected static String nativeGetMid(long h) { return x(h).mid; }
        @Implementation protected static RtpSender nativeGetSender(long h) { return new RtpSender(x(h).sender); }
        @Implementation protected static RtpReceiver nativeGetReceiver(long h) { return new RtpReceiver(handle(kind(x(h).type))); }
        @Implementation protected static boolean nativeStopped(long h) { return false; }
        @Implementation protected static RtpTransceiver.RtpTransceiverDirection nativeDirection(long h) { return x(h).direction; }
        /**
         * The current direction is the set one from the start, where libwebrtc reports none until
         * a negotiation completes.
         */
        @Implementation protected static RtpTransceiver.RtpTransceiverDirection nativeCurrentDirection(long h) { return x(h).direction; }
        @Implementation protected static boolean nativeSetDirection(long h, RtpTransceiver.RtpTransceiverDirection d) { x(h).direction = d; return true; }
        /**
         * Any list is accepted, where libwebrtc returns an error for codecs it does not support.
         */
        @Implementation protected static RtcError nativeSetCodecPreferences(long h, List<RtpCapabilities.CodecCapability> c) { return RtcError.success(); }
    }

    @Implements(className = "livekit.org.webrtc.RtpSender", isInAndroidSdk = false)
    public static class ShadowRtpSender {
        private static Sender s(long h) { return state(h); }
        @Implementation protected static boolean nativeSetTrack(long h, long track) { s(h).track = track; return true; }
        @Implementation protected static long nativeGetTrack(long h) { return s(h).track; }
        @Implementation protected static void nativeSetStreams(long h, List<String> streams) { s(h).streams = streams; }
        @Implementation protected static List<String> nativeGetStreams(long h) { return s(h).streams; }
        @Implementation protected static boolean nativeSetParameters(long h, RtpParameters p) { s(h).parameters = p; return true; }
        @Implementation protected static RtpParameters nativeGetParameters(long h) { return s(h).parameters; }
        @Implementation protected static String nativeGetId(long h) { return s(h).id; }
        @Implementation protected static String nativeGetMediaType(long h) { return s(h).kind; }
    }

    @Implements(className = "livekit.org.webrtc.RtpReceiver", isInAndroidSdk = false)
    public static class ShadowRtpReceiver {
        @Implementation protected static String nativeGetId(long h) { return "receiver-" + h; }
        /**
         * Each call makes a new track handle, so two calls give different handles, where libwebrtc
         * returns the same track every time.
         */
        @Implementation protected static long nativeGetTrack(long h) { return handle(new Track("track-" + h, state(h))); }
        @Implementation protected static long nativeSetObserver(long h, RtpReceiver.Observer o) { return handle(o); }
    }

    @Implements(className = "livekit.org.webrtc.Logging", isInAndroidSdk = false)
    public static class ShadowLogging {
        @Implementation protected static void nativeLog(int severity, String tag, String message) {}
    }

    /** Robolectric's camera2 never opens a capture session: start, stop and switch report success without frames. */
    @Implements(className = "livekit.org.webrtc.CameraCapturer", isInAndroidSdk = false)
    public static class ShadowCameraCapturer {
        @RealObject Object real;
        private void opened(String name) {
            CameraVideoCapturer.CameraEventsHandler events = ReflectionHelpers.getField(real, "eventsHandler");
            if (events != null) { events.onCameraOpening(name); events.onFirstFrameAvailable(); }
        }
        @Implementation protected void startCapture(int width, int height, int fps) {
            CapturerObserver o = ReflectionHelpers.getField(real, "capturerObserver");
            if (o != null) o.onCapturerStarted(true);
            opened(ReflectionHelpers.getField(real, "cameraName"));
        }
        @Implementation protected void stopCapture() {
            CapturerObserver o = ReflectionHelpers.getField(real, "capturerObserver");
            if (o != null) o.onCapturerStopped();
        }
        @Implementation protected void changeCaptureFormat(int width, int height, int fps) {}
        @Implementation protected void dispose() {}
        @Implementation protected void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler, String name) {
            // The front-facing flag is true for every name but "0". The one-argument form keeps
            // the current camera instead of moving to the enumerator's next one, as libwebrtc's
            // capturer does.
            if (name != null) ReflectionHelpers.setField(real, "cameraName", name);
            if (handler != null) handler.onCameraSwitchDone(!"0".equals(name));
            opened(name);
        }
        @Implementation protected void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) { switchCamera(handler, null); }
    }

    private WebrtcShadows() {}
}
