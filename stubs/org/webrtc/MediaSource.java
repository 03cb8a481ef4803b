package org.webrtc;

/**
 * Stands in for the WebRTC engine: a source of media.
 */
public class MediaSource {

	/**
	 * Frees nothing, unlike the library.
	 */
	public void dispose() {}
}
