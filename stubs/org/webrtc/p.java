package org.webrtc;

/**
 * Stands in for the WebRTC engine: the observer's default handling of events that an
 * observer need not handle.
 */
public final class p {

	private p() {}

	// A change of the selected candidate pair needs nothing by default.
	public static void b(PeerConnection.Observer observer, CandidatePairChangeEvent event) {}
}
