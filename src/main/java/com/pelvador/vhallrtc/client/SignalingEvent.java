/*
 * Builds one signalling event from a name and its JSON message, copying selected keys into public
 * fields with defaults when a key is absent. The stream id is taken from "id" or else "streamId",
 * the stream type from "streamType" unless "type" names one of two special sources, and the user
 * id from the nested "user" object.
 */
package com.pelvador.vhallrtc.client;

import com.pelvador.vhallrtc.common.Tool;

import org.json.JSONException;
import org.json.JSONObject;

class SignalingEvent {
	public String name = null;
	public JSONObject message = null;
	public String streamId = "";
    public String userId = "";
	public String peerSocketId = null;
	public JSONObject attributes = null;
	public JSONObject updateAttribute = null;
	public JSONObject dataStream = null;
	public int streamType = 0;
	public boolean audio = false;
	public boolean video = false;
	public boolean data = false;
	
	private final String kEventKeyId = "id";
    private final String kEventKeyStreamId = "streamId";
	private final String kEventKeyPeerSocketId = "peerSocket";
	private final String kEventKeyAudio = "audio";
	private final String kEventKeyData = "data";
	private final String kEventKeyVideo = "video";
	private final String kEventKeyAttributes = "attributes";
	private final String kEventKeyUpdatedAttributes = "attrs";
	private final String kEventKeyDataStream = "msg";
	private final String kEventKeyStreamType = "streamType";
    private final String kEventKeyUser = "user";
	
	@SuppressWarnings("unused")
	private SignalingEvent() {
	}
	
	public SignalingEvent(String name, JSONObject msg) throws JSONException {

		this.name = name;
		// JSONObject(String) parses a new object, so later changes to msg do not reach message.
		message = new JSONObject(msg.toString());
		// "id" wins when both keys are present; with neither, streamId stays "".
		if(msg.has(kEventKeyId)){
            streamId = Tool.objectToString(msg.opt(kEventKeyId));
        }else if(msg.has(kEventKeyStreamId)){
		    streamId = Tool.objectToString(msg.opt(kEventKeyStreamId));
        }

		// optInt yields 0 when the key is missing or not a number.
		streamType = message.optInt(kEventKeyStreamType);

		// optString returns "" for a missing key, so the comparisons below cannot hit null.
		String type = message.optString("type");
		if(type.equals("doc-cloud-render"))
        {
            streamType = 100;
        }else if(type.equals("external-input"))
        {
            streamType = 101;
        }

        // Without a "user" object, userId stays "".
        JSONObject user = msg.optJSONObject(kEventKeyUser);
        if(user!=null){
            userId = user.optString("id");
        }

		peerSocketId = Tool.objectToString(msg.opt(kEventKeyPeerSocketId));
		
		// Each of these is null when the key is missing or its value is not a JSON object.
		attributes = msg.optJSONObject(kEventKeyAttributes);
		updateAttribute = msg.optJSONObject(kEventKeyUpdatedAttributes);
		dataStream = msg.optJSONObject(kEventKeyDataStream);

		// optBoolean yields false when the key is missing and also accepts the string "true".
		audio = msg.optBoolean(kEventKeyAudio);
		video = msg.optBoolean(kEventKeyVideo);
		data = msg.optBoolean(kEventKeyData);

	}
}
