package org.velritor.extension.webrtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the device's audio in call mode, with the speakerphone on, for the length of a call.
 */
public class RTCAudioManager
{
	private final AudioManager audioManager;
	private int savedMode;
	private boolean savedSpeakerphoneOn;

	private RTCAudioManager (Context context)
	{
		audioManager = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
	}

	public static RTCAudioManager create (Context context)
	{
		return new RTCAudioManager (context);
	}

	/**
	 * Remembers the mode and speakerphone state, so stop can put both back.
	 */
	public void start ()
	{
		// A second start before stop saves the call mode itself, so stop would not bring back the
		// earlier state.
		savedMode = audioManager.getMode ();
		savedSpeakerphoneOn = audioManager.isSpeakerphoneOn ();
		audioManager.setMode (AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn (true);
	}

	public void stop ()
	{
		// Without a start first, this restores the field defaults: mode 0 with the speakerphone
		// off.
		audioManager.setMode (savedMode);
		audioManager.setSpeakerphoneOn (savedSpeakerphoneOn);
	}
}
