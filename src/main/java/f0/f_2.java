package f0;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

/**
 * Permission checks and requests shared by the extensions.
 */
public final class f_2 {

	/**
	 * Native's PERMISSION_REQUEST, so that Native.onRequestPermissionsResult answers the request.
	 */
	private static final int NATIVE_PERMISSION_REQUEST = 39865475;

	private f_2() {}

	public static int a(Context context) {
		return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
	}

	public static int z(Context context) {
		return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
	}

	public static int D(Context context) {
		return context.checkSelfPermission(Manifest.permission.BLUETOOTH);
	}

	public static void o(int requestCode, Activity activity, String[] permissions) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static void p(Activity activity, String[] permissions) {
		o(NATIVE_PERMISSION_REQUEST, activity, permissions);
	}
}
