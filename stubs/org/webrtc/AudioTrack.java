package org.webrtc;

/**
 * Stands in for the WebRTC engine: an audio track.
 */
public class AudioTrack extends MediaStreamTrack {

	AudioTrack(String id) {
		super(id);
	}
}
