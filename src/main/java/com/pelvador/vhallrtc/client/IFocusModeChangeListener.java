package com.pelvador.vhallrtc.client;

/**
 * Result of a camera focus mode change.
 */
public interface IFocusModeChangeListener {
    void onComplete(boolean success, String message);
}
