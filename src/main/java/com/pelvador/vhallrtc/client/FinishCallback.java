package com.pelvador.vhallrtc.client;

import android.support.annotation.Nullable;

/**
 * Result of a room or stream request. Code 200 means success.
 */
public interface FinishCallback {
    void onFinish(int code, @Nullable String message);
}
