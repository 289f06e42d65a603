package com.pelvador.vhallrtc.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server response: JSON array text whose first element is
 * {"code": int, "message": string, "msg": object}.
 */
public class RespMsg {
    private int mCode;
    private String mMessage;
    private JSONObject mMsg;

    public RespMsg(JSONArray args) throws JSONException {
        JSONObject resp = args.getJSONObject(0);
        mCode = resp.getInt("code");
        mMessage = resp.optString("message");
        mMsg = resp.optJSONObject("msg");
        if (null == mMsg) {
            mMsg = new JSONObject();
        }
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public JSONObject getMsg() {
        return mMsg;
    }
}
