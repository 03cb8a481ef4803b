package admost.sdk.listener;

/**
 * Stands in for the ad network's SDK: told when the SDK is ready.
 */
public interface AdMostInitListener {

	void onInitCompleted();

	void onInitFailed(int errorCode);
}
