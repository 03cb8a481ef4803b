package admost.sdk.base;

import android.app.Activity;

/**
 * Stands in for the ad network's SDK: the settings handed to AdMost.init. The consent flags
 * matter only to a real ad network, so this keeps just the app id.
 */
public class AdMostConfiguration {

	final String appId;

	AdMostConfiguration(String appId) {
		this.appId = appId;
	}

	public static class Builder {

		private final String appId;

		public Builder(Activity activity, String appId) {
			this.appId = appId;
		}

		public Builder setSubjectToGDPR(boolean subject) {
			return this;
		}

		public Builder setUserConsent(boolean consent) {
			return this;
		}

		public Builder setSubjectToCCPA(boolean subject) {
			return this;
		}

		public Builder showUIWarningsForDebuggableBuild(boolean show) {
			return this;
		}

		public AdMostConfiguration build() {
			return new AdMostConfiguration(appId);
		}
	}
}
