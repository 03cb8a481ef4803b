/*
 * Drives the WebRTC extension's static entry points against in-memory WebRTC stubs under
 * Robolectric, and checks the Haxe callbacks and the audio and permission side effects. Each test
 * reads the callbacks collected since the last received() call as strings of the form
 * name[argument]. reset re-inits the extension before each test, and cleanUp cancels any
 * background close timer and disposes the call, so no peer connection or timer carries into the
 * next test.
 */
package org.velritor.extension.webrtc;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.velritor.example.HostTest;
import org.webrtc.PeerConnectionFactory;

public class WebRtcExtTest extends HostTest {

	/**
	 * One server holding a stun and a turn URL with credentials; the closing brace is left off so
	 * a test can append a transport policy before closing the object.
	 */
	static final String STUN = "{\"iceServers\":[{\"urls\":[\"stun:127.0.0.1:3478\",\"turn:127.0.0.1:3478\"],\"username\":\"u\",\"credential\":\"c\"}]";
	/**
	 * A minimal remote offer; its single m=audio line is enough for the stub connection to report
	 * one remote track.
	 */
	static final String OFFER = "{\"type\":\"offer\",\"sdp\":\"m=audio\"}";

	@Before
	public void reset() {
		WebRtcExt.init(haxe);
	}

	@After
	public void cleanUp() {
		if (WebRtcExt.backgroundCloseTimer != null) {
			WebRtcExt.backgroundCloseTimer.cancel();
			WebRtcExt.backgroundCloseTimer = null;
		}
		WebRtcExt.disposeRtc();
	}

	static String arg(String call) {
		// Takes the text between the first '[' and the last character, so onOffer[{...}] yields
		// the JSON; this relies on every call string ending in ']'.
		return call.substring(call.indexOf('[') + 1, call.length() - 1);
	}

	static JSONObject json(String call) throws Exception {
		return new JSONObject(arg(call));
	}

	void connected() {
		// Answering a remote offer sets both descriptions, which is what the stub connection needs
		// to count as connected.
		assertEquals(Rtc.SUCCESS, WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, STUN + "}"));
		assertEquals(Rtc.SUCCESS, WebRtcExt.createAnswer(OFFER));
		received();
		assertTrue(WebRtcExt.rtc.isConnected());
	}

	int lastCode() {
		return shadowOf(activity).getLastRequestedPermission().requestCode;
	}

	@Test
	public void permissionRequestAndResult() {
		String[] both = {RECORD_AUDIO, BLUETOOTH_CONNECT};
		// Returns 1 while a permission is missing and asks for record audio and Bluetooth connect
		// together; once both are granted it returns 0.
		assertEquals(1, WebRtcExt.requestRecordAudioPermission());
		assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		int stale = lastCode();
		assertEquals(1, WebRtcExt.requestRecordAudioPermission());
		int code = lastCode();
		// Each request gets a new code, so a result carrying the earlier code is stale and must
		// produce no callback.
		assertNotEquals(stale, code);
		activity.onRequestPermissionsResult(stale, both, new int[] {0, 0});
		assertEquals(List.of(), received());
		activity.onRequestPermissionsResult(code, both, new int[] {-1, 0});
		// Only the current code is answered, and Haxe gets the first grant result, -1 for the
		// denied record audio.
		assertEquals(List.of("onPermissionResult[-1]"), received());

		assertFalse(WebRtcExt.hasBluetoothPermission());
		shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
		assertTrue(WebRtcExt.hasBluetoothPermission());
		// Bluetooth alone is not enough: the result stays 1 until record audio is granted too.
		assertEquals(1, WebRtcExt.requestRecordAudioPermission());
		shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
		assertEquals(0, WebRtcExt.requestRecordAudioPermission());
	}

	@Test
	public void offerCandidatesAndAudioManager() throws Exception {
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(Rtc.ERROR, WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, "{bad"));
		assertEquals(Rtc.SUCCESS, WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, STUN + "}"));
		received();
		// Creating a call switches to communication mode with the speaker on; disposeRtc below
		// restores normal mode with the speaker off.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		assertTrue(am.isSpeakerphoneOn());
		assertEquals(Rtc.SUCCESS, WebRtcExt.createOffer());
		List<String> got = received();
		// Three candidates, one each from the stun URL, the turn URL and the loopback host, come
		// before the offer: four callbacks in that order.
		assertEquals(4, got.size());
		String[] types = {"srflx", "relay", "host"};
		for (int i = 0; i < 3; i++) {
			JSONObject c = json(got.get(i));
			assertTrue(got.get(i).startsWith("onIceCandidate["));
			assertEquals("0", c.getString("sdpMid"));
			assertEquals(0, c.getInt("sdpMLineIndex"));
			assertTrue(c.getString("candidate").endsWith("typ " + types[i]));
		}
		JSONObject offer = json(got.get(3));
		assertTrue(got.get(3).startsWith("onOffer["));
		assertEquals("offer", offer.getString("type"));
		assertTrue(offer.getString("sdp").contains("m=audio"));

		WebRtcExt.disposeRtc();
		received();
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertFalse(am.isSpeakerphoneOn());

		// With the relay policy only the relay candidate reaches Haxe before the offer, so the
		// count drops from four to two.
		WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, STUN + ",\"iceTransportPolicy\":\"relay\"}");
		WebRtcExt.createOffer();
		got = received();
		assertEquals(2, got.size());
		assertTrue(json(got.get(0)).getString("candidate").endsWith("typ relay"));
		assertTrue(got.get(1).startsWith("onOffer["));
	}

	@Test
	public void answerAndAccept() throws Exception {
		// Every signalling call fails while no connection exists.
		assertEquals(Rtc.ERROR, WebRtcExt.createOffer());
		assertEquals(Rtc.ERROR, WebRtcExt.createAnswer(OFFER));
		assertEquals(Rtc.ERROR, WebRtcExt.acceptAnswer(OFFER));

		WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, "{\"iceServers\":[]}");
		WebRtcExt.createOffer();
		List<String> got = received();
		String offer = arg(got.get(got.size() - 1));
		WebRtcExt.disposeRtc();

		WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, "{\"iceServers\":[]}");
		received();
		assertEquals(Rtc.SUCCESS, WebRtcExt.createAnswer(offer));
		got = received();
		String answer = got.get(got.size() - 1);
		assertTrue(answer.startsWith("onAnswer["));
		assertEquals("answer", json(answer).getString("type"));
		// Splitting with limit -1 gives two pieces only when the text holds exactly one m=audio
		// section.
		assertEquals(2, json(answer).getString("sdp").split("m=audio", -1).length);
		WebRtcExt.disposeRtc();

		WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, "{\"iceServers\":[]}");
		WebRtcExt.createOffer();
		received();
		assertFalse(WebRtcExt.rtc.isConnected());
		// A malformed candidate and one with no candidate line are both dropped without any
		// callback, and the call stays usable.
		WebRtcExt.addIceCandidate("{bad");
		WebRtcExt.addIceCandidate("{\"sdpMid\":\"0\"}");
		assertEquals(Rtc.SUCCESS, WebRtcExt.acceptAnswer(arg(answer)));
		assertEquals(List.of(), received());
		assertTrue(WebRtcExt.rtc.isConnected());
	}

	@Test
	public void microphoneAndSpeaker() throws Exception {
		connected();
		Rtc rtc = WebRtcExt.rtc;
		WebRtcExt.enableMicrophone(0);
		assertFalse(rtc.isMicrophoneEnabled());
		assertTrue(rtc.isSpeakerEnabled());
		WebRtcExt.enableSpeaker(0);
		assertFalse(rtc.isSpeakerEnabled());
		WebRtcExt.enableMicrophone(1);
		WebRtcExt.enableSpeaker(1);
		assertTrue(rtc.isMicrophoneEnabled());
		assertTrue(rtc.isSpeakerEnabled());

		// The factory is private, so reflection fetches it to show that disposeRtc disposed it and
		// any later factory call throws.
		Field f = Rtc.class.getDeclaredField("factory");
		f.setAccessible(true);
		PeerConnectionFactory factory = (PeerConnectionFactory) f.get(rtc);
		WebRtcExt.disposeRtc();
		assertThrows(IllegalStateException.class, () -> factory.createAudioSource(null));
	}

	@Test
	public void backgroundClosesUnconnectedCall() {
		WebRtcExt.createPeerConnection(Rtc.CALL_TYPE_AUDIO, STUN + "}");
		received();
		// Backgrounding a call that never connected closes it at once, reports onRtcError with 1
		// and clears both the call and the timer.
		host.pause().stop();
		assertEquals(List.of("onRtcError[1]"), received());
		assertNull(WebRtcExt.rtc);
		assertNull(WebRtcExt.backgroundCloseTimer);
	}

	@Test
	public void backgroundMutesConnectedCall() {
		connected();
		Rtc rtc = WebRtcExt.rtc;
		WebRtcExt.enableMicrophone(0);
		// A connected call survives backgrounding: the speaker is muted, the microphone stays
		// muted, and a close timer is armed.
		host.pause().stop();
		assertEquals(List.of(), received());
		assertSame(rtc, WebRtcExt.rtc);
		assertNotNull(WebRtcExt.backgroundCloseTimer);
		assertFalse(rtc.isMicrophoneEnabled());
		assertFalse(rtc.isSpeakerEnabled());
		// Returning cancels the timer and turns the speaker back on, but leaves the microphone as
		// Haxe last set it.
		host.restart();
		assertNull(WebRtcExt.backgroundCloseTimer);
		assertFalse(rtc.isMicrophoneEnabled());
		assertTrue(rtc.isSpeakerEnabled());

		host.pause().stop();
		// A microphone change made while in the background waits until restart to take effect.
		WebRtcExt.enableMicrophone(1);
		assertFalse(rtc.isMicrophoneEnabled());
		host.restart();
		assertTrue(rtc.isMicrophoneEnabled());
		assertTrue(rtc.isSpeakerEnabled());
	}
}
