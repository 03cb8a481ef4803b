/*
 * Connects the AdMost SDK to Haxe code: it initializes the SDK, keeps one rewarded video ad for
 * one zone, and forwards each SDK event to the Haxe callback by name. Static fields hold the ad,
 * its zone and a status code. The listener callbacks and the request, show and destroy methods all
 * read and write these fields. init stores the callback that every forwarded event uses, so it has
 * to run before events arrive. The usual order is init, then requestRewarded, then waiting for
 * onReady, then showRewarded.
 */
package org.velritor.extension.admost;

import admost.sdk.AdMostInterstitial;
import admost.sdk.base.AdMost;
import admost.sdk.base.AdMostConfiguration;
import admost.sdk.listener.AdMostAdListener;
import admost.sdk.listener.AdMostInitListener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

public class AdMostExt extends Extension {

	public static String admostAppId;
	public static String rewardedVideoZoneId;
	public static final String TAG = "ADMOST-TRACE";
	public static HaxeObject callback = null;

	public static void callHaxe0(final String name)
	{
		callHaxe(name, new Object[0]);
	}

	public static void callHaxe1(final String name, final Object p1)
	{
		callHaxe(name, new Object[]{ p1 });
	}

	public static void callHaxe2(final String name, final Object p1, final Object p2)
	{
		callHaxe(name, new Object[]{ p1, p2 });
	}

	public static void callHaxe3(final String name, final Object p1, final Object p2, final Object p3)
	{
		callHaxe(name, new Object[]{ p1, p2, p3 });
	}

	/**
	 * The call is posted to callbackHandler instead of made directly, so Haxe receives it on that
	 * handler's thread rather than on the SDK's thread. callback has to be set by init before the
	 * posted task runs.
	 */
	public static void callHaxe(final String name, final Object[] params)
	{
		callbackHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.call(name, params);
			}
		});
	}

	static AdMostInterstitial rewardedVideo;
	static final int AD_NOT_REQUESTED = 0;
	static final int AD_REQUESTED = 1;
	static final int AD_READY = 2;
	static final int AD_SHOWN = 3;
	static final int AD_COMPLETED = 4;
	/**
	 * Status of rewardedVideo: AD_REQUESTED is set just before refreshAd, AD_READY and AD_SHOWN
	 * come from listener events, and complete, dismiss, fail or destroy set it back to
	 * AD_NOT_REQUESTED.
	 */
	static int adStatus = AD_NOT_REQUESTED;
	public AdMostExt() {
	}



	public static void init(String appId, HaxeObject cb) {
		admostAppId = appId;
		callback = cb;
		AdMostConfiguration.Builder configurationBuilder = new AdMostConfiguration.Builder(mainActivity, admostAppId);
		configurationBuilder.setSubjectToGDPR(false);
		configurationBuilder.setUserConsent(true);
		configurationBuilder.setSubjectToCCPA(false);
		configurationBuilder.showUIWarningsForDebuggableBuild(false);
		AdMost.getInstance().init(configurationBuilder.build(), new AdMostInitListener(){

			@Override
			public void onInitCompleted() {
				callHaxe0("onInitCompleted");
			}

			@Override
			public void onInitFailed(int errorCode) {
				callHaxe0("onInitFailed");
			}
		});
	}

	public static void requestRewarded(String zoneId) {
		// A null or empty zone destroys any existing ad and returns without making a request.
		if (zoneId == null || zoneId.length() == 0) {
			if (rewardedVideo != null) {
				adStatus = AD_NOT_REQUESTED;
				rewardedVideo.destroy();
				rewardedVideo = null;
			}
			return;
		}
		// Changing to another zone destroys the old ad and resets the status, so the switch below
		// sends a new request for the new zone.
		if (rewardedVideo != null && !zoneId.equals(rewardedVideoZoneId)) {
			// force clean
			adStatus = AD_NOT_REQUESTED;
			rewardedVideo.destroy();
			rewardedVideo = null;
		}
		rewardedVideoZoneId = zoneId;
		if (rewardedVideo == null) {
			rewardedVideo = new AdMostInterstitial(mainActivity, zoneId, new AdMostAdListener(){
				@Override
				public void onClicked(final String zoneId) {
					callHaxe1("onClicked", zoneId);
				}
				@Override
				public void onComplete(final String zoneId) {
					callHaxe1("onComplete", zoneId);
					adStatus = AD_NOT_REQUESTED;
				}
				@Override
				public void onDismiss(final String zoneId) {
					adStatus = AD_NOT_REQUESTED;
					callHaxe1("onDismiss", zoneId);
				}
				@Override
				public void onFail(final int errorCode) {
					adStatus = AD_NOT_REQUESTED;
					callHaxe1("onFail", errorCode);
				}
				@Override
				public void onReady(final String zoneId, final int countryId) {
					adStatus = AD_READY;
					callHaxe2("onReady", zoneId, countryId);
				}
				@Override
				public void onShown(final String zoneId) {
					adStatus = AD_SHOWN;
					callHaxe1("onShown", zoneId);
				}
				@Override
				public void onStatusChanged(final int statusCode) {
					callHaxe1("onStatusChanged", statusCode);
				}
			});
		}
		// Example: two quick calls for one zone. The first call sets AD_REQUESTED and refreshes.
		// The second finds AD_REQUESTED and does nothing, so the ad is not requested twice.
		switch(adStatus) {
			case AD_REQUESTED:
			{
				// a request is already pending
			}
			break;
			case AD_READY:
			{
				// Here onReady is sent again with no arguments, while the listener's onReady
				// passes a zone id and a country id.
				callHaxe0("onReady");
			}
			break;
			default:
			{
				adStatus = AD_REQUESTED;
				rewardedVideo.refreshAd(false);
			}
		}
	}

	public static void showRewarded() {
		// Returns silently with no callback unless an ad exists and is ready.
		if (rewardedVideo == null || adStatus != AD_READY) {
			return;
		}

		rewardedVideo.show();
	}

	public static void destroyAdmostVideo() {
		if (rewardedVideo != null) {
			adStatus = AD_NOT_REQUESTED;
			rewardedVideo.destroy();
			rewardedVideo = null;
		}
	}

	/**
	 * The lifecycle hooks below do nothing, and both boolean hooks return true.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	@SuppressLint("HardwareIds")
	public void onCreate(Bundle savedInstanceState) {
	}
	

	@Override
	public void onDestroy() {}

	@Override
	public void onPause() {}

	@Override
	public boolean onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		return true;
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}
}
