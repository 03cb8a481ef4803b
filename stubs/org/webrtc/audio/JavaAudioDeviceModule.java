package org.webrtc.audio;

import android.content.Context;

/**
 * Stands in for the WebRTC engine: the device's audio input and output, which this
 * stand-in does not open.
 */
public class JavaAudioDeviceModule {

	public static Builder builder(Context context) {
		return new Builder();
	}

	/**
	 * Releases nothing; the library frees the native module.
	 */
	public void release() {}

	public static class Builder {

		public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
			return this;
		}

		public Builder setUseHardwareNoiseSuppressor(boolean use) {
			return this;
		}

		public JavaAudioDeviceModule createAudioDeviceModule() {
			return new JavaAudioDeviceModule();
		}
	}
}
