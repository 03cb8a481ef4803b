package admost.sdk.base;

import android.os.Handler;
import android.os.Looper;

import admost.sdk.listener.AdMostInitListener;

/**
 * Stands in for the ad network's SDK: no ad network is reached. It answers on the main looper,
 * after the call returns, as the SDK answers later on the main thread.
 */
public class AdMost {

	public static final int INIT_FAILED_NO_APP_ID = 1;

	private static final AdMost instance = new AdMost();

	public static AdMost getInstance() {
		return instance;
	}

	public void init(final AdMostConfiguration configuration, final AdMostInitListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (configuration.appId == null || configuration.appId.isEmpty()) {
					listener.onInitFailed(INIT_FAILED_NO_APP_ID);
				} else {
					listener.onInitCompleted();
				}
			}
		});
	}
}
