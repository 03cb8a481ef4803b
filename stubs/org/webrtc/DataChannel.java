package org.webrtc;

/**
 * Stands in for the WebRTC engine: a data channel, which this stand-in never opens.
 */
public class DataChannel {
}
