/*
 * Hands out in-memory connections, sources and tracks, and throws on any call after dispose.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Stands in for the WebRTC engine: makes connections, sources and tracks.
 */
public class PeerConnectionFactory {

	public static class InitializationOptions {

		public static Builder builder(Context context) {
			return new Builder();
		}

		public static class Builder {

			public InitializationOptions createInitializationOptions() {
				return new InitializationOptions();
			}
		}
	}

	public static class Builder {

		public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
			return this;
		}

		public PeerConnectionFactory createPeerConnectionFactory() {
			return new PeerConnectionFactory();
		}
	}

	private boolean disposed;

	/**
	 * Does nothing here, while the real call loads the native engine.
	 */
	public static void initialize(InitializationOptions options) {}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Null when an ICE server URL is not stun:, turn: or turns:.
	 */
	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
		checkNotDisposed();
		for (PeerConnection.IceServer server : configuration.iceServers) {
			if (PeerConnection.candidateType(server.urls.get(0)) == null) {
				return null;
			}
		}
		return new PeerConnection(configuration, observer);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		checkNotDisposed();
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		checkNotDisposed();
		return new AudioTrack(id);
	}

	public void dispose() {
		checkNotDisposed();
		disposed = true;
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("PeerConnectionFactory has been disposed.");
		}
	}
}
