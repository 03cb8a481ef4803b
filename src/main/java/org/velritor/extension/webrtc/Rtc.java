/*
 * Holds one audio-only WebRTC peer connection and exchanges its signaling with the script layer as
 * JSON strings. createPeerConnection must run first: it parses the JSON configuration, builds the
 * factory and connection, and adds a local microphone track. Offers, answers and ICE candidates
 * come in through the public methods and go out as "onOffer", "onAnswer" and "onIceCandidate"
 * callbacks; closed connections are reported as "onRtcError". Before createPeerConnection or after
 * dispose the connection is null, so signaling methods return ERROR or do nothing.
 */
package org.velritor.extension.webrtc;

import java.util.LinkedList;

import org.velritor.extension.Extension;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

public class Rtc implements PeerConnection.Observer
{
	/**
	 * Return codes shared with WebRtcExt: ERROR when there is no connection or the configuration
	 * fails to parse, SUCCESS once a request has been handed to WebRTC.
	 */
	public static final int PENDING = 1;
	public static final int ERROR = -1;
	public static final int SUCCESS = 0;

	public static final int WEBRTC_ERROR_NONE = 0;
	public static final int WEBRTC_ERROR_CLOSED = 1;

	public static final int CALL_TYPE_AUDIO = 0x1;
	public static final int CALL_TYPE_VIDEO = 0x2;



	/**
	 * Set by getRTCConfiguration when the policy is "relay" and read by onIceCandidate to drop
	 * every other candidate.
	 */
	private boolean onlyRelay = false;
	private PeerConnectionFactory factory;
	private RTCAudioManager audioManager;
	private PeerConnection peerConnection;

	private MediaConstraints sdpMediaConstraints;
	private MediaConstraints audioConstraints;

	private AudioSource audioSource;
	private AudioTrack localAudioTrack;
	/**
	 * Captured in onTrack; stays null until the remote side's track arrives, so enableSpeaker does
	 * nothing before then.
	 */
	private MediaStreamTrack remoteAudioTrack;


	/**
	 * Posts the call to Extension.callbackHandler so the script callback runs on that handler's
	 * thread rather than on the caller's, which for observer methods is a WebRTC thread.
	 */
	public static void callHaxe (final String name, final Object[] params)
	{
		Extension.callbackHandler.post (new Runnable ()
		{
			@Override
			public void run ()
			{
				WebRtcExt.callback.call (name, params);
			}
		});
	}


	public static void callHaxe0 (String name)
	{
		callHaxe (name, new Object[] {});
	}


	public static void callHaxe1 (String name, Object param1)
	{
		callHaxe (name, new Object[] { param1 });
	}


	public static void callHaxe2 (String name, Object param1, Object param2)
	{
		callHaxe (name, new Object[] { param1, param2 });
	}


	public static void callHaxe3 (String name, Object param1, Object param2, Object param3)
	{
		callHaxe (name, new Object[] { param1, param2, param3 });
	}


	/**
	 * Built lazily by createPeerConnection; the audio values are read from WebRtcExt's static
	 * config at this moment, so setAudioConfig only affects an Rtc whose constraints are not yet
	 * built. With the defaults this yields channelCount "1", sampleRate "12000", sampleSize "16".
	 */
	private void init ()
	{
		sdpMediaConstraints = new MediaConstraints ();
		sdpMediaConstraints.mandatory.add (new MediaConstraints.KeyValuePair ("OfferToReceiveAudio", "true"));

		audioConstraints = new MediaConstraints ();
		audioConstraints.mandatory.add (new MediaConstraints.KeyValuePair ("channelCount", Integer.toString (WebRtcExt.audioChannelCount)));
		audioConstraints.mandatory.add (new MediaConstraints.KeyValuePair ("sampleRate", Integer.toString (WebRtcExt.audioSampleRate)));
		audioConstraints.mandatory.add (new MediaConstraints.KeyValuePair ("sampleSize", Integer.toString (WebRtcExt.audioSampleSize)));
		audioConstraints.mandatory.add (new MediaConstraints.KeyValuePair ("volume", "1"));

		audioConstraints.optional.add (new MediaConstraints.KeyValuePair ("googNoiseSuppression", "true"));
		audioConstraints.optional.add (new MediaConstraints.KeyValuePair ("googEchoCancellation", "true"));

		audioConstraints.optional.add (new MediaConstraints.KeyValuePair ("echoCancellation", "true"));
		audioConstraints.optional.add (new MediaConstraints.KeyValuePair ("noiseSuppression", "true"));
	}


	/**
	 * Expects the JSON shape that onAnswer emits; setting the description is asynchronous and its
	 * outcome goes to a no-op observer, so a bad answer fails silently.
	 */
	public void acceptAnswer (String callInfo)
	{
		if (peerConnection == null)
		{
			return;
		}
		SessionDescription offerSdp = Util.createSessionDescriptionFromJSONString (callInfo);
		Util.setPeerRemoteDescription (peerConnection, offerSdp);
	}


	/**
	 * Reads the same keys that onIceCandidate writes; a missing key or malformed JSON throws
	 * JSONException and the candidate is dropped without notice.
	 */
	public void addIceCandidate (String iceCandidate)
	{
		if (peerConnection == null)
		{
			return;
		}
		JSONObject json;

		try
		{
			json = new JSONObject (iceCandidate);
			String sdpMid = json.getString ("sdpMid");
			int sdpMLineIndex = json.getInt ("sdpMLineIndex");
			String candidate = json.getString ("candidate");

			IceCandidate ice = new IceCandidate (sdpMid, sdpMLineIndex, candidate);
			peerConnection.addIceCandidate (ice);
		}
		catch (JSONException e)
		{
		}
	}


	/**
	 * Applies the remote offer, then asks for an answer; SUCCESS only means the request was
	 * issued, and the answer arrives later through the "onAnswer" callback as {"type","sdp"} JSON.
	 */
	public int createAnswer (String offer)
	{
		if (peerConnection == null)
		{
			return ERROR;
		}
		SessionDescription offerSdp = Util.createSessionDescriptionFromJSONString (offer);
		Util.setPeerRemoteDescription (peerConnection, offerSdp);

		// The callback uses this local copy, so it acts on the connection that existed at call
		// time even if dispose clears the field meanwhile.
		final PeerConnection peerConnection = this.peerConnection;
		peerConnection.createAnswer (new SdpObserver ()
		{
			@Override
			public void onCreateSuccess (SessionDescription sessionDescription)
			{
				// The answer becomes the local description before it is sent to the script layer;
				// creation failures are ignored, so no callback fires in that case.
				Util.setPeerLocalDescription (peerConnection, sessionDescription);

				JSONObject json = new JSONObject ();
				try
				{
					json.put ("type", sessionDescription.type.canonicalForm ());
					json.put ("sdp", sessionDescription.description);
					Rtc.callHaxe1 ("onAnswer", json.toString ());									
				}
				catch(JSONException e)
				{
				}				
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
		}, sdpMediaConstraints);

		return SUCCESS;
	}


	/**
	 * Same flow as createAnswer without a remote description first; the offer reaches the script
	 * layer through "onOffer".
	 */
	public int createOffer ()
	{
		if (peerConnection == null)
		{
			return ERROR;
		}
		final PeerConnection peerConnection = this.peerConnection;
		peerConnection.createOffer (new SdpObserver ()
		{
			@Override
			public void onCreateSuccess (SessionDescription sessionDescription)
			{
				Util.setPeerLocalDescription (peerConnection, sessionDescription);

				JSONObject json = new JSONObject ();
				try
				{
					json.put ("type", sessionDescription.type.canonicalForm ());
					json.put ("sdp", sessionDescription.description);
					Rtc.callHaxe1 ("onOffer", json.toString ());									
				}
				catch(JSONException e)
				{
				}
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
		}, sdpMediaConstraints);

		return SUCCESS;
	}


	public int createPeerConnection (final int type, String configuration)
	{
		// audioConstraints doubles as the flag that init has run.
		if (audioConstraints == null)
		{
			init ();
		}

		PeerConnection.RTCConfiguration conf = getRTCConfiguration (configuration);
		// A null configuration returns ERROR before any factory or audio manager is created.
		if (conf == null)
		{
			return ERROR;
		}

		// The audio manager is created and started on the UI thread asynchronously, so it may not
		// be running yet when this method returns.
		Extension.mainActivity.runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				audioManager = RTCAudioManager.create (Extension.mainContext);
				audioManager.start ();
			}
		});

		factory = getFactory ();
		// This object is the observer, so the callbacks below fire for this connection.
		peerConnection = factory.createPeerConnection (conf, this);
		if (peerConnection == null)
		{
			factory.dispose ();
			factory = null;
			return ERROR;
		}
		// The local track is built from the audio constraints and added to the connection so the
		// offer or answer carries outgoing audio.
		audioSource = factory.createAudioSource (audioConstraints);
		localAudioTrack = factory.createAudioTrack ("GAMYUNa0", audioSource);
		peerConnection.addTrack (localAudioTrack);
		return SUCCESS;
	}


	/**
	 * Releases the connection, which also releases the remote track that it received, before the
	 * local track, source and factory that it uses. Any exception from these releases is swallowed
	 * so the fields are still cleared below. Safe to call more than once.
	 */
	public void dispose ()
	{
		try
		{
			if (peerConnection != null)
			{
				peerConnection.close ();
				peerConnection.dispose ();
			}
			if (localAudioTrack != null)
			{
				localAudioTrack.dispose ();
			}
			if (audioSource != null)
			{
				audioSource.dispose ();
			}
			if (factory != null)
			{
				factory.dispose ();
			}
		}
		catch (Exception e)
		{
		}

		if (audioManager != null)
		{
			final RTCAudioManager audioManager = this.audioManager;
			this.audioManager = null;
			Extension.mainActivity.runOnUiThread (new Runnable ()
			{
				@Override
				public void run ()
				{
					audioManager.stop ();
				}
			});
		}

		audioSource = null;
		peerConnection = null;
		localAudioTrack = null;
		remoteAudioTrack = null;
		factory = null;
	}


	public void enableMicrophone (boolean enable)
	{
		if (localAudioTrack != null)
		{
			localAudioTrack.setEnabled (enable);
		}
	}


	public void enableSpeaker (boolean enable)
	{
		if (remoteAudioTrack != null)
		{
			remoteAudioTrack.setEnabled (enable);
		}
	}


	/**
	 * Turns off the hardware echo canceler and noise suppressor, leaving echo and noise handling
	 * to the software options in audioConstraints. PeerConnectionFactory.initialize runs on each
	 * call.
	 */
	public PeerConnectionFactory getFactory ()
	{
		final JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder (Extension.mainContext)
				.setUseHardwareAcousticEchoCanceler (false)
				.setUseHardwareNoiseSuppressor (false)
				.createAudioDeviceModule ();

		PeerConnectionFactory.initialize (PeerConnectionFactory.InitializationOptions.builder (Extension.mainContext).createInitializationOptions ());

		PeerConnectionFactory pcf = PeerConnectionFactory.builder ().setAudioDeviceModule (adm).createPeerConnectionFactory ();
		adm.release ();
		return pcf;
	}


	/**
	 * Each entry may give a "urls" array or a single "url"; one IceServer is made per URL, all
	 * sharing the entry's username and credential, each defaulting to "". For example
	 * {"urls":["stun:a","turn:b"],"username":"u"} gives two servers, both with user "u" and
	 * password "". An entry with neither key adds nothing.
	 */
	public LinkedList<PeerConnection.IceServer> getIceServers (JSONArray iceServers)
	{
		LinkedList<PeerConnection.IceServer> peerIceServers = new LinkedList<> ();
		try
		{

			if (iceServers != null)
			{
				for (int i = 0; i < iceServers.length (); i++)
				{
					JSONObject iceServerInfo = iceServers.getJSONObject (i);
					JSONArray urls = iceServerInfo.has ("urls") ? iceServerInfo.getJSONArray ("urls") : null;
					String credential = iceServerInfo.has ("credential") ? iceServerInfo.getString ("credential") : "";
					String username = iceServerInfo.has ("username") ? iceServerInfo.getString ("username") : "";

					if (urls != null)
					{
						for (int j = 0; j < urls.length (); j++)
						{
							String url = urls.getString (j);
							peerIceServers.add (PeerConnection.IceServer.builder (url).setUsername (username).setPassword (credential).createIceServer ());
						}
					}
					else if (iceServerInfo.has ("url"))
					{
						String url = iceServerInfo.getString ("url");
						peerIceServers.add (PeerConnection.IceServer.builder (url).setUsername (username).setPassword (credential).createIceServer ());
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace ();
		}
		return peerIceServers;
	}


	/**
	 * Needs an "iceServers" array; if it is missing or the JSON is malformed, peers stays null and
	 * null is returned, which makes createPeerConnection return ERROR. An empty array still yields
	 * a configuration, with no servers.
	 */
	public PeerConnection.RTCConfiguration getRTCConfiguration (String json)
	{
		LinkedList<PeerConnection.IceServer> peers = null;
		PeerConnection.IceTransportsType type = PeerConnection.IceTransportsType.ALL;
		// Reset first so a relay policy from an earlier call does not carry over.
		onlyRelay = false;

		try
		{
			JSONObject obj = new JSONObject (json);
			peers = getIceServers (obj.getJSONArray ("iceServers"));
			if (obj.has ("iceTransportPolicy"))
			{
				String val = obj.getString ("iceTransportPolicy");
				// Only "relay", in any case, restricts ICE to relay candidates; any other value
				// keeps ALL.
				if ("relay".equalsIgnoreCase (val))
				{
					onlyRelay = true;
					type = PeerConnection.IceTransportsType.RELAY;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace ();
		}

		if (peers == null)
		{
			return null;
		}

		PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration (peers);
		conf.iceTransportsType = type;
		conf.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
		return conf;
	}

	public boolean isConnected() {
		// A missing connection is treated as NEW, so this is false before createPeerConnection and
		// after dispose.
		return (peerConnection != null ? peerConnection.connectionState() : PeerConnection.PeerConnectionState.NEW) == PeerConnection.PeerConnectionState.CONNECTED;
	}

	/**
	 * Returns true when there is no track; disableMicrophoneAndSpeaker saves this value, so
	 * restoring later leaves the wish set to enabled.
	 */
	public boolean isMicrophoneEnabled() {
		return localAudioTrack != null ? localAudioTrack.enabled() : true;
	}

	public boolean isSpeakerEnabled() {
		return remoteAudioTrack != null ? remoteAudioTrack.enabled() : true;
	}

	@Override
	public void onAddStream (MediaStream mediaStream)
	{
	}


	@Override
	public void onAddTrack (RtpReceiver rtpReceiver, MediaStream[] mediaStreams)
	{
	}


	@Override
	public void onConnectionChange (PeerConnection.PeerConnectionState newState)
	{
		// A disconnect or failure is reported the same as a close, each with the single code
		// WEBRTC_ERROR_CLOSED.
		if (newState == PeerConnection.PeerConnectionState.CLOSED || newState == PeerConnection.PeerConnectionState.DISCONNECTED || newState == PeerConnection.PeerConnectionState.FAILED) {
			callHaxe1 ("onRtcError", WEBRTC_ERROR_CLOSED);
		}
	}


	@Override
	public void onDataChannel (DataChannel dataChannel)
	{
	}


	/**
	 * Serializes the candidate in the shape addIceCandidate reads, so the peer can feed it back
	 * unchanged.
	 */
	@Override
	public void onIceCandidate (IceCandidate iceCandidate)
	{
		JSONObject json = new JSONObject ();
		try
		{
			json.put ("sdpMid", iceCandidate.sdpMid);
			json.put ("sdpMLineIndex", iceCandidate.sdpMLineIndex);
			json.put ("candidate", iceCandidate.sdp);
			// Under the relay policy, a candidate line containing "relay" in any case, such as
			// "... typ relay ...", is sent, while "... typ host ..." is dropped.
			if (onlyRelay && !iceCandidate.sdp.toLowerCase ().contains ("relay"))
			{
				return;
			}
			Rtc.callHaxe1 ("onIceCandidate", json.toString ());
		}
		catch (JSONException e)
		{
		}
	}


	@Override
	public void onIceCandidatesRemoved (IceCandidate[] iceCandidates)
	{
	}


	@Override
	public void onIceConnectionChange (PeerConnection.IceConnectionState connectionState)
	{
	}


	@Override
	public void onIceConnectionReceivingChange (boolean b)
	{
	}


	@Override
	public void onIceGatheringChange (PeerConnection.IceGatheringState gatheringState)
	{
	}


	@Override
	public void onRemoveStream (MediaStream mediaStream)
	{
	}


	@Override
	public void onRenegotiationNeeded ()
	{
	}


	// Delegates to the observer interface's default implementation.
	@Override
	public final void onSelectedCandidatePairChanged (CandidatePairChangeEvent event)
	{
		PeerConnection.Observer.super.onSelectedCandidatePairChanged (event);
	}


	@Override
	public void onSignalingChange (PeerConnection.SignalingState signalingState)
	{
	}


	@Override
	public void onStandardizedIceConnectionChange (PeerConnection.IceConnectionState newState)
	{
	}


	/**
	 * Stores the remote receiver's track for enableSpeaker and isSpeakerEnabled; if several tracks
	 * arrive, the last one wins.
	 */
	@Override
	public void onTrack (RtpTransceiver transceiver)
	{
		if (peerConnection == null)
		{
			return;
		}
		remoteAudioTrack = transceiver.getReceiver ().track ();
	}
}
