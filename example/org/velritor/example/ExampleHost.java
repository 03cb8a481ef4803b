package org.velritor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velritor.extension.admost.AdMostExt;
import org.velritor.extension.iap.Iap;
import org.velritor.extension.nativ.Native;
import org.velritor.extension.webrtc.Rtc;
import org.velritor.extension.webrtc.WebRtcExt;
import org.velritor.lime.HaxeObject;

/**
 * Starts the example host under Robolectric, hands each extension a HaxeObject that prints what
 * it receives, makes one call into each and prints the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void start() {
		// setup runs onCreate, which sets the Extension statics and the callback handler that
		// every call below relies on.
		Robolectric.buildActivity(HostActivity.class).setup();
		HaxeObject haxe = new HaxeObject();
		Native.registerNativeCallback(haxe);
		Iap.init("", haxe);
		AdMostExt.init("example-app", haxe);
		WebRtcExt.init(haxe);

		Native.enableNativeEvent(Native.NATIVE_EVENT_KEYBOARD_SIZE_CHANGE);
		Iap.requestProductData(new String[] { "coins" });
		AdMostExt.requestRewarded("rewarded-zone");
		WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, "{\"iceServers\":[{\"urls\":[\"turn:127.0.0.1:3478\"]}]}");
		WebRtcExt.createOffer();
		// Callbacks are posted to the main looper, so they reach haxe, and print, only once it
		// idles here.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
