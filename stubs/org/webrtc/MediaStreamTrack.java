package org.webrtc;

/**
 * Stands in for the WebRTC engine: a track that can be muted.
 */
public class MediaStreamTrack {

	private final String id;
	private boolean enabled = true;
	private boolean disposed;

	MediaStreamTrack(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public boolean enabled() {
		return enabled;
	}

	/**
	 * Always true, even when disposed; the library throws then.
	 */
	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}

	public void dispose() {
		if (disposed) {
			throw new IllegalStateException("MediaStreamTrack has been disposed.");
		}
		disposed = true;
	}
}
