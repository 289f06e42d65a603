/*
 * Represents the server's "initializing" signaling message for a stream and peer socket. Its JSON
 * form holds only the type, without either id.
 */
package com.pelvador.vhallrtc.message;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Server message of type "initializing".
 */
public class InitializingMessage extends SignalingMessage {

    public InitializingMessage(String streamId, String peerSocketId) {
        super(SignalingMessageType.kVHSignalingMessageTypeInitializing, streamId, peerSocketId);
    }

    @Override
    public JSONObject jsonObject() {
        return new JSONObject(Collections.singletonMap("type", "initializing"));
    }
}
