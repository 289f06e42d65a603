package com.pelvador.vhallrtc.common;

import com.pelvador.vhallrtc.BuildConfig;

public class Tool {

    /**
     * Ids arrive from the server as strings or numbers. Any other value gives null.
     */
    public static String objectToString(Object object) {
        if (object instanceof String) {
            return (String) object;
        }
        if (object instanceof Number) {
            return String.valueOf(object);
        }
        return null;
    }

    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getPublishTime() {
        return BuildConfig.BUILD_TIME;
    }
}
