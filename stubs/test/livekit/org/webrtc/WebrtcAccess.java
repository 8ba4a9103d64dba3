// Part of the WebRTC native stand-in (io.syretix.android.stubs.WebrtcShadows): reaches the package-private
// members of the relocated WebRTC Java layer.
package livekit.org.webrtc;

import java.util.Collections;
import java.util.List;

public final class WebrtcAccess {
    public static PeerConnectionFactory factory(long handle) { return new PeerConnectionFactory(handle); }
    public static long handle(PeerConnection pc) { return pc.getNativeOwnedPeerConnection(); }
    public static RtpTransceiver transceiver(long handle) { return new RtpTransceiver(handle); }
    public static List<String> streamIds(RtpTransceiver.RtpTransceiverInit init) { return init.getStreamIds(); }
    public static List<RtpParameters.Encoding> encodings(RtpTransceiver.RtpTransceiverInit init) { return init.getSendEncodings(); }
    public static RtpCapabilities noCapabilities() { return new RtpCapabilities(Collections.emptyList(), Collections.emptyList()); }
    public static RtpParameters parameters(String id, List<RtpParameters.Encoding> encodings) {
        return new RtpParameters(id, RtpParameters.DegradationPreference.BALANCED, new RtpParameters.Rtcp("cname", true),
                Collections.emptyList(), encodings, Collections.emptyList());
    }
    private WebrtcAccess() {}
}
