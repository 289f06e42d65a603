/*
 * Switches the device audio to communication mode for the length of a session and routes output to
 * the speaker phone or the earpiece. start saves the current mode and speaker state before
 * changing them, stop puts exactly those back, and repeated calls of either are ignored, so they
 * must be paired. The chosen default device persists across sessions and is applied at each start.
 */
package com.pelvador.vhallrtc.common;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the device's audio in communication mode while a room is entered, routes it to the default
 * device (speaker phone or earpiece), and restores what it changed when stopped.
 */
public class AppRTCAudioManager {
    private static final String mTag = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice);
    }

    private final AudioManager mAudioManager;
    private AudioManagerEvents mAudioManagerEvents;
    /**
     * Speaker phone until setDefaultAudioDevice picks the earpiece.
     */
    private AudioDevice mDefaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private boolean mRunning = false;
    /**
     * Together with the next field, holds the state found by start; it is meaningful only between
     * start and stop.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private boolean mSavedIsSpeakerPhoneOn = false;

    private AppRTCAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mAudioManagerEvents = audioManagerEvents;
        mSavedAudioMode = mAudioManager.getMode();
        mSavedIsSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        routeDefaultAudioDevice();
        LogManager.d(mTag, "started with " + mDefaultAudioDevice);
    }

    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mAudioManager.setSpeakerphoneOn(mSavedIsSpeakerPhoneOn);
        mAudioManager.setMode(mSavedAudioMode);
        // Dropped so no device event reaches the old listener after stop.
        mAudioManagerEvents = null;
        LogManager.d(mTag, "stopped");
    }

    /**
     * Takes effect at once while started, otherwise at the next start.
     */
    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        mDefaultAudioDevice = defaultDevice;
        if (mRunning) {
            routeDefaultAudioDevice();
        }
    }

    private void routeDefaultAudioDevice() {
        // The earpiece is reached by turning the speaker phone off; the event fires on every call,
        // even when the device did not change.
        mAudioManager.setSpeakerphoneOn(mDefaultAudioDevice == AudioDevice.SPEAKER_PHONE);
        if (null != mAudioManagerEvents) {
            mAudioManagerEvents.onAudioDeviceChanged(mDefaultAudioDevice);
        }
    }
}
