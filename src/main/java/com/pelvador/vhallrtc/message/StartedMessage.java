/*
 * Represents the server's "started" signaling message for a stream and peer socket. Its JSON form
 * is just {"type": "started"}, with no stream or peer id.
 */
package com.pelvador.vhallrtc.message;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Server message of type "started".
 */
public class StartedMessage extends SignalingMessage {

    public StartedMessage(String streamId, String peerSocketId) {
        super(SignalingMessageType.kVHSignalingMessageTypeStarted, streamId, peerSocketId);
    }

    @Override
    public JSONObject jsonObject() {
        return new JSONObject(Collections.singletonMap("type", "started"));
    }
}
