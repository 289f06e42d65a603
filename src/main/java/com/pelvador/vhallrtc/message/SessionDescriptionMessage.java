/*
 * Converts SDP offers and answers between the signaling JSON form and the WebRTC
 * SessionDescription type, and wraps one as a signaling message whose type follows the
 * description. VHSessionDescription overrides toString to emit a two-field {"type","sdp"} object.
 * The message's jsonObject reparses that string as its payload.
 */
package com.pelvador.vhallrtc.message;

import com.pelvador.vhallrtc.client.SignalingChannel;
import com.pelvador.vhallrtc.common.LogManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.SessionDescription;

public class SessionDescriptionMessage extends SignalingMessage {

    private static final String kRTCSessionDescriptionTypeKey = "type";
    private static final String kRTCSessionDescriptionSdpKey = "sdp";

    public static class VHSessionDescription extends SessionDescription {
        public VHSessionDescription(Type type, String description, int simulcastLayers) {
            // Passes the SDP text through SignalingChannel.EnableSimulcast with the layer count
            // before the base class stores it, so the description that is kept is the rewritten
            // one.
            super(type, SignalingChannel.EnableSimulcast(description, simulcastLayers));
        }

        /**
         * Missing keys read as empty strings. A canonical type string such as "offer" or "answer"
         * is mapped by the library's Type.fromCanonicalForm. The method returns a plain
         * SessionDescription rather than the subclass.
         */
        public static SessionDescription descriptionFromJSONObject(JSONObject map) {
            String typeString = map.optString(kRTCSessionDescriptionTypeKey);
            String sdp = map.optString(kRTCSessionDescriptionSdpKey);
            Type type = Type.fromCanonicalForm(typeString);
            return new SessionDescription(type, sdp);
        }

        @Override
        public String toString() {
            // Produces, for example, {"type":"answer","sdp":"v=0..."}. On a JSON error it logs,
            // and whatever was built so far is still returned as a string.
            String type = this.type.canonicalForm();
            JSONObject obj = new JSONObject();
            try {
                obj.put(kRTCSessionDescriptionTypeKey, type);
                obj.put(kRTCSessionDescriptionSdpKey, description);
            } catch (JSONException e) {
                e.printStackTrace();
                LogManager.e("SessionDescription toString error.");
            }
            return obj.toString();
        }
    }

    private SessionDescription mSessionDescription = null;

    public SessionDescriptionMessage(SessionDescription session, String streamId, String peerSocketId) {
        super(SignalingMessageType.kVHSignalingMessageTypeOffer, streamId, peerSocketId);
        // Starts as Offer and switches to Answer only for an ANSWER description, so any other
        // description type is sent as an Offer. This replaces the type that the super call set.
        SignalingMessageType messageType = SignalingMessageType.kVHSignalingMessageTypeOffer;
        if (session.type == SessionDescription.Type.OFFER) {
            messageType = SignalingMessageType.kVHSignalingMessageTypeOffer;
        } else if (session.type == SessionDescription.Type.ANSWER) {
            messageType = SignalingMessageType.kVHSignalingMessageTypeAnswer;
        }
        type = messageType;
        mSessionDescription = session;
    }

    public SessionDescription getSessionDescription() {
        return mSessionDescription;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject obj = null;
        try {
            // Returns null if the description's string is not valid JSON.
            obj = new JSONObject(mSessionDescription.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
