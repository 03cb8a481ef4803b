/*
 * Plays a WebRTC peer connection in memory, so the extension's offer, answer and candidate paths
 * run without the native engine.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the WebRTC engine: a connection that negotiates in memory. An offer
 * or answer has one m=audio section per track added; each ICE server gives one candidate and the
 * loopback address one more; the connection counts as connected once both descriptions are set.
 * Answers come at once, on the calling thread.
 */
public class PeerConnection {

	public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

	public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

	public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

	public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

	public enum IceGatheringState { NEW, GATHERING, COMPLETE }

	public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

	public interface Observer {

		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onStandardizedIceConnectionChange(IceConnectionState newState);

		void onConnectionChange(PeerConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		// A change of the selected candidate pair needs nothing by default.
		default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

		void onTrack(RtpTransceiver transceiver);
	}

	public static class IceServer {

		public final List<String> urls;
		public final String username;
		public final String password;

		private IceServer(String url, String username, String password) {
			this.urls = Collections.singletonList(url);
			this.username = username;
			this.password = password;
		}

		public static Builder builder(String url) {
			return new Builder(url);
		}

		public static class Builder {

			private final String url;
			private String username = "";
			private String password = "";

			private Builder(String url) {
				this.url = url;
			}

			public Builder setUsername(String username) {
				this.username = username;
				return this;
			}

			public Builder setPassword(String password) {
				this.password = password;
				return this;
			}

			public IceServer createIceServer() {
				return new IceServer(url, username, password);
			}
		}
	}

	public static class RTCConfiguration {

		public List<IceServer> iceServers;
		/**
		 * Nothing here reads this policy, so every server's candidate and the loopback host
		 * candidate still appear under RELAY, where the real engine gathers only relay candidates.
		 */
		public IceTransportsType iceTransportsType = IceTransportsType.ALL;
		public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	private static final String AUDIO_SECTION = "m=audio";

	private final RTCConfiguration configuration;
	private final Observer observer;
	private final List<MediaStreamTrack> tracks = new ArrayList<>();
	private final List<IceCandidate> remoteCandidates = new ArrayList<>();
	private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private PeerConnectionState state = PeerConnectionState.NEW;

	PeerConnection(RTCConfiguration configuration, Observer observer) {
		this.configuration = configuration;
		this.observer = observer;
	}

	/**
	 * The candidate type an ICE server URL gives: srflx for stun:, relay for turn: and turns:,
	 * null for any other.
	 */
	static String candidateType(String url) {
		if (url.startsWith("stun:")) {
			return "srflx";
		}
		return url.startsWith("turn:") || url.startsWith("turns:") ? "relay" : null;
	}

	public void addTrack(MediaStreamTrack track) {
		tracks.add(track);
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		// Every candidate is accepted without being checked, unlike the real engine, which can
		// reject one it cannot apply.
		return remoteCandidates.add(candidate);
	}

	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
			sdpObserver.onCreateFailure("no remote offer");
			return;
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
		if (description == null) {
			sdpObserver.onSetFailure("no description");
			return;
		}
		localDescription = description;
		sdpObserver.onSetSuccess();
		int candidateId = 0;
		for (IceServer server : configuration.iceServers) {
			String url = server.urls.get(0);
			String host = url.substring(url.indexOf(':') + 1).split("[:?]")[0];
			observer.onIceCandidate(candidate(++candidateId, host, candidateType(url)));
		}
		observer.onIceCandidate(candidate(++candidateId, "127.0.0.1", "host"));
		connectIfNegotiated();
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
		if (description == null) {
			sdpObserver.onSetFailure("no description");
			return;
		}
		remoteDescription = description;
		sdpObserver.onSetSuccess();
		String sdp = description.description;
		int sectionCount = 0;
		for (int at = sdp.indexOf(AUDIO_SECTION); at >= 0; at = sdp.indexOf(AUDIO_SECTION, at + 1)) {
			AudioTrack track = new AudioTrack("remote" + sectionCount++);
			remoteTracks.add(track);
			observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
		}
		connectIfNegotiated();
	}

	public PeerConnectionState connectionState() {
		return state;
	}

	// Closing tells the observer nothing: the caller closed it and knows.
	public void close() {
		state = PeerConnectionState.CLOSED;
	}

	// The tracks received through onTrack belong to the connection and go with it.
	public void dispose() {
		for (MediaStreamTrack track : remoteTracks) {
			track.dispose();
		}
	}

	private IceCandidate candidate(int id, String host, String type) {
		return new IceCandidate("0", 0, "candidate:" + id + " 1 udp " + (2130706431 - id) + " " + host + " " + (50000 + id) + " typ " + type);
	}

	private String sdp() {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		for (int i = 0; i < tracks.size(); i++) {
			sdp.append(AUDIO_SECTION).append(" 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:").append(i).append("\r\na=msid:- ").append(tracks.get(i).id()).append("\r\n");
		}
		return sdp.toString();
	}

	private void connectIfNegotiated() {
		if (localDescription != null && remoteDescription != null && state == PeerConnectionState.NEW) {
			// The real engine reaches CONNECTED only after ICE and DTLS succeed, passing through
			// CONNECTING; here the two descriptions alone are enough.
			state = PeerConnectionState.CONNECTED;
			observer.onConnectionChange(state);
		}
	}
}
