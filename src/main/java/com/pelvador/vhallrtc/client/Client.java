/*
 * Drives one WebRTC peer connection, either publishing a local stream or subscribing to a remote
 * one, and is driven by a signaling channel through the delegate callbacks at the end of the
 * class. When the channel opens, ICE servers are read from the app's JSON and the state becomes
 * ready. A publish or subscribe request then builds the PeerConnection and makes an offer, unless
 * a subscriber with a peer socket id waits to answer a queued offer. Local descriptions are
 * applied and sent from a single worker thread, which also runs every PeerConnection observer
 * callback. Incoming SDP and ICE candidates are queued until the connection exists and an SDP has
 * arrived.
 */
package com.pelvador.vhallrtc.client;

import android.support.annotation.Nullable;

import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.message.ICECandidateMessage;
import com.pelvador.vhallrtc.message.SessionDescriptionMessage;
import com.pelvador.vhallrtc.message.SignalingMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vhwebrtc.DataChannel;
import org.vhwebrtc.IceCandidate;
import org.vhwebrtc.MediaConstraints;
import org.vhwebrtc.MediaStream;
import org.vhwebrtc.MediaStreamTrack;
import org.vhwebrtc.PeerConnection;
import org.vhwebrtc.PeerConnectionFactory;
import org.vhwebrtc.RtpReceiver;
import org.vhwebrtc.SdpObserver;
import org.vhwebrtc.SessionDescription;
import org.vhwebrtc.StatsObserver;

/**
 * RTC clientsdk实现类，暴露了clientDelegate接口
 */
class Client extends SignalingChannel.VHSignalingChannelDelegate{

    private static final String mTag = "Client";

    /**
     * Callbacks to the owning app; each one is skipped once disconnect() has cleared the delegate,
     * so none fires after teardown.
     */
    public interface ClientDelegate {
        void onDidChangeState(Client client, PelvadorClientState clientState);
        void onDidChangeConnectionState(Client client, PeerConnection.IceConnectionState state);
        void onDidCreatePeerConnection(Client client, PeerConnection peerConnection, String streamId);
        void onDidError(Client client, String errMsg);
        void onDidReceiveRemoteStream(Client client, MediaStream stream, String streamId);
        MediaStream streamToPublishByAppClient(Client client);
        JSONArray onAppClientRequestICEServers(Client client);
        void onSendOffer(Client client, String streamId, String sdp);
        void onRecvAnswer(Client client, String streamId, String sdp);
        void onSendCandidate(Client client, String streamId, String sdp);
        void recvReadySignaling(Client client, String streamId, String peerId);
    }

    /**
     * Ready is set when the signaling channel opens, Connecting when publish or subscribe
     * signaling starts, and Connected only when ICE reports CONNECTED.
     */
    public enum PelvadorClientState {
        VHClientStateDisconnected,
        VHClientStateReady,
        VHClientStateConnecting,
        VHClientStateConnected
    }

    private PeerConnectionFactory mFactory = null;
    /**
     * Null until publish or subscribe signaling starts and again after disconnect(); code that
     * runs late checks for null before using it.
     */
    private PeerConnection mPeerConnection = null;
    private MediaStream mLocalStream = null;
    private String mStreamId = null;
    private String mPeerSocketId = null;

    private ClientDelegate mDelegate;
    private PelvadorClientState mState;

    /**
     * Built in onDidOpenChannel and passed to every RTCConfiguration, so the channel must open
     * before publish or subscribe starts.
     */
    private List<PeerConnection.IceServer> mIceServers;

    private SignalingChannel mSignalingChannel = null;

    /**
     * Set by the first incoming offer or answer; drainMessageQueueIfReady applies nothing until it
     * is true.
     */
    private boolean mHasReceivedSdp = false;
    private boolean mIsInitiator = false;

    /**
     * Incoming offers, answers and candidates wait here; an SDP is inserted at the front so it is
     * applied before any candidate queued ahead of it.
     */
    private ArrayList<SignalingMessage> mMessageQueue = new ArrayList<SignalingMessage>();

    /**
     * Single thread, so description handling and all observer callbacks run one at a time, in the
     * order they were posted.
     */
    ExecutorService mClientThread = Executors.newSingleThreadExecutor();

    /**
     * Bitrates are in kbps and become bits per second only when passed to setBitrate; the defaults
     * give 100000, 180000 and 200000.
     */
    private int mMaxBitrateKbps = 200;
    private int mCurrentBitrateKbps = 180;
    private int mMinBitrateKbps = 100;
    /**
     * Only publish offers carry this value; subscribe offers and answers always carry 1.
     */
    private int mSimulcastLayers = 1;
    private boolean mCpuoveruseDetection;

    private static final String VideoTrackKind = "video";
    private static final String AudioTrackKind = "audio";

    private static final int kKbpsMultiplier = 1000;

    /**
     * mState stays null until signaling starts or the state is set, so getStats returns false
     * before then.
     */
    public Client(ClientDelegate delegate, PeerConnectionFactory factory) {
        mFactory = factory;
        mDelegate = delegate;
    }

    /**
     * The bitrate values are read only when a local description is applied, so a change takes
     * effect with the next description.
     */
    public void setMaxBitrateKbps(int maxBitrateKbps) {
        mMaxBitrateKbps = maxBitrateKbps;
    }

    /**
     * Read only by startPublishSignaling; a subscriber's configuration leaves it unset.
     */
    public void setCpuoveruseDetection(boolean cpuoveruseDetection) {
        mCpuoveruseDetection = cpuoveruseDetection;
    }

    public void setMinBitrateKbps(int minBitrateKbps){
        mMinBitrateKbps = minBitrateKbps;
    }

    /**
     * Read when the publish offer is created, so it must be set before onReadyToPublish.
     */
    public void setSimulcastLayers(int simulcastLayers) {
        mSimulcastLayers = simulcastLayers;
    }

    public void setCurrentBitrateKbps(int currentBitrateKbps) {
        mCurrentBitrateKbps = currentBitrateKbps;
    }

    /**
     * Locked on this, like disconnect(), so the PeerConnection is not disposed during the check;
     * any state other than Connected returns false without asking the connection.
     */
    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        synchronized (this) {
            if (mState == PelvadorClientState.VHClientStateConnected) {
                return mPeerConnection.getStats(observer, track);
            }
            return false;
        }
    }

    /**
     * Sets the state directly without notifying the delegate; callers that need the delegate to
     * hear of it call setState first.
     */
    public void disconnect() {
        synchronized (this) {
            mState = PelvadorClientState.VHClientStateDisconnected;
            mHasReceivedSdp = false;
            mIsInitiator = false;
            // Clearing the delegate here silences every later callback, including errors, unless a
            // caller saved the delegate beforehand.
            mDelegate = null;
            if (mPeerConnection != null) {
                // The local stream is detached before dispose(); the field itself is kept.
                if (mLocalStream != null) {
                    mPeerConnection.removeStream(mLocalStream);
                }
                mPeerConnection.dispose();
                mPeerConnection = null;
            }
            LogManager.d(mTag, "client disconnect!");
        }
    }

    /**
     * DTLS-SRTP key agreement as an optional constraint for every PeerConnection this class
     * builds.
     */
    private MediaConstraints defaultPeerConnectionConstraints() {
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return pcConstraints;
    }

    /**
     * Asks to receive both audio and video, so a subscriber with no local stream still gets media
     * sections in its offer.
     */
    private MediaConstraints defaultOfferConstraints() {
        MediaConstraints sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return sdpConstraints;
    }

    /**
     * Answers reuse the offer constraints unchanged.
     */
    private MediaConstraints defaultAnswerConstraints() {
        return defaultOfferConstraints();
    }

    /**
     * Publishing: builds the connection, attaches the delegate's stream and creates an offer; the
     * peer socket id only changes the log line.
     */
    private void startPublishSignaling() {
        if (mPeerSocketId != null) {
            LogManager.i(mTag, "Start publish P2P signaling.");
        }
        else {
            LogManager.i(mTag, "Start publish signaling.");
        }

        // Set directly, so the delegate gets no onDidChangeState for Connecting.
        mState = PelvadorClientState.VHClientStateConnecting;
        MediaConstraints constraints = defaultPeerConnectionConstraints();
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(mIceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.enableCpuOveruseDetection = mCpuoveruseDetection;
        mPeerConnection = mFactory.createPeerConnection(rtcConfig, constraints, peerConnectionObserver);
        // The delegate gets the new connection before any stream is attached or offer made.
        if (mDelegate != null) {
            mDelegate.onDidCreatePeerConnection(this, mPeerConnection, streamId);
        }

        LogManager.i(mTag, "Adding local media stream to PeerConnection.");
        if (null != mDelegate) {
            // With no delegate, mLocalStream keeps whatever value it already had when it is added
            // below.
            mLocalStream = mDelegate.streamToPublishByAppClient(this);
        }
        mPeerConnection.addStream(mLocalStream);

        // Create offer. Offer SDP will be handled in success callback.
        mPeerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                LogManager.d(mTag, "Publish SessionDescription Success");
                // The offer carries mSimulcastLayers, then goes to the worker thread to be applied
                // locally and sent.
                SessionDescriptionMessage.VHSessionDescription description =
                        new SessionDescriptionMessage.VHSessionDescription(
                                sessionDescription.type, sessionDescription.description, mSimulcastLayers);
                didCreateSessionDescription(description, null);
            }

            @Override
            public void onSetSuccess() {
                LogManager.d(mTag, "onSetSuccess");
            }

            @Override
            public void onCreateFailure(String s) {
                LogManager.d(mTag, "onCreateFailure");
                didCreateSessionDescription(null, s);
            }

            @Override
            public void onSetFailure(String s) {
                LogManager.d(mTag, "onSetFailure");
            }
        }, defaultOfferConstraints());
    }

    /**
     * Subscribing: builds a connection with no local stream and either waits to answer a peer's
     * offer or creates its own receive-only offer.
     */
    private void startSubscribeSignaling() {
        mState = PelvadorClientState.VHClientStateConnecting;
        MediaConstraints constraints = defaultPeerConnectionConstraints();
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(mIceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;

        // A thrown exception from createPeerConnection is caught so the subscriber only logs and
        // makes no offer.
        boolean success = false;
        try {
            mPeerConnection = mFactory.createPeerConnection(rtcConfig, constraints, peerConnectionObserver);
            success = true;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        if (success) {
            if (mDelegate != null) {
                mDelegate.onDidCreatePeerConnection(this, mPeerConnection, streamId);
            }
            // With a peer socket id the subscriber creates no offer of its own. It applies any
            // offer and candidates already queued, and answers the offer.
            if (mPeerSocketId != null) {
                // Applies an offer and candidates that arrived before the connection existed; if
                // none has arrived yet, onDidReceiveMessage drains later.
                drainMessageQueueIfReady();
            }
            else {
                // No peer socket id means the subscriber offers, relying on the receive
                // constraints since nothing local is attached.
                mPeerConnection.createOffer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        LogManager.d(mTag, "Subscribe SessionDescription Success");
                        SessionDescriptionMessage.VHSessionDescription description =
                                new SessionDescriptionMessage.VHSessionDescription(
                                        sessionDescription.type, sessionDescription.description, 1);
                        didCreateSessionDescription(description, null);
                    }

                    @Override
                    public void onSetSuccess() {
                        LogManager.d(mTag, "onSetSuccess");
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        LogManager.d(mTag, "onCreateFailure");
                        didCreateSessionDescription(null, s);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        LogManager.d(mTag, "onSetFailure");
                    }
                }, defaultOfferConstraints());
            }
        }
        else {
            // The state stays Connecting and the delegate is not told of this failure.
            LogManager.e(mTag, "creation of PeerConnection was failed");
       }

    }

    /**
     * Runs on the worker thread: applies a created offer or answer locally, sends it through the
     * signaling channel, then sets the bitrate range.
     */
    private void didCreateSessionDescription(final SessionDescription sessionDescription, final String error) {
        mClientThread.execute(new Runnable() {
            @Override
            public void run() {
                // Any creation failure tears the client down and reports the creator's error
                // string.
                if (sessionDescription == null || error != null) {
                    // disconnect() clears mDelegate, so keep it to report the error
                    ClientDelegate delegate = mDelegate;
                    disconnect();
                    if (delegate != null) {
                        delegate.onDidError(Client.this, error);
                    }
                    return;
                }
                LogManager.d(mTag, "did create a session description.");
                // disconnect() may have run while the description was being created.
                if (mPeerConnection == null) {
                    return;
                }
                // Sending waits for setLocalDescription to succeed, so the peer never receives a
                // description this side failed to apply.
                mPeerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        LogManager.d(mTag, "setLocalDescription success.");
                        // Called for answers too, not only offers.
                        if (mDelegate != null) {
                            mDelegate.onSendOffer(Client.this, streamId, sessionDescription.description);
                        }
                        SessionDescriptionMessage message = new SessionDescriptionMessage(sessionDescription, streamId, peerSocketId);
                        // A reply code other than 200 ends the session.
                        mSignalingChannel.sendSignalingMessage(message, new FinishCallback() {
                            @Override
                            public void onFinish(int code, @Nullable String error) {
                                if (code != 200) {
                                    // setState runs before disconnect() so the delegate still
                                    // hears of Disconnected; after disconnect() it would be null.
                                    setState(PelvadorClientState.VHClientStateDisconnected);
                                    disconnect();
                                    LogManager.e(mTag, "send sdp error code:" + code);
                                }
                            }
                        });
                        // Converts kbps to bps; for example min 100, current 180 and max 200 kbps
                        // become 100000, 180000 and 200000.
                        mPeerConnection.setBitrate(mMinBitrateKbps * kKbpsMultiplier,
                                mCurrentBitrateKbps * kKbpsMultiplier,
                                mMaxBitrateKbps * kKbpsMultiplier);
                    }

                    @Override
                    public void onCreateFailure(String error) {

                    }

                    @Override
                    public void onSetFailure(String error) {
                        // A failed local description is reported but does not disconnect.
                        LogManager.e(mTag, "setLocalDescription failure.");
                        if (mDelegate != null) {
                            mDelegate.onDidError(Client.this, error);
                        }
                    }
                }, sessionDescription);
            }
        });
    }

    /**
     * Needs both a connection and a received SDP; otherwise the queue is kept for a later call.
     * Messages run in queue order, then the queue is emptied.
     */
    private void drainMessageQueueIfReady() {
        if (mPeerConnection == null || !mHasReceivedSdp) {
            return;
        }
        for (SignalingMessage message : mMessageQueue ) {
            processSignalingMessage(message);
        }
        mMessageQueue.clear();
    }

    /**
     * Started messages match no case here and do nothing.
     */
    private void processSignalingMessage(SignalingMessage message) {
        switch (message.type) {
            // Offers and answers are both applied as the remote description. The delegate hears of
            // either one through onRecvAnswer. An offer from a peer is then answered.
            case kVHSignalingMessageTypeOffer:
            case kVHSignalingMessageTypeAnswer: {
                final SessionDescriptionMessage sdpMessage = (SessionDescriptionMessage) message;
                if (mDelegate != null) {
                    mDelegate.onRecvAnswer(this, streamId, sdpMessage.getSessionDescription().description);
                }
                // The delegate has already heard of the SDP through onRecvAnswer before it is
                // applied.
                mPeerConnection.setRemoteDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        LogManager.d(mTag, "onSetSuccess");
                        // Only a remote offer is answered; the answer goes through the same
                        // apply-and-send path as a local offer, with one layer.
                        if (sdpMessage.getSessionDescription().type == SessionDescription.Type.OFFER) {
                            mPeerConnection.createAnswer(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {
                                    LogManager.d(mTag, "Answer SessionDescription Success");
                                    didCreateSessionDescription(new SessionDescriptionMessage.VHSessionDescription(
                                            sessionDescription.type, sessionDescription.description, 1), null);
                                }

                                @Override
                                public void onSetSuccess() {

                                }

                                @Override
                                public void onCreateFailure(String s) {
                                    didCreateSessionDescription(null, s);
                                }

                                @Override
                                public void onSetFailure(String s) {

                                }
                            }, defaultAnswerConstraints());
                        }
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {
                        if (mDelegate != null) {
                            mDelegate.onDidError(Client.this, s);
                        }
                    }
                }, sdpMessage.getSessionDescription());
                break;
            }
            // Reached only through the queue, after the remote description has been applied.
            case kVHSignalingMessageTypeCandidate: {
                ICECandidateMessage candidateMessage = (ICECandidateMessage) message;
                mPeerConnection.addIceCandidate(candidateMessage.getIceCandidate());
                break;
            }
            // The peer ending the session tears down without a delegate state callback.
            case kVHSignalingMessageTypeBye: {
                disconnect();
                break;
            }
            case kVHSignalingMessageTypeReady: {
                if (mDelegate != null) {
                    // The peer id reaches the delegate with a "peerSocketId:" prefix.
                    mDelegate.recvReadySignaling(Client.this, streamId, "peerSocketId:" + message.peerSocketId);
                }
                break;
            }
        }
    }

    /**
     * Replaces the whole list: each array element is an object with url, username and credential,
     * one IceServer per element in the same order.
     */
    private void setupICEServers(JSONArray iceServersConfiguration) {
        mIceServers = new ArrayList<PeerConnection.IceServer>();
        PeerConnection.IceServer server = null;
        for (int i = 0; i < iceServersConfiguration.length(); i++) {
            JSONObject job = iceServersConfiguration.optJSONObject(i);
            String userName = job.optString("username") != null ? job.optString("username") : null;
            String credential = job.optString("credential") != null ? job.optString("credential") : null;
            String url = job.optString("url");
            if(userName == null && credential == null){
                server = new PeerConnection.IceServer(url);
            }
            else{
                server = new PeerConnection.IceServer(url, userName, credential );
            }
            mIceServers.add(server);
        }
    }

    /**
     * Notifies the delegate only on a real change, so repeating the current state is silent.
     */
    private void setState(PelvadorClientState state) {
        if (mState == state) {
            return;
        }
        mState = state;
        if (mDelegate != null) {
            mDelegate.onDidChangeState(this, mState);
        }
    }

    /**
     * Every callback except onAddTrack is moved onto the worker thread before any field is
     * touched.
     */
    private PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {
                    // The delegate sees every raw ICE state before the client state changes.
                    if (mDelegate != null) {
                        mDelegate.onDidChangeConnectionState(Client.this, iceConnectionState);
                    }
                    switch (iceConnectionState) {
                        case CONNECTED: {
                            // Connected is what lets getStats query the connection.
                            setState(PelvadorClientState.VHClientStateConnected);
                            break;
                        }
                        case FAILED : {
                            // Notify first, then tear down; other ICE states, DISCONNECTED
                            // included, leave the client state alone.
                            setState(PelvadorClientState.VHClientStateDisconnected);
                            disconnect();
                            break;
                        }

                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {
                    // When gathering completes, a marker candidate with sdpMid "end", index -1 and
                    // sdp "end" is queued after the real ones, then the whole queue is flushed to
                    // the peer.
                    if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                        ICECandidateMessage.VHIceCandidate candidate =
                                new ICECandidateMessage.VHIceCandidate("end", -1, "end");
                        ICECandidateMessage iceMsg = new ICECandidateMessage(candidate, streamId, peerSocketId);
                        mSignalingChannel.enqueueSignalingMessage(iceMsg);

                        mSignalingChannel.drainMessageQueue(streamId, peerSocketId);
                        if (mDelegate != null) {
                            // Passes the marker's sdpMid, not a real candidate.
                            mDelegate.onSendCandidate(Client.this, streamId, iceMsg.getIceCandidate().sdpMid);
                        }
                    }
                }
            });
        }


        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Candidate fields are copied on the callback thread before the hop to the worker
            // thread.
            final ICECandidateMessage.VHIceCandidate candidate =
                    new ICECandidateMessage.VHIceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {
                    ICECandidateMessage iceMsg = new ICECandidateMessage(candidate, streamId, peerSocketId);
                    // Only queued on the channel; nothing is sent until gathering completes and
                    // the queue is drained.
                    mSignalingChannel.enqueueSignalingMessage(iceMsg);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {
                    // Remote streams are passed to the delegate tagged with the stream id.
                    if (mDelegate != null) {
                        mDelegate.onDidReceiveRemoteStream(Client.this, mediaStream, streamId);
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onRenegotiationNeeded() {
            mClientThread.execute(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    };

    // ----------------------------------------------------------------------------
    // SignalingChannelDelegate

    @Override
    public void onDidOpenChannel(SignalingChannel channel) {
        // The channel must be stored first; every later send and candidate queueing goes through
        // it.
        mSignalingChannel = channel;
        if (mDelegate != null) {
            // With no delegate the ICE server list is not built.
            JSONArray iceServers = mDelegate.onAppClientRequestICEServers(this);
            setupICEServers(iceServers);
        }
        setState(PelvadorClientState.VHClientStateReady);
    }

    @Override
    public void onPublishFailed(SignalingChannel channel) {
        // A failed publish is only reported; no state change or teardown happens here.
        if (mDelegate != null){
            mDelegate.onDidError(Client.this, "publis failed.");
        }
    }

    @Override
    public void onReadyToPublish(final String streamId, final String peerSocketId) {
        mStreamId = streamId;
        // Whether a peer socket id is present decides the subscribe path and tags every outgoing
        // message.
        mPeerSocketId = peerSocketId;
        if (mPeerSocketId != null) {
            mIsInitiator = true;
        }
        else {
            mIsInitiator = false;
        }
        startPublishSignaling();
    }

    @Override
    public void onReadyToSubscribe(final String streamId, final String peerSocketId) {
        mStreamId = streamId;
        // Any offer that arrived before this is still queued and is applied once the connection
        // exists.
        mPeerSocketId = peerSocketId;
        startSubscribeSignaling();
    }

    @Override
    public void onDidReceiveMessage(final SignalingMessage message) {
        switch (message.type) {
            // Control messages skip the queue and act at once.
            case kVHSignalingMessageTypeStarted:
            case kVHSignalingMessageTypeReady:
            case kVHSignalingMessageTypeBye:{
                    processSignalingMessage(message);
                break;
            }
            case kVHSignalingMessageTypeOffer:
            case kVHSignalingMessageTypeAnswer: {
                LogManager.d(mTag, "receive answer message.");
                mHasReceivedSdp = true;
                // Front insertion puts the SDP ahead of candidates already queued: after C1, C2
                // and then an answer A, the queue is A, C1, C2.
                mMessageQueue.add(0, message);
                break;
            }
            case kVHSignalingMessageTypeCandidate: {
                // Candidates keep arrival order behind any SDP.
                mMessageQueue.add(message);
                break;
            }
        }
        // Every incoming message tries the drain, so a late SDP releases all candidates waiting
        // for it.
        drainMessageQueueIfReady();
    }

    @Override
    public void onClosePeerConnection(SignalingChannel channel, String streamId) {
        try
        {
            // Any exception from teardown is caught and printed rather than passed to the
            // signaling channel.
            disconnect();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
