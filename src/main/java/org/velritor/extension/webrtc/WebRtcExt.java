/*
 * Static entry points for the script layer that route to a single Rtc, plus permission and
 * activity lifecycle handling. Only createPeerConnection creates the Rtc; the other calls return
 * ERROR or do nothing without one. When the activity stops during a live call, the microphone and
 * speaker are muted and a one-minute timer disposes the call and reports it closed; onStart
 * cancels the timer and restores the saved states. A call that is not connected when the activity
 * stops is disposed at once.
 */
package org.velritor.extension.webrtc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

public class WebRtcExt extends Extension
{
	public static final String PERMISSION_RECORD_AUDIO = android.Manifest.permission.RECORD_AUDIO;
	public static final String PERMISSION_BLUETOOTH_CONNECT = android.Manifest.permission.BLUETOOTH_CONNECT;
	public static final String PERMISSION_BLUETOOTH = android.Manifest.permission.BLUETOOTH;
	public static final String TAG = "WEBRTC-TRACE";


	static final int AUDIO_CAPTURE_PERMISSION_REQUEST_CODE = 546974;
	/**
	 * Incremented before each permission request, so onRequestPermissionsResult handles only the
	 * most recent one.
	 */
	static int permissionRequestCode = AUDIO_CAPTURE_PERMISSION_REQUEST_CODE;
	public static HaxeObject callback;
	public static int audioChannelCount = 1;
	public static int audioSampleRate = 12000;
	public static int audioSampleSize = 16;

	/**
	 * Non-null only while the activity is stopped with a live call; the enable methods keep tracks
	 * off while it is set.
	 */
	public static Timer backgroundCloseTimer;

	/**
	 * The states the script layer asked for, kept so they can be reapplied when the activity comes
	 * back.
	 */
	static boolean microphoneEnabled = false;
	static boolean speakerEnabled = false;
	static Rtc rtc = null;


	public static int acceptAnswer (String callInfo)
	{
		if (rtc == null)
		{
			return Rtc.ERROR;
		}
		rtc.acceptAnswer (callInfo);
		return Rtc.SUCCESS;
	}


	public static void addIceCandidate (String iceCandidate)
	{
		if (rtc != null)
		{
			rtc.addIceCandidate (iceCandidate);
		}
	}


	public static int createAnswer (String offer)
	{
		if (rtc == null)
		{
			return Rtc.ERROR;
		}
		return rtc.createAnswer (offer);
	}


	public static int createOffer ()
	{
		if (rtc == null)
		{
			return Rtc.ERROR;
		}
		return rtc.createOffer ();
	}


	public static int createPeerConnection (int type, String configuration)
	{
		return getRtc ().createPeerConnection (type, configuration);
	}


	/**
	 * Clearing rtc lets the next createPeerConnection build a fresh Rtc, whose constraints read
	 * the current audio config.
	 */
	public static void disposeRtc ()
	{
		if (rtc != null)
		{
			rtc.dispose ();
		}
		rtc = null;
	}


	public static void enableMicrophone (int enable)
	{
		if (rtc != null)
		{
			microphoneEnabled = enable != 0;
			// The wish is stored but applied only in the foreground: enable=1 while the timer runs
			// stores true and keeps the track off, and restoreMicrophoneAndSpeaker later turns it
			// on.
			rtc.enableMicrophone (microphoneEnabled && backgroundCloseTimer == null);
		}
	}


	public static void enableSpeaker (int enable)
	{
		if (rtc != null)
		{
			speakerEnabled = enable != 0;
			rtc.enableSpeaker (speakerEnabled && backgroundCloseTimer == null);
		}
	}
	

	private static Rtc getRtc ()
	{
		if (rtc == null)
		{
			rtc = new Rtc ();
		}
		return rtc;
	}

	/**
	 * Android 12 and later check BLUETOOTH_CONNECT, Android 6 to 11 check BLUETOOTH, and older
	 * versions report true.
	 */
	public static boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			return ContextCompat.checkSelfPermission(Extension.mainActivity, PERMISSION_BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		}
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ContextCompat.checkSelfPermission(Extension.mainActivity, PERMISSION_BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
    }

	public static void init (final HaxeObject callback)
	{
		WebRtcExt.callback = callback;
	}

	/**
	 * Returns 1 when a request dialog was launched, with the answer arriving later as
	 * "onPermissionResult", and 0 when the permissions are already granted or the version is below
	 * Android 6.
	 */
	public static int requestRecordAudioPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			permissionRequestCode++;
			if (ContextCompat.checkSelfPermission(Extension.mainActivity, PERMISSION_RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(Extension.mainActivity, PERMISSION_BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(
					Extension.mainActivity,
					new String[] {
						PERMISSION_RECORD_AUDIO,
						PERMISSION_BLUETOOTH_CONNECT
			   	 	},
					permissionRequestCode
				);
            	return 1;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionRequestCode++;
            if (ContextCompat.checkSelfPermission(Extension.mainActivity, PERMISSION_RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
					Extension.mainActivity,
					new String[] { PERMISSION_RECORD_AUDIO },
					permissionRequestCode
				);
                return 1;
            }
        }
		return 0;
    }

	/**
	 * Affects only an Rtc whose constraints are not built yet, so call it before the first
	 * createPeerConnection.
	 */
	public static void setAudioConfig (int audioChannelCount, int audioSampleSize, int audioSampleRate) {
		WebRtcExt.audioChannelCount = audioChannelCount;
		WebRtcExt.audioSampleSize = audioSampleSize;
		WebRtcExt.audioSampleRate = audioSampleRate;
	}


	/**
	 * Restores the saved states only when a timer was running; the timer is cleared first so the
	 * enable calls are not blocked.
	 */
	public void cancelBackgroundCloseTimer() {
		if (backgroundCloseTimer != null) {
			backgroundCloseTimer.cancel();
			backgroundCloseTimer = null;
			restoreMicrophoneAndSpeaker();
		}
	}


	/**
	 * Saves the tracks' current states before muting so restoreMicrophoneAndSpeaker can return to
	 * them.
	 */
	public void disableMicrophoneAndSpeaker() {
		if (rtc != null) {
			microphoneEnabled = rtc.isMicrophoneEnabled();
			speakerEnabled = rtc.isSpeakerEnabled();
			rtc.enableMicrophone(false);
			rtc.enableSpeaker(false);
		}
	}


	public void disposeRtcAndSendCloseEvent() {
		Rtc.callHaxe1("onRtcError", Rtc.WEBRTC_ERROR_CLOSED);
		disposeRtc();
	}


	@Override
	public boolean onActivityResult (int requestCode, int resultCode, Intent data)
	{
		return true;
	}


	@Override
	@SuppressLint("HardwareIds")
	public void onCreate (Bundle savedInstanceState)
	{
	}


	@Override
	public void onDestroy ()
	{
	}


	@Override
	public void onPause ()
	{
	}


	/**
	 * Looks for the RECORD_AUDIO entry and forwards its result, PERMISSION_GRANTED (0) or
	 * PERMISSION_DENIED (-1). Integer.MIN_VALUE marks "not found", for example empty arrays from
	 * an interrupted request, and then no callback is sent.
	 */
	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == permissionRequestCode) {
			int audio = Integer.MIN_VALUE;
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(PERMISSION_RECORD_AUDIO)) {
					audio = grantResults[i];
				}
			}
			if (audio != Integer.MIN_VALUE) {
				Rtc.callHaxe1("onPermissionResult", audio);
			}
		}
		return true;
    }


	@Override
	public void onRestart ()
	{
	}


	@Override
	public void onResume ()
	{
	}


	@Override
	public void onStart ()
	{
		cancelBackgroundCloseTimer ();
	}


	@Override
	public void onStop ()
	{
		startBackgroundCloseTimerIfNeeded ();
	}


	/**
	 * Goes through the static enable methods, which require backgroundCloseTimer to be null.
	 */
	public void restoreMicrophoneAndSpeaker() {	
		enableMicrophone(microphoneEnabled ? 1 : 0);
		enableSpeaker(speakerEnabled ? 1 : 0);
	}


	/**
	 * An existing timer is cancelled first, which restores the tracks, and they are muted again
	 * just below.
	 */
	public void startBackgroundCloseTimerIfNeeded() {
		if (rtc != null) {
			cancelBackgroundCloseTimer();

			if (!rtc.isConnected()) {
				disposeRtcAndSendCloseEvent();
			} else {
				disableMicrophoneAndSpeaker();

				final Timer timer = new Timer();
				backgroundCloseTimer = timer;
				backgroundCloseTimer.schedule(new TimerTask() {
					public void run() {
						// Closes on the UI thread, where the lifecycle cancels this timer, and only
						// if the app has not come back meanwhile.
						Extension.mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (backgroundCloseTimer != timer) {
									return;
								}
								disposeRtcAndSendCloseEvent();
								// Runs after rtc is already null, so the restore call inside does
								// nothing.
								cancelBackgroundCloseTimer();
							}
						});
					}
				}, 60 * 1000);
			}
		}
	}
}
