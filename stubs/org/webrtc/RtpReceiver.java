package org.webrtc;

/**
 * Stands in for the WebRTC engine: the receiving side of a remote track.
 */
public class RtpReceiver {

	private final MediaStreamTrack track;

	RtpReceiver(MediaStreamTrack track) {
		this.track = track;
	}

	public MediaStreamTrack track() {
		return track;
	}
}
