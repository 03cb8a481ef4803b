package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Stands in for the Haxe game's host: the host creates each Extension, sets these statics and
 * forwards the activity's lifecycle, results and trim-memory calls to it.
 */
public class Extension {

	public static Activity mainActivity;
	public static Context mainContext;
	public static Handler callbackHandler;

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {}

	public void onStart() {}

	public void onRestart() {}

	public void onResume() {}

	public void onPause() {}

	public void onStop() {}

	public void onDestroy() {}

	public void onTrimMemory(int level) {}
}
