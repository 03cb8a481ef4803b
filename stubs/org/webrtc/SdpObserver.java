package org.webrtc;

/**
 * Stands in for the WebRTC engine: told how creating or setting a session description went.
 */
public interface SdpObserver {

	void onCreateSuccess(SessionDescription sessionDescription);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
