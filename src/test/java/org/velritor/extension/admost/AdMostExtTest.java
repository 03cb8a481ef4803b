/*
 * Drives AdMostExt's rewarded-ad entry points and checks the exact Haxe calls each one yields.
 * reset destroys any loaded ad and points the static callback at haxe, because these statics
 * outlive each test.
 */
package org.velritor.extension.admost;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.velritor.example.HostTest;

public class AdMostExtTest extends HostTest {

	@Before
	public void reset() {
		AdMostExt.destroyAdmostVideo();
		AdMostExt.callback = haxe;
	}

	private void ready(String zone) {
		AdMostExt.requestRewarded(zone);
		assertEquals(List.of("onReady[" + zone + ", 0]"), received());
	}

	@Test
	public void initReportsCompletedOrFailed() {
		AdMostExt.init("app", haxe);
		assertEquals(List.of("onInitCompleted[]"), received());
		AdMostExt.init("", haxe);
		assertEquals(List.of("onInitFailed[]"), received());
	}

	@Test
	public void rewardedLoadsShowsAndReloads() {
		AdMostExt.showRewarded();
		AdMostExt.requestRewarded("z");
		AdMostExt.showRewarded();
		AdMostExt.requestRewarded("z");
		assertEquals(List.of("onReady[z, 0]"), received());
		AdMostExt.requestRewarded("z");
		// A repeated request for the zone that is already loaded is expected to answer onReady
		// with no arguments.
		assertEquals(List.of("onReady[]"), received());
		AdMostExt.showRewarded();
		assertEquals(List.of("onShown[z]", "onComplete[z]", "onDismiss[z]"), received());
		ready("z");
	}

	@Test
	public void zoneChangeEmptyZoneAndDestroyDropTheAd() {
		ready("a");
		AdMostExt.requestRewarded("b");
		// After switching to zone b, only b's onReady arrives; the show in between yields nothing.
		AdMostExt.showRewarded();
		assertEquals(List.of("onReady[b, 0]"), received());
		AdMostExt.requestRewarded("");
		AdMostExt.showRewarded();
		assertEquals(List.of(), received());
		ready("a");
		// Destroying drops the ready ad, so the show that follows is silent.
		AdMostExt.destroyAdmostVideo();
		AdMostExt.showRewarded();
		assertEquals(List.of(), received());
		ready("a");
	}
}
