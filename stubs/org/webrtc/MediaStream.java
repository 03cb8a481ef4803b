package org.webrtc;

/**
 * Stands in for the WebRTC engine: a stream of tracks, which this stand-in never reports.
 */
public class MediaStream {
}
