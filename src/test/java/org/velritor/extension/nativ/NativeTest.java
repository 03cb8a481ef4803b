/*
 * Calls Native's static entry points inside the host activity and checks what reaches Haxe, which
 * activities are started and which values come back. Robolectric shadows supply the settings,
 * build fields, display, permissions, started activities and speech recognizer. reset re-registers
 * haxe, disables event flags 3 and stops any recognition, because Native's state is static and
 * would otherwise carry into the next test.
 */
package org.velritor.extension.nativ;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.velritor.example.HostTest;

public class NativeTest extends HostTest {

	/**
	 * Camera is the permission that gets checked and granted; the microphone is the one requested,
	 * and it decides which speech recognition path is used.
	 */
	static final String CAM = Manifest.permission.CAMERA, MIC = Manifest.permission.RECORD_AUDIO;

	@Before
	public void reset() {
		Native.registerNativeCallback(haxe);
		Native.disableNativeEvent(3);
		Native.stopSpeechRecognition();
	}

	@Test
	public void deviceFactsComeFromDevice() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Z1");
		ShadowBuild.setVersionRelease("15.1");
		RuntimeEnvironment.setFontScale(1.5f);
		// The activity is recreated after the environment changes, so the values below are read
		// from a fresh activity.
		host.recreate();
		Display d = ShadowDisplay.getDefaultDisplay();
		assertEquals("abc123", Native.getDeviceId());
		// The expected API level 35 and its code name come from the SDK the tests run on.
		assertEquals(35, Native.getAndroidBuildVersion());
		assertEquals("en", Native.getDeviceLanguage());
		assertEquals("Acme", Native.getDeviceManufacturer());
		assertEquals("Z1", Native.getDeviceModel());
		assertEquals("15.1", Native.getOsVersion());
		assertEquals("VANILLA_ICE_CREAM", Native.getOsVersionName());
		assertEquals(1.5, Native.getFontScale(), 1e-6);
		Point p = new Point();
		d.getSize(p);
		assertEquals(List.of(p.x, p.y), List.of(Native.getScreenWidth(), Native.getScreenHeight()));
		// The sizes must still match getSize after a 90 degree rotation of the display.
		shadowOf(d).setRotation(Surface.ROTATION_90);
		d.getSize(p);
		assertEquals(List.of(p.x, p.y), List.of(Native.getScreenWidth(), Native.getScreenHeight()));
	}

	@Test
	public void keyboardEventFollowsLayoutUntilDisabled() {
		int h = activity.getWindow().getDecorView().getRootView().getHeight();
		Native.enableNativeEvent(Native.NATIVE_EVENT_KEYBOARD_SIZE_CHANGE);
		// Enabling the event reports at once, with the root view height as both values, before any
		// layout change.
		assertEquals(List.of("onKeyboardSizeChanged[" + h + ", " + h + "]"), received());
		RuntimeEnvironment.setQualifiers("+land");
		activity.getWindow().getDecorView().requestLayout();
		List<String> r = received();
		Rect f = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(f);
		// Guards that landscape really changed the visible frame; otherwise the next assertion
		// would prove nothing.
		assertNotEquals(h, f.height());
		// The first value stays the original root height h; the second is the new visible frame
		// height.
		assertEquals(List.of("onKeyboardSizeChanged[" + h + ", " + f.height() + "]"), r);
		Native.disableNativeEvent(Native.NATIVE_EVENT_KEYBOARD_SIZE_CHANGE);
		RuntimeEnvironment.setQualifiers("+port");
		activity.getWindow().getDecorView().requestLayout();
		assertEquals(List.of(), received());
	}

	@Test
	public void trimMemoryOnlyWhileEnabled() {
		// Level 15, sent while the trim-memory event is off, must not reach Haxe.
		activity.onTrimMemory(15);
		assertEquals(List.of(), received());
		Native.enableNativeEvent(3);
		Native.disableNativeEvent(Native.NATIVE_EVENT_KEYBOARD_SIZE_CHANGE);
		// Drains any report the enabling produced, so only the trim call is counted below.
		received();
		activity.onTrimMemory(15);
		assertEquals(List.of("onTrimMemory[15]"), received());
		Native.disableNativeEvent(Native.NATIVE_EVENT_TRIM_MEMORY);
		activity.onTrimMemory(20);
		assertEquals(List.of(), received());
	}

	@Test
	public void permissions() {
		// checkPermission is expected to give 0 before the grant and 1 after it.
		assertEquals(0, Native.checkPermission(CAM));
		shadowOf(activity.getApplication()).grantPermissions(CAM);
		assertEquals(1, Native.checkPermission(CAM));
		assertEquals(1, Native.requestPermission(MIC));
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		// This request code must come back through onRequestPermissionsResult for Native to
		// answer; the unknown code 1234 below gets no reply.
		assertEquals(39865475, req.requestCode);
		assertArrayEquals(new String[]{ MIC }, req.requestedPermissions);
		// Grant result 0 (PERMISSION_GRANTED) maps to 1 and -1 (PERMISSION_DENIED) maps to 2, with
		// one Haxe call per permission, in order.
		activity.onRequestPermissionsResult(req.requestCode, new String[]{ CAM, MIC }, new int[]{ 0, -1 });
		assertEquals(List.of("onPermissionResult[" + CAM + ", 1]", "onPermissionResult[" + MIC + ", 2]"), received());
		activity.onRequestPermissionsResult(1234, new String[]{ CAM }, new int[]{ 0 });
		assertEquals(List.of(), received());
		Native.showAppSettings();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:" + activity.getPackageName(), i.getDataString());
	}

	@Test
	public void pickedPhotoIsUprightAndScaled() throws Exception {
		File f = new File(activity.getCacheDir(), "p.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Orientation 6 is the EXIF value for a 90 degree rotation, so the 400 x 200 image must
		// come back in portrait.
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		Native.pickPhoto(40, 30, 100, 80);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
		// receiveResult delivers through the activity's onActivityResult, which the host forwards
		// to each extension.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		JSONObject o = json("onPhotoPicked");
		Bitmap photo = decode(o.getString("photo")), thumb = decode(o.getString("thumbnail"));
		// The photo must be taller than it is wide, which proves the rotation, with no side above
		// 100; the thumbnail must be exactly 40 x 30.
		assertTrue(photo.getHeight() > photo.getWidth() && photo.getHeight() <= 100);
		assertEquals(List.of(40, 30), List.of(thumb.getWidth(), thumb.getHeight()));
		Native.pickPhoto(40, 30, 100, 80);
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled pick still answers, with null.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("onPhotoPicked[null]"), received());
	}

	static Bitmap decode(String s) {
		byte[] b = Base64.decode(s, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * Unwraps one recorded call of the form name[json] into its JSON argument, and fails unless
	 * exactly one call with that name arrived.
	 */
	JSONObject json(String name) throws Exception {
		List<String> r = received();
		assertEquals(1, r.size());
		assertTrue(r.get(0).startsWith(name + "["));
		return new JSONObject(r.get(0).substring(name.length() + 1, r.get(0).length() - 1));
	}

	JSONObject speech() throws Exception {
		return json("onSpeechRecognition");
	}

	@Test
	public void speechWithoutMicUsesRecognizerScreen() throws Exception {
		// Runs once with a word and once with an empty string; the empty result is expected to
		// report type 5 instead of 6.
		for (String word : new String[]{ "hello", "" }) {
			Native.startSpeechRecognition(7, "en");
			Intent in = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, in.getAction());
			assertEquals("en", in.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
			ArrayList<String> list = new ArrayList<>(List.of(word));
			// Without the microphone permission the recognizer screen is started, and its result
			// comes back as an activity result.
			shadowOf(activity).receiveResult(in, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, list));
			JSONObject o = speech();
			assertEquals(word.isEmpty() ? 5 : 6, o.getInt("type"));
			assertEquals(7, o.getInt("recognizerId"));
			assertEquals(word, o.optString("text"));
		}
	}

	@Test
	public void speechWithoutMicOrRecognizerScreenReportsError() throws Exception {
		// checkActivities makes starting an unresolvable intent fail, so no recognizer screen can
		// open and error type 5 is expected.
		shadowOf(activity.getApplication()).checkActivities(true);
		Native.startSpeechRecognition(7, "en");
		assertEquals(5, speech().getInt("type"));
	}

	static Bundle said(String text) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
		return b;
	}

	@Test
	public void speechWithMicUsesRecognizer() throws Exception {
		// With the microphone granted, SpeechRecognizer is used and is asked for partial results.
		shadowOf(activity.getApplication()).grantPermissions(MIC);
		Native.startSpeechRecognition(3, "en");
		ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertTrue(sr.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
		sr.triggerOnReadyForSpeech(new Bundle());
		// Ready for speech gives type 0 and marks recognition as active.
		assertEquals(0, speech().getInt("type"));
		assertTrue(Native.isSpeechRecognitionActive());
		sr.triggerOnPartialResults(said("hel"));
		JSONObject o = speech();
		// Partial results arrive as type 7; final results arrive as type 6 with the recognizer id,
		// after which recognition is no longer active.
		assertEquals(List.of(7, "hel"), List.of(o.getInt("type"), o.getString("text")));
		sr.triggerOnResults(said("hello"));
		o = speech();
		assertEquals(List.of(6, "hello", 3), List.of(o.getInt("type"), o.getString("text"), o.getInt("recognizerId")));
		assertFalse(Native.isSpeechRecognitionActive());
		// A second start is driven through the same shadow; stopping it must end recognition and
		// destroy the recognizer.
		Native.startSpeechRecognition(4, "en");
		sr.triggerOnReadyForSpeech(new Bundle());
		received();
		assertTrue(Native.isSpeechRecognitionActive());
		Native.stopSpeechRecognition();
		assertFalse(Native.isSpeechRecognitionActive());
		assertTrue(sr.isDestroyed());
	}

	@Test
	public void storePages() {
		// A resolver entry for the Play Store package, registered below only after the browser
		// fallback has been checked.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.name = "Store";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = "com.android.vending";
		Native.openAppStorePageOnGooglePlayStore("x");
		assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
		// An empty id falls back to the app's own package name.
		Native.openAppStorePageOnGooglePlayStore("");
		assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
		Native.openAppStorePageOnHuaweiAppGallery("x");
		// With no matching activity, the Huawei page starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Once the market URI resolves, the store app is targeted directly, with its package set
		// on the component.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")), ri);
		Native.openAppStorePageOnGooglePlayStore("x");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=x", i.getDataString());
		assertEquals("com.android.vending", i.getComponent().getPackageName());
	}
}
