/*
 * Plays the game activity in tests. onCreate fills the static Extension fields before any
 * extension's onCreate runs, and every other callback goes down the extensions array in its order.
 * On the way in, super runs first; in onDestroy the extensions run before super. Result and
 * permission callbacks stop at the first extension that returns false, and reach super only when
 * none does.
 */
package org.velritor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.velritor.extension.Extension;
import org.velritor.extension.admost.AdMostExt;
import org.velritor.extension.iap.Iap;
import org.velritor.extension.nativ.Native;
import org.velritor.extension.webrtc.WebRtcExt;

/**
 * Does the Haxe game's host part: stands for the game's activity, creates the four extensions,
 * sets their shared statics and forwards the activity's lifecycle to them.
 */
public class HostActivity extends Activity {

	/**
	 * The array order fixes the call order for every callback, so Native sees each event before
	 * Iap, AdMostExt and WebRtcExt.
	 */
	public final Extension[] extensions = { new Native(), new Iap(), new AdMostExt(), new WebRtcExt() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These are assigned before the loop, so any extension's onCreate already finds them set;
		// the handler is bound to the main looper, so posted callbacks run only when that looper
		// is idled.
		Extension.mainActivity = this;
		Extension.mainContext = this;
		Extension.callbackHandler = new Handler(Looper.getMainLooper());
		for (Extension extension : extensions) {
			extension.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Extension extension : extensions) {
			extension.onStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (Extension extension : extensions) {
			extension.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Extension extension : extensions) {
			extension.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (Extension extension : extensions) {
			extension.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (Extension extension : extensions) {
			extension.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		// Extensions are torn down while the activity is still alive, the reverse of the order
		// used on the way in.
		for (Extension extension : extensions) {
			extension.onDestroy();
		}
		super.onDestroy();
	}

	// An extension that returns false keeps a result from the extensions after it.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Extension extension : extensions) {
			if (!extension.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (Extension extension : extensions) {
			if (!extension.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		for (Extension extension : extensions) {
			extension.onTrimMemory(level);
		}
	}
}
