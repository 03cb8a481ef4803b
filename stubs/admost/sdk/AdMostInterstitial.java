package admost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import admost.sdk.listener.AdMostAdListener;

/**
 * Stands in for the ad network's SDK: a full-screen ad that loads at once and plays to its end
 * when shown. It answers on the main looper, after the call returns, and not after destroy.
 */
public class AdMostInterstitial {

	// This stand-in serves every zone as one country.
	public static final int COUNTRY_ID = 0;

	private final String zoneId;
	private final AdMostAdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean loaded = false;
	private boolean destroyed = false;

	public AdMostInterstitial(Activity activity, String zoneId, AdMostAdListener listener) {
		this.zoneId = zoneId;
		this.listener = listener;
	}

	public void refreshAd(boolean forceRefresh) {
		post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				listener.onReady(zoneId, COUNTRY_ID);
			}
		});
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onShown(zoneId);
				listener.onComplete(zoneId);
				listener.onDismiss(zoneId);
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}

	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					answer.run();
				}
			}
		});
	}
}
