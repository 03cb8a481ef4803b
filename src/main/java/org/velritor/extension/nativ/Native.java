/*
 * Bridges a Haxe program to Android device services through static methods that act on
 * Extension.mainActivity and Extension.mainContext: device and screen queries, permission checks,
 * store and settings pages, photo picking and speech recognition. Results flow back asynchronously
 * through Haxe.call1 and Haxe.call2, either from the activity callbacks near the end of the class
 * or from listeners registered on the UI thread. Static fields carry state between a request and
 * its callback, so pickPhoto must set the photo limits before onActivityResult reads them.
 * onCreate must run first to record the device id and attach the layout listener that drives
 * keyboard height events. The _enabledEvents bitmask decides which of those events are forwarded.
 */
package org.velritor.extension.nativ;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;
import org.json.JSONException;
import org.json.JSONObject;

public class Native extends Extension {
	
	// TAGS
	
	private static final String TAG = "EXTENSION-NATIVE-TRACE";
	
	// CONSTANTS
	
	public static final int NATIVE_EVENT_KEYBOARD_SIZE_CHANGE = 1;
	/**
	 * Event flags are distinct bits so they can be combined in _enabledEvents; enabling 1 and then
	 * 2 leaves the mask at 3.
	 */
	public static final int NATIVE_EVENT_TRIM_MEMORY = 1 << 1;
	
	/**
	 * checkPermission returns only UNKNOWN or GRANTED, while DENIED is reported only from
	 * onRequestPermissionsResult.
	 */
	public static final int NATIVE_PERMISSION_UNKNOWN = 0;
	public static final int NATIVE_PERMISSION_GRANTED = 1;
	public static final int NATIVE_PERMISSION_DENIED = 2;
	
	/**
	 * onActivityResult and onRequestPermissionsResult match on these codes to route each result,
	 * so they must stay distinct from each other.
	 */
	private static final int PERMISSION_REQUEST = 39865475;
	private static final int PHOTO_REQUEST = 39865476;
	private static final int SPEECH_RECOGNIZER_REQUEST_CODE = 39865477;
	
	/**
	 * Selects which store _openAppPage targets; any value other than STORE_HUAWEI_APP_GALLERY is
	 * handled as the default store.
	 */
	private static final int STORE_GOOGLE_PLAY_STORE = 0;
	private static final int STORE_HUAWEI_APP_GALLERY = 1;
	
	/**
	 * Values of the type field in the JSON sent to onSpeechRecognition, so the receiving side must
	 * use the same numbers.
	 */
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_READY_FOR_SPEECH = 0;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_BEGINNING_OF_SPEECH = 1;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_RMS_CHANGED = 2;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_BUFFER_RECEIVED = 3;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_END_OF_SPEECH = 4;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_ERROR = 5;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_RESULT = 6;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_PARTIAL_RESULT = 7;
	private static final int SPEECH_RECOGNIZER_EVENT_TYPE_EVENT = 8;
	
	// VARIABLES
	
	static private String ANDROID_ID;
	/**
	 * Reused by updateScreenSize on each call rather than reallocated; holds the last measured
	 * display size in pixels.
	 */
	static private final Point _screenSize = new Point();
	/**
	 * _screenHeight is the root view height captured once on the first layout pass, and
	 * _lastViewHeight is the latest visible frame height; both are sent together so the receiver
	 * can compare them.
	 */
	static private int _screenHeight, _lastViewHeight;
	/**
	 * Bitmask of NATIVE_EVENT_* flags; an event whose bit is clear is dropped, not queued.
	 */
	static private int _enabledEvents = 0;
	
	// photo
	static private int _thumbnailWidth, _thumbnailHeight, _maxPhotoSize, _jpegQuality;
	
	// speech recognition
	static private int _speechRecognizerId = 0;
	/**
	 * Created lazily on the UI thread by startSpeechRecognition and reused across sessions until
	 * destroySpeechRecognition or stopSpeechRecognition sets it back to null.
	 */
	static private SpeechRecognizer _speechRecognizer;
	/**
	 * Working is set when a session starts and cleared on result or error; listening is true only
	 * from onReadyForSpeech until end of speech, result, error or teardown.
	 */
	static private boolean _speechRecognizerWorking = false;
	static private boolean _speechRecognizerListening = false;
	
	// FUNCTIONS
	
	private static void _openAppPage(int store, String appId) {
		Context context = Extension.mainContext;
		String uri, packageName;
		// The scheme forms the details link, and the package name picks which resolved activity
		// may handle it.
		if (store == STORE_HUAWEI_APP_GALLERY) {
			uri = "appmarket";
			packageName = "com.huawei.appmarket";
		} else {
			uri = "market";
			packageName = "com.android.vending";
		}
		// A null or empty appId falls back to this app's own package, so callers can open their
		// own listing without knowing it.
		if (appId == null || appId.isEmpty()) {
			appId = context.getPackageName();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri + "://details?id=" + appId));
		PackageManager pm = context.getPackageManager();
		boolean storeFound = false;
		// Several apps may claim the market link; only an activity from the chosen store's package
		// is launched, with its component set explicitly so no chooser is shown.
		for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
			if (ri.activityInfo.applicationInfo.packageName.equals(packageName)) {
				ActivityInfo ai = ri.activityInfo;
				ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);
				// The store opens in its own task, and any activity above it there is cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setComponent(component);
				context.startActivity(intent);
				storeFound = true;
				break;
			}
		}
		// When the store app is not installed, the default store falls back to its https details
		// page; the other store has no fallback and the call does nothing.
		if (!storeFound && store != STORE_HUAWEI_APP_GALLERY) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
		}
	}
	
	public static int checkPermission(String permission) {
		// Below API 23 permissions are granted at install time, so GRANTED is returned without a
		// check; on newer versions a missing grant is reported as UNKNOWN.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Extension.mainActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			return NATIVE_PERMISSION_UNKNOWN;
		}
		return NATIVE_PERMISSION_GRANTED;
	}
	
	public static void destroySpeechRecognition() {
		// Recognizer calls are made on the UI thread, so the teardown is posted there and happens
		// after this method returns.
		Extension.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_speechRecognizer != null) {
					_speechRecognizerListening = false;
					_speechRecognizerWorking = false;
					// Flags are cleared before destroy, so a failing destroy still leaves the
					// state idle; the exception is swallowed and the reference dropped either way.
					try {
						_speechRecognizer.destroy();
					} catch (Exception e) {}
					_speechRecognizer = null;
				}
			}
		});
	}
	
	public static void disableNativeEvent(int event) {
		// Clearing a bit that is not set changes nothing; for example a mask of 3 with event 1
		// becomes 2.
		_enabledEvents &= ~event;
	}
	
	public static void enableNativeEvent(int event) {
		_enabledEvents |= event;
		// for keyboard we need extra work, because we need to send initial screen height
		if ((event & NATIVE_EVENT_KEYBOARD_SIZE_CHANGE) != 0 && _screenHeight > 0) {
			// Sent only once _screenHeight has been measured by the first layout pass in
			// onCreate's listener; before that, the listener's first height change sends it.
			postKeyboardHeight();
		}
	}
	
	public static int getAndroidBuildVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public static String getDeviceId() {
		return ANDROID_ID;
	}
	
	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static double getFontScale() {
		return Extension.mainActivity.getResources().getConfiguration().fontScale;
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getOsVersionName() {
		// The order of getFields() is not the order of the versions, so the name is found by value.
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				// getInt(null) reads the static constant; a field that is not an int throws and is
				// skipped, and null is returned when nothing matches the running SDK level.
				if (field.getInt(null) == Build.VERSION.SDK_INT) {
					return field.getName();
				}
			} catch (Exception e) {}
		}
		return null;
	}
	
	private static DisplayCutout getRootViewDisplayCutout() {
		// Display cutouts exist from API 28; older versions and missing insets both yield null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowInsets windowInsets = getRootViewWindowInsets();
			if (windowInsets == null) {
				return null;
			}
			return windowInsets.getDisplayCutout();
		}
		return null;
	}
	
	private static WindowInsets getRootViewWindowInsets() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Window window = Extension.mainActivity.getWindow();
			View view = window.getDecorView().getRootView();
			// getRootWindowInsets returns null while the view is not attached to a window.
			if (view == null) {
				return null;
			}
			return view.getRootWindowInsets();
		}
		return null;
	}
	
	public static int getScreenHeight() {
		// Measured again on each call, so a rotation since the last call is reflected.
		updateScreenSize();
		return _screenSize.y;
	}
	
	public static int getScreenInsetLeft() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowInsets windowInsets = getRootViewWindowInsets();
			if (windowInsets != null) {
				DisplayCutout cutout = windowInsets.getDisplayCutout();
				if (cutout == null) {
					return 0;
				}
				// The larger of the cutout safe inset and the stable inset is used; for example a
				// safe inset of 80 and a stable inset of 0 give 80. With no cutout, 0 is returned
				// even if the stable inset is not 0.
				return Math.max(cutout.getSafeInsetLeft(), windowInsets.getStableInsetLeft());
			}
		}
		return 0;
	}
	
	public static int getScreenInsetRight() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowInsets windowInsets = getRootViewWindowInsets();
			if (windowInsets != null) {
				DisplayCutout cutout = windowInsets.getDisplayCutout();
				if (cutout == null) {
					return 0;
				}
				// Same rule as the left side: the larger of the two insets, and 0 when there is no
				// cutout.
				return Math.max(cutout.getSafeInsetRight(), windowInsets.getStableInsetRight());
			}
		}
		return 0;
	}
	
	public static int getScreenWidth() {
		updateScreenSize();
		return _screenSize.x;
	}
	
	public static boolean isSpeechRecognitionActive() {
		// A destroyed recognizer counts as inactive whatever the listening flag holds.
		if (_speechRecognizer == null) {
			return false;
		}
		return _speechRecognizerListening;
	}
	
	private static void onKeyboardSizeChanged(int newHeight) {
		// Only a change in visible height is forwarded; repeated layout passes with the same frame
		// height send nothing.
		if (newHeight == _lastViewHeight) {
			return;
		}
		_lastViewHeight = newHeight;
		postKeyboardHeight();
	}
	
	public static void openAppStorePageOnGooglePlayStore(String appId) {
		_openAppPage(STORE_GOOGLE_PLAY_STORE, appId);
	}
	
	public static void openAppStorePageOnHuaweiAppGallery(String appId) {
		_openAppPage(STORE_HUAWEI_APP_GALLERY, appId);
	}
	
	/**
	 * The limits are kept in static fields because the picked image arrives later in
	 * onActivityResult, which reads them; a second call before that result overwrites them.
	 */
	public static void pickPhoto(int thumbnailWidth, int thumbnailHeight, int maxPhotoSize, int jpegQuality) {
		_thumbnailWidth = thumbnailWidth;
		_thumbnailHeight = thumbnailHeight;
		_maxPhotoSize = maxPhotoSize;
		_jpegQuality = jpegQuality;
		// API 33 and later use the system photo picker action, older versions the generic pick
		// action; the MIME type limits both to images.
		Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_PICK);
		intent.setType("image/*");
		Extension.mainActivity.startActivityForResult(intent, PHOTO_REQUEST);
	}
	
	private static void postKeyboardHeight() {
		if ((_enabledEvents & NATIVE_EVENT_KEYBOARD_SIZE_CHANGE) == 0) {
			return;
		}
		// For example a root height of 2000 and a visible frame of 1200 post (2000, 1200).
		Haxe.call2("onKeyboardSizeChanged", _screenHeight, _lastViewHeight);
	}
	
	public static void quitApplication() {
		// 1) close all activities
		Activity activity = Extension.mainActivity;
		if (activity != null) {
			// finishAffinity closes this activity and those below it in the same task before
			// System.exit ends the process, so nothing after this call runs.
			activity.finishAffinity();
		}
		// 2) kill process
		System.exit(0);
	}
	
	public static void registerNativeCallback(HaxeObject callback) {
		// Each notification in this class goes through Haxe, so this must be registered before
		// events are expected on the Haxe side.
		Haxe.callback = callback;
	}
	
	public static int requestPermission(String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The answer arrives later in onRequestPermissionsResult; the return value only tells
            // whether a request was made: 1 on API 23 and later, 0 below, where nothing is asked.
            ActivityCompat.requestPermissions(Extension.mainActivity, new String[] { permission }, PERMISSION_REQUEST);
			return 1;
		}
		return 0;
	}
	
	private static void sendSpeechRecognizerEvent(int type) {
		sendSpeechRecognizerEvent(type, null);
	}
	
	private static void sendSpeechRecognizerEvent(int type, String text) {
		try {
			JSONObject object = new JSONObject();
			object.put("type", type);
			// Each event carries the id from the last startSpeechRecognition call, which lets the
			// receiver tell sessions apart; a null text leaves the key out of the JSON.
			object.put("recognizerId", _speechRecognizerId);
			object.put("text", text);
			Haxe.call1("onSpeechRecognition", object.toString());
		} catch (JSONException e) {
			// pass
		}
	}
	
	public static void showAppSettings() {
		// Opens this app's system details screen, where the user can change permissions that were
		// denied.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", Extension.mainContext.getPackageName(), null);
		intent.setData(uri);
		Extension.mainActivity.startActivity(intent);
	}
	
	public static void startSpeechRecognition(int recognizerId, String languageCode) {
		// The id is stored first, so every event of this session, including an immediate error,
		// carries it.
		_speechRecognizerId = recognizerId;
		// 1) prepare intent
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Without a language extra the recognizer uses its default language.
		if (languageCode != null && !languageCode.isEmpty()) {
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
		}
		// 2) without record audio permission, use built-in screen
		if (checkPermission(Manifest.permission.RECORD_AUDIO) != NATIVE_PERMISSION_GRANTED) {
			// The system recognition screen returns its text in onActivityResult under
			// SPEECH_RECOGNIZER_REQUEST_CODE; a launch failure, such as no activity to handle the
			// intent, reports ERROR at once.
			try {
				_speechRecognizerWorking = true;
				Extension.mainActivity.startActivityForResult(intent, SPEECH_RECOGNIZER_REQUEST_CODE);
			} catch (Exception e) {
				_speechRecognizerWorking = false;
				sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_ERROR);
			}
			return;
		}
		// 3) use device api
		Extension.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Partial results are requested only on this path; they return through
				// onPartialResults as PARTIAL_RESULT events.
				intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
				SpeechRecognizer recognizer = _speechRecognizer;
				// The listener is attached once, when the recognizer is created; later calls reuse
				// both.
				if (recognizer == null) {
					recognizer = SpeechRecognizer.createSpeechRecognizer(Extension.mainContext);
					recognizer.setRecognitionListener(new RecognitionListener() {
						@Override
						public void onBeginningOfSpeech() {
							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_BEGINNING_OF_SPEECH);
						}
						@Override
						public void onBufferReceived(byte[] buffer) {
							// pass
						}
						@Override
						public void onEndOfSpeech() {
							_speechRecognizerListening = false;
							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_END_OF_SPEECH);
						}
						@Override
						public void onError(int error) {
							_speechRecognizerWorking = false;
							_speechRecognizerListening = false;
							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_ERROR);
						}
						@Override
						public void onEvent(int eventType, Bundle params) {
							// pass
						}
						@Override
						public void onPartialResults(Bundle partialResults) {
							if (partialResults != null) {
								ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
								if (list != null && !list.isEmpty()) {
									// Only the first entry is sent, and an empty string sends
									// nothing.
									String text = list.get(0);
									if (!text.isEmpty()) {
										sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_PARTIAL_RESULT, text);
									}
								}
							}
						}
						@Override
						public void onReadyForSpeech(Bundle params) {
							_speechRecognizerListening = true;
							sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_READY_FOR_SPEECH);
						}
						@Override
						public void onResults(Bundle results) {
							if (results != null) {
								ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
								if (list != null && !list.isEmpty()) {
									String text = list.get(0);
									if (!text.isEmpty()) {
										sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_RESULT, text);
									}
								}
							}
							// A result with no usable text ends the session without any event,
							// whereas the activity path reports ERROR in that case.
							_speechRecognizerWorking = false;
							_speechRecognizerListening = false;
						}
						@Override
						public void onRmsChanged(float rmsdB) {
							// pass
						}
					});
					_speechRecognizer = recognizer;
				}
				// A session still in progress is cancelled before restarting, so one recognizer
				// does not run two sessions at once.
				if (_speechRecognizerWorking) {
					recognizer.cancel();
				}
				try {
					// The flag is set before startListening so a synchronous failure can be undone
					// in the catch, which also reports ERROR.
					_speechRecognizerWorking = true;
					recognizer.startListening(intent);
				} catch (Exception e) {
					_speechRecognizerWorking = false;
					_speechRecognizerListening = false;
					sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_ERROR);
				}
			}
		});
	}
	
	public static void stopSpeechRecognition() {
		// Tears the recognizer down rather than just stopping it, so the next start builds a new
		// one and registers the listener again.
		Extension.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_speechRecognizer != null) {
					try {
						_speechRecognizer.destroy();
					} catch (Exception e) {
						// pass
					}
					_speechRecognizer = null;
					_speechRecognizerListening = false;
					_speechRecognizerWorking = false;
				}
			}
		});
	}
	
	private static void updateScreenSize() {
		Point point = new Point();
		// getDefaultDisplay with getSize reports the app's usable area, which can exclude system
		// decorations, rather than the raw panel size.
		WindowManager windowManager = (WindowManager) Extension.mainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getSize(point);
		// getSize already gives the size in the current rotation, so it is stored as is.
		_screenSize.x = point.x;
		_screenSize.y = point.y;
	}
	
	// CALLBACKS
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Util decodes the picked Uri with _maxPhotoSize, a thumbnail is made at the stored size,
		// and both are JPEG-compressed at _jpegQuality and sent as Base64 strings in one JSON
		// object.
		if (requestCode == PHOTO_REQUEST) {
			boolean result = false;
			try {
				if (resultCode == Activity.RESULT_OK) {
					// Any exception while decoding, compressing or building the JSON is caught
					// below and ends as a failed pick.
					Bitmap photo = Util.decodeBitmapAndApplyExifRotation(data.getData(), _maxPhotoSize);
					if (photo != null) {
						Bitmap thumbnail = Util.createThumbnail(photo, _thumbnailWidth, _thumbnailHeight);
						if (thumbnail != null) {
							ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
							ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
							// Both encodings must succeed; the photo is not compressed if the
							// thumbnail fails, and a false from either leaves the failure path to
							// report.
							if (thumbnail.compress(Bitmap.CompressFormat.JPEG, _jpegQuality, thumbnailStream) && photo.compress(Bitmap.CompressFormat.JPEG, _jpegQuality, photoStream)) {
								JSONObject object = new JSONObject();
								object.put("thumbnail", Base64.encodeToString(thumbnailStream.toByteArray(), Base64.NO_WRAP));
								object.put("photo", Base64.encodeToString(photoStream.toByteArray(), Base64.NO_WRAP));
								Haxe.call1("onPhotoPicked", object.toString());
								result = true;
							}
							// Bitmaps are recycled once their bytes are copied out, whether or not
							// the send succeeded; after an exception they are left to the garbage
							// collector.
							thumbnail.recycle();
						}
						photo.recycle();
					}
				}
			} catch (Exception e) {}
			// Cancellation, a decode or compress failure and an exception all end in one
			// onPhotoPicked call with null instead of no reply.
			if (!result) {
				Haxe.call1("onPhotoPicked", null);
			}
		} else if (requestCode == SPEECH_RECOGNIZER_REQUEST_CODE) {
			boolean result = false;
			// Result of the system recognition screen used without RECORD_AUDIO; cancellation,
			// missing data or empty text becomes an ERROR event.
			if (data != null && resultCode == Activity.RESULT_OK) {
				ArrayList<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (list != null && !list.isEmpty()) {
					String text = list.get(0);
					if (!text.isEmpty()) {
						sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_RESULT, text);
						result = true;
					}
				}
			}
			if (!result) {
				sendSpeechRecognizerEvent(SPEECH_RECOGNIZER_EVENT_TYPE_ERROR);
			}
		}
		return true;
	}
	
	@SuppressLint("HardwareIds")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// calculate max height
		Activity activity = Extension.mainActivity;
		// The listener runs on every layout pass, so its work must stay small.
		Window window = activity.getWindow();
		View rootView = window.getDecorView().getRootView();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The first measured root height is kept as the full screen height and is not
				// updated later, for example on rotation.
				if (_screenHeight == 0) {
					_screenHeight = rootView.getHeight();
				}
				Rect r = new Rect();
        		// peekDecorView returns null until the decor view exists, in which case this pass
        		// is skipped.
        		View view = window.peekDecorView();
        		if (view != null) {
            		view.getWindowVisibleDisplayFrame(r);
					// The visible frame height is filtered by onKeyboardSizeChanged, which ignores
					// unchanged values.
					onKeyboardSizeChanged(r.height());
        		}
			}
		});
		// save device id on load
		ANDROID_ID = Settings.Secure.getString(Extension.mainContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	@Override
	public void onDestroy() {
		// pass
	}
	
	@Override
	public void onPause() {
		// pass
	}
	
	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each permission is reported separately as GRANTED or DENIED, with grantResults indexed
		// in step with permissions; an empty array, as after an interrupted request, sends
		// nothing.
		if (requestCode == PERMISSION_REQUEST && permissions.length > 0) {
			for (int i = 0; i < permissions.length; i++) {
				Haxe.call2("onPermissionResult", permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? NATIVE_PERMISSION_GRANTED : NATIVE_PERMISSION_DENIED);	
			}
		}
		return true;
	}
	
	@Override
	public void onRestart() {
		// pass
	}
	
	@Override
	public void onResume() {
		// pass
	}
	
	@Override
	public void onStart() {
		// pass
	}
	
	@Override
	public void onStop() {
		// pass
    }
	
	@Override
	public void onTrimMemory(int level) {
		// The base class runs first, then the level is forwarded only when
		// NATIVE_EVENT_TRIM_MEMORY is enabled.
		super.onTrimMemory(level);
		if ((_enabledEvents & NATIVE_EVENT_TRIM_MEMORY) != 0) {
			Haxe.call1("onTrimMemory", level);
		}
	}
}
