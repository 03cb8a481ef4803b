package org.webrtc;

/**
 * Stands in for the WebRTC engine: a change of the selected ICE candidate pair.
 */
public class CandidatePairChangeEvent {
}
