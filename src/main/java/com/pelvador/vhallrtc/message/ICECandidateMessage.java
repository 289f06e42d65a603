/*
 * Converts ICE candidates between the JSON form used by the signaling channel and the WebRTC
 * IceCandidate type, and wraps a candidate as a signaling message tied to a stream and a peer
 * socket. Parsing reads a flat map of fields, while VHIceCandidate.toString nests the fields under
 * a "candidate" object. jsonObject then builds the outgoing payload by reparsing that string.
 */
package com.pelvador.vhallrtc.message;

import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.IceCandidate;

public class ICECandidateMessage extends SignalingMessage {
    private static final String kRTCICECandidateTypeKey = "type";
    private static final String kRTCICECandidateTypeValue = "candidate";
    private static final String kRTCICECandidateMidKey = "sdpMid";
    private static final String kRTCICECandidateMLineIndexKey = "sdpMLineIndex";
    private static final String kRTCICECandidateSdpKey = "candidate";
    private static final String kRTCICECandidatesTypeKey = "candidates";

    public static class VHIceCandidate extends IceCandidate {

        public VHIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
            super(sdpMid, sdpMLineIndex, sdp);
        }

        /**
         * Reads sdpMid, candidate and sdpMLineIndex from the top level of the map. A missing key
         * yields "" for the strings and 0 for the index, so no exception is thrown. The result is
         * a plain IceCandidate, not a VHIceCandidate.
         */
        public static IceCandidate candidateFromJSONObject(JSONObject map) {
            String mid = map.optString(kRTCICECandidateMidKey);
            String sdp = map.optString(kRTCICECandidateSdpKey);
            int lineIndex = map.optInt(kRTCICECandidateMLineIndexKey);
            return new IceCandidate(mid, lineIndex, sdp);
        }

        @Override
        public String toString() {
            // The end-of-candidates marker "end" is sent unchanged. Any other line gets an "a="
            // prefix, so "candidate:1 1 udp ..." becomes "a=candidate:1 1 udp ...".
            String sdp = this.sdp.equals("end") ? this.sdp : "a=" + this.sdp;
            JSONObject obj = new JSONObject();
            try {
                obj.put(kRTCICECandidateTypeKey, kRTCICECandidateTypeValue);
                JSONObject sdpObject = new JSONObject();
                sdpObject.put(kRTCICECandidateMLineIndexKey, sdpMLineIndex);
                sdpObject.put(kRTCICECandidateMidKey, sdpMid);
                sdpObject.put(kRTCICECandidateSdpKey, sdp);
                // Yields
                // {"type":"candidate","candidate":{"sdpMLineIndex":0,"sdpMid":"audio","candidate":"a=..."}}.
                // The same key string names both the outer field and the inner SDP line.
                obj.put(kRTCICECandidateSdpKey, sdpObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj.toString();
        }
    }

    private IceCandidate mIceCandidate = null;

    public ICECandidateMessage(IceCandidate iceCandidate, String streamId, String peerSocketId) {
        super(SignalingMessageType.kVHSignalingMessageTypeCandidate, streamId, peerSocketId);
        mIceCandidate = iceCandidate;
    }

    public IceCandidate getIceCandidate() {
        return mIceCandidate;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject obj = null;
        try {
            // Reparses the candidate's toString, so the nested layout above applies only when the
            // stored candidate is a VHIceCandidate. If that text is not valid JSON, null is
            // returned.
            obj = new JSONObject(mIceCandidate.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
