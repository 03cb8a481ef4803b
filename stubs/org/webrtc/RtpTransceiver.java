package org.webrtc;

/**
 * Stands in for the WebRTC engine: a remote track's transceiver.
 */
public class RtpTransceiver {

	private final RtpReceiver receiver;

	RtpTransceiver(RtpReceiver receiver) {
		this.receiver = receiver;
	}

	public RtpReceiver getReceiver() {
		return receiver;
	}
}
