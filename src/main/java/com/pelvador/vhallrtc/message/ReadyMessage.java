/*
 * Represents the server's "ready" signaling message for a stream and peer socket. Serializing it
 * gives just {"type": "ready"}.
 */
package com.pelvador.vhallrtc.message;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Server message of type "ready".
 */
public class ReadyMessage extends SignalingMessage {

    public ReadyMessage(String streamId, String peerSocketId) {
        super(SignalingMessageType.kVHSignalingMessageTypeReady, streamId, peerSocketId);
    }

    @Override
    public JSONObject jsonObject() {
        return new JSONObject(Collections.singletonMap("type", "ready"));
    }
}
