package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the WebRTC engine: constraints on media, kept but not applied.
 */
public class MediaConstraints {

	public static class KeyValuePair {

		private final String key;
		private final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new ArrayList<>();
	public final List<KeyValuePair> optional = new ArrayList<>();
}
