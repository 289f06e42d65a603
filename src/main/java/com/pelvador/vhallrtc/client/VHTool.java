package com.pelvador.vhallrtc.client;

import android.os.Build;

/**
 * Device facts added to every report.
 */
public class VHTool {

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
