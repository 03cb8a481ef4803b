/*
 * Turns {"type","sdp"} JSON into WebRTC session descriptions and applies descriptions to a peer
 * connection. Both setters pass observers that do nothing, so success and failure are never
 * reported to callers.
 */
package org.velritor.extension.webrtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class Util
{
	/**
	 * Expects "type" in canonical form, such as "offer" or "answer", plus "sdp"; a missing key or
	 * malformed JSON returns null.
	 */
	public static SessionDescription createSessionDescriptionFromJSONString (String jsonString)
	{
		try
		{
			JSONObject offerJSON = new JSONObject (jsonString);
			SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm (offerJSON.getString ("type"));
			String sdpDescription = offerJSON.getString ("sdp");
			return new SessionDescription (type, sdpDescription);
		}
		catch (JSONException e)
		{
			return null;
		}
	}


	/**
	 * Fire and forget: returns before the description is applied.
	 */
	public static void setPeerLocalDescription (PeerConnection peerConnection, SessionDescription sessionDescription)
	{
		peerConnection.setLocalDescription (new SdpObserver ()
		{
			@Override
			public void onCreateSuccess (SessionDescription sessionDescription)
			{
			}

			@Override
			public void onSetSuccess ()
			{
			}

			@Override
			public void onCreateFailure (String s)
			{
			}

			@Override
			public void onSetFailure (String s)
			{
			}
		}, sessionDescription);
	}


	/**
	 * Fire and forget like setPeerLocalDescription; Rtc calls it before creating an answer and
	 * when accepting one.
	 */
	public static void setPeerRemoteDescription (PeerConnection peerConnection, SessionDescription sessionDescription)
	{
		peerConnection.setRemoteDescription (new SdpObserver ()
		{
			@Override
			public void onCreateSuccess (SessionDescription sessionDescription)
			{
			}

			@Override
			public void onSetSuccess ()
			{
			}

			@Override
			public void onCreateFailure (String s)
			{
			}

			@Override
			public void onSetFailure (String s)
			{
			}
		}, sessionDescription);
	}
}
