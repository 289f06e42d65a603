/*
 * Base type for the signaling messages exchanged with the server. Each message carries a message
 * type, a stream id and a peer socket id, and subclasses supply their JSON payload through
 * jsonObject. messageFromJsonObject is the incoming path: it takes the payload object out of the
 * envelope, reads its type field and builds the matching subclass. Candidate and session
 * description payloads are handed on to those classes' parsers.
 */
package com.pelvador.vhallrtc.message;

import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.common.Tool;

import org.json.JSONObject;
import org.vhwebrtc.IceCandidate;
import org.vhwebrtc.SessionDescription;

/**
 * Abstract class of SignalingMessage.
 */

public abstract class SignalingMessage {

    private static final String kVHSignalingMessageTypeKey = "type";
    private static final String kVHSignalingMessageAgentIdKey = "agentId";

    /**
     * Public and mutable: SessionDescriptionMessage overwrites it after calling this constructor.
     */
    public SignalingMessageType type;
    public String streamId = null;
    public String peerSocketId = null;

    SignalingMessage(SignalingMessageType type, String streamId, String peerSocketId) {
        this.type = type;
        this.streamId = streamId;
        this.peerSocketId = peerSocketId;
    }

    public static SignalingMessage messageFromJsonObject(JSONObject messageDict) {
        SignalingMessage message = null;
        JSONObject values = null;
        String typeString = null;
        String streamId = null;
        String peerSocketId = null;

        // The payload may sit under "mess" or, failing that, under "msg". If neither holds a JSON
        // object, the envelope is rejected with null.
        values = messageDict.optJSONObject("mess");
        if (values == null) {
            values = messageDict.optJSONObject("msg");
        }
        if (values == null) {
            LogManager.e("VHSignalingMessage:messageFromDictionary unable to parse messageDict");
            return null;
        }

        if (values instanceof JSONObject) {
            typeString = values.optString(kVHSignalingMessageTypeKey);
        } else {
            typeString = values.toString();
        }

        if (messageDict.has("streamId")) {
            streamId = Tool.objectToString(messageDict.opt("streamId"));
        }
        // "peerId" is also stored in streamId. When both keys are present, it replaces the
        // "streamId" value.
        if (messageDict.has("peerId")) {
            streamId = Tool.objectToString(messageDict.opt("peerId"));
        }
        if (messageDict.has("peerSocket")) {
            peerSocketId = Tool.objectToString(messageDict.opt("peerSocket"));
        }

        // Dispatches on the payload's type. For example,
        // {"mess":{"type":"candidate","sdpMid":"0",...}} becomes an ICECandidateMessage, and
        // "offer" or "answer" becomes a SessionDescriptionMessage whose type follows the parsed
        // description.
        if (typeString.equals("candidate")) {
            IceCandidate candidate = ICECandidateMessage.VHIceCandidate.candidateFromJSONObject(values);
            message = new ICECandidateMessage(candidate, streamId, peerSocketId);
        } else if (typeString.equals("offer") || typeString.equals("answer")) {
            SessionDescription description = SessionDescriptionMessage.VHSessionDescription.descriptionFromJSONObject(values);
            message = new SessionDescriptionMessage(description, streamId, peerSocketId);
        } else if (typeString.equals("initializing")) {
            message = new InitializingMessage(streamId, peerSocketId);
        } else if (typeString.equals("started")) {
            message = new StartedMessage(streamId, peerSocketId);
        } else if (typeString.equals("ready")) {
            message = new ReadyMessage(streamId, peerSocketId);
        } else {
            // An unknown or empty type is only logged, so the method returns null for it.
            LogManager.d("unexpected type:" + typeString);
        }
        return message;
    }

    /**
     * Each subclass supplies its payload JSON. The candidate and session description messages
     * return null when their wrapped object's text fails to parse.
     */
    public abstract JSONObject jsonObject();
}
