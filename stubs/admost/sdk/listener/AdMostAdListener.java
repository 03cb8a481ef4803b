package admost.sdk.listener;

/**
 * Stands in for the ad network's SDK: told of an ad's progress.
 */
public interface AdMostAdListener {

	void onClicked(String zoneId);

	void onComplete(String zoneId);

	void onDismiss(String zoneId);

	void onFail(int errorCode);

	void onReady(String zoneId, int countryId);

	void onShown(String zoneId);

	void onStatusChanged(int statusCode);
}
