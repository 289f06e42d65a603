/*
 * Kinds of signaling message. The message classes shown each pass one to their superclass
 * constructor.
 */
package com.pelvador.vhallrtc.message;

public enum SignalingMessageType {
    kVHSignalingMessageTypeOffer,
    kVHSignalingMessageTypeAnswer,
    kVHSignalingMessageTypeCandidate,
    kVHSignalingMessageTypeInitializing,
    kVHSignalingMessageTypeStarted,
    kVHSignalingMessageTypeReady,
    kVHSignalingMessageTypeBye
}
