package org.webrtc;

/**
 * Stands in for the WebRTC engine: a source of local audio.
 */
public class AudioSource extends MediaSource {
}
