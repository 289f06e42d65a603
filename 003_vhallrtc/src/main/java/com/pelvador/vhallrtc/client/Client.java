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
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;

/**
 * Our implementation of the VH client.
 */
class Client extends SignalingChannel.VHSignalingChannelDelegate {

    /**
     * Callbacks from Client to its owner. Client stops calling them once disconnect() has cleared
     * the delegate.
     */
    public interface ClientDelegate {
        void onDidCreatePeerConnection(Client client, PeerConnection peerConnection, String streamId);
        void onDidChangeState(Client client, PelvadorClientState state);
        void onDidChangeConnectionState(Client client, PeerConnection.IceConnectionState iceConnectionState);
        void onDidError(Client client, String error);
        void onDidReceiveRemoteStream(Client client, MediaStream remoteStream, String streamId);
        MediaStream streamToPublishByAppClient(Client client);
        JSONArray onAppClientRequestICEServers(Client client);
        void onSendOffer(Client client, String streamId);
        void onRecvAnswer(Client client, String streamId);
        void onSendCandidate(Client client, String streamId);
        void recvReadySignaling(Client client, String streamdId);
    }

    /**
     * Connection lifecycle as reported through onDidChangeState.
     */
    public enum PelvadorClientState {
        VHClientStateDisconnected,
        VHClientStateReady,
        VHClientStateConnecting,
        VHClientStateConnected
    }
    private PeerConnectionFactory mFactory = null;
    private PeerConnection mPeerConnection = null;
    private MediaStream mLocalStream = null;

    private String mStreamId  = null;
    private String mPeerSocketId = null;
    private ClientDelegate mDelegate;
    private PelvadorClientState mState;
    private List<PeerConnection.IceServer> mIceServers;
    private SignalingChannel mSignalingChannel = null;
    private boolean mHasReceivedSdp = false;
    private boolean mIsInitiator = false;
    private ArrayList<SignalingMessage> mMessageQueue = new ArrayList<SignalingMessage>();
    /**
     * This single thread runs SDP results and peer connection events one at a time in arrival
     * order. The ICE end marker relies on that order.
     */
    ExecutorService mClientThread  = Executors.newSingleThreadExecutor();
    /**
     * Bitrates are kept in kbps and converted to bps only when they are applied to the peer
     * connection.
     */
    private int mMaxBitrateKbps         = 200;
    private int mCurrentBitrateKbps     = 180;
    private int mMinBitrateKbps         = 100;
    private int mSimulcastLayers        = 1;

    final private static String VideoTrackKind = "video";
    final private static String AudioTrackKind = "audio";
    final private static int kKbpsMultiplier = 1000;

    public Client(ClientDelegate delegate, PeerConnectionFactory factory) {
        mFactory = factory;
        mDelegate = delegate;
    }

    public void setMaxBitrateKbps(int kbps) {
        mMaxBitrateKbps = kbps;
    }
    public void setMinBitrateKbps(int kbps) {
        mMinBitrateKbps = kbps;
    }
    public void setSimulcastLayers(int num) {mSimulcastLayers = num;}
    public void setCurrentBitrateKbps(int kbps) {
        mCurrentBitrateKbps = kbps;
    }

    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        // Stats are only read while connected. In any other state the call returns false and the
        // observer is not invoked.
        synchronized (this) {
            if (mState == PelvadorClientState.VHClientStateConnected) {
                return mPeerConnection.getStats(observer, track);
            }

            return false;
        }
    }

    /**
     * Tears down the peer connection and stops all further delegate callbacks. This method sets
     * mState directly, so callers that need onDidChangeState must call setState before it.
     */
    public void disconnect() {
        synchronized (this) {
            mState = PelvadorClientState.VHClientStateDisconnected;
            mHasReceivedSdp = false;
            mIsInitiator = false;
            // Cleared first, so any task still queued on mClientThread finds no delegate and skips
            // its callback.
            mDelegate = null;
            if (mPeerConnection != null) {
                if (mLocalStream != null) {
                    // The local stream is detached before dispose(), so the stream itself is not
                    // disposed along with the connection.
                    mPeerConnection.removeStream(mLocalStream);
                }
                mPeerConnection.dispose();
                mPeerConnection = null;
            }
            LogManager.d("client disconnect!");
        }
    }

    private MediaConstraints defaultPeerConnectionConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    private MediaConstraints defaultOfferConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }

    private MediaConstraints defaultAnswerConstraints() {
        // Answers use the same receive-audio and receive-video constraints as offers.
        return defaultOfferConstraints();
    }

    /*----------------------------------------------------------------*/
    /*
	 * Signaling:
	 */
    private void startPublishSignaling() {
        // A non-null peer socket id means direct peer-to-peer signaling. Otherwise the session
        // goes through the server.
        if (mPeerSocketId != null) {
            //p2p signaling
            LogManager.i("Start publish P2P signaling.");
        } else {
            //p2s signaling
            LogManager.i("Start publish signaling.");
        }
        mState = PelvadorClientState.VHClientStateConnecting;
        // Create peer connection.
        MediaConstraints constraints = defaultPeerConnectionConstraints();
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(mIceServers);
        // Allows TCP candidates to be gathered alongside UDP.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        mPeerConnection = mFactory.createPeerConnection(rtcConfig, constraints, peerConnectionObserver);

        //add stream.
        if (mDelegate != null) {
            mDelegate.onDidCreatePeerConnection(this, mPeerConnection, streamId);
        }
        LogManager.i("Adding local media stream to PeerConnection.");
        mLocalStream = mDelegate.streamToPublishByAppClient(this);
        mPeerConnection.addStream(mLocalStream);
        mPeerConnection.createOffer(new SdpObserver(){
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                LogManager.d("Publish SessionDescription Success");
                // The configured simulcast layer count is carried with the published offer.
                // Subscribe offers always use 1.
                SessionDescriptionMessage.VHSessionDescription desc = new SessionDescriptionMessage.VHSessionDescription(sessionDescription.type, sessionDescription.description, mSimulcastLayers);
                didCreateSessionDescription(desc, null);
            }

            @Override
            public void onSetSuccess() {
                LogManager.d("onSetSuccess");
            }

            @Override
            public void onCreateFailure(String s) {
                LogManager.d("onCreateFailure");
                didCreateSessionDescription(null, s);
            }

            @Override
            public void onSetFailure(String s) {
                LogManager.d("onSetFailure");
            }
        }, defaultOfferConstraints());
    }

    private void startSubscribeSignaling() {
        mState = PelvadorClientState.VHClientStateConnecting;
        // Create peer connection.
        MediaConstraints constraints = defaultPeerConnectionConstraints();
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(mIceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        mPeerConnection = mFactory.createPeerConnection(rtcConfig, constraints, peerConnectionObserver);
        if (mDelegate != null) {
            mDelegate.onDidCreatePeerConnection(this, mPeerConnection, streamId);
        }
        // In P2P the remote side sends the offer, so this end only waits for queued messages.
        // Toward the server this end creates the offer itself.
        if (mPeerSocketId != null) {
            //p2p signaling
            drainMessageQueueIfReady();
        } else {
            //p2s signaling
            //创建sdp,offer
            mPeerConnection.createOffer(new SdpObserver(){
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    LogManager.d("Subscribe SessionDescription Success");
                    SessionDescriptionMessage.VHSessionDescription desc = new SessionDescriptionMessage.VHSessionDescription(sessionDescription.type, sessionDescription.description, 1);
                    didCreateSessionDescription(desc, null);
                }

                @Override
                public void onSetSuccess() {
                    LogManager.d("onSetSuccess");
                }

                @Override
                public void onCreateFailure(String s) {
                    LogManager.d("onCreateFailure");
                    didCreateSessionDescription(null, s);
                }

                @Override
                public void onSetFailure(String s) {
                    LogManager.d("onSetFailure");
                }
            }, defaultOfferConstraints());
        }
    }

    /**
     * Sets a created offer as the local description and sends it over the signaling channel. A
     * failed creation is reported to the delegate instead, and the client is disconnected. This
     * runs on mClientThread.
     */
    private void didCreateSessionDescription(final SessionDescription sessionDescription, final String error) {
        mClientThread.execute(new Runnable(){
            @Override
            public void run() {
                if (sessionDescription != null && error == null) {
                    LogManager.d("did create a session description.");
                    mPeerConnection.setLocalDescription(new SdpObserver(){
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onSetSuccess() {
                            LogManager.d("setLocalDescription success.");
                            if (mDelegate != null) {
                                mDelegate.onSendOffer(Client.this, streamId);
                            }
                            //设置请求流的信息，先设置好媒体的信息，然后发送sdp.
                            final SessionDescriptionMessage message = new SessionDescriptionMessage(sessionDescription, streamId, peerSocketId);
                            mSignalingChannel.sendSignalingMessage(message, new FinishCallback(){
                                @Override
                                public void onFinish(int code, @Nullable String message) {
                                    if (code != 200) {
                                        // setState comes before disconnect() so the delegate still
                                        // sees the Disconnected transition before it is cleared.
                                        setState(PelvadorClientState.VHClientStateDisconnected);
                                        disconnect();
                                        LogManager.e("send sdp error code:" + code);
                                    }
                                }
                            });
                            // Converts kbps to bps. With the defaults, 100/180/200 kbps become
                            // 100000/180000/200000 bps for min/current/max.
                            mPeerConnection.setBitrate(mMinBitrateKbps * kKbpsMultiplier, mCurrentBitrateKbps * kKbpsMultiplier, mMaxBitrateKbps * kKbpsMultiplier);
                        }

                        @Override
                        public void onCreateFailure(String s) {

                        }

                        @Override
                        public void onSetFailure(String s) {
                            LogManager.e("setLocalDescription failure.");
                            if (mDelegate != null) {
                                mDelegate.onDidError(Client.this, s);
                            }
                        }
                    }, sessionDescription);
                } else {
                    // Report the error before disconnect() clears the delegate.
                    if (mDelegate != null) {
                        mDelegate.onDidError(Client.this, error);
                    }
                    disconnect();
                }
            }
        });
    }

    /**
     * Messages are held until a peer connection exists and an offer or answer has arrived.
     * Candidates then follow the remote description they belong to.
     */
    private void drainMessageQueueIfReady() {
        if (mPeerConnection == null || !mHasReceivedSdp) {
            return;
        }
        for (SignalingMessage message : mMessageQueue) {
            processSignalingMessage(message);
        }
        mMessageQueue.clear();
    }

    private void processSignalingMessage(SignalingMessage message) {
        // Offer and answer are handled alike: both become the remote description, and onRecvAnswer
        // fires for either.
        switch (message.type) {
            case kVHSignalingMessageTypeOffer:
            case kVHSignalingMessageTypeAnswer: {
                if (mDelegate != null) {
                    mDelegate.onRecvAnswer(this, streamId);
                }
                final SessionDescriptionMessage sdpMessage = (SessionDescriptionMessage)message;
                mPeerConnection.setRemoteDescription(new SdpObserver(){
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        LogManager.d("onSetSuccess");
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {
                        if (mDelegate != null) {
                            mDelegate.onDidError(Client.this,s);
                        }
                    }
                }, sdpMessage.getSessionDescription());
            } break;
            case kVHSignalingMessageTypeCandidate: {
                ICECandidateMessage candidateMessage = (ICECandidateMessage) message;
                mPeerConnection.addIceCandidate(candidateMessage.getIceCandidate());
            } break;
            case kVHSignalingMessageTypeBye: {
                disconnect();
            } break;
            case kVHSignalingMessageTypeReady: {
                if (mDelegate != null) {
                    mDelegate.recvReadySignaling(this, streamId);
                }
            }break;
            default:break;
        }
    }

    private void setupICEServers(JSONArray iceServersConfiguration) {
        // The server list is rebuilt on each call. Every entry is read from its url, username and
        // credential keys.
        mIceServers = new ArrayList<PeerConnection.IceServer>();
        for(int i=0; i < iceServersConfiguration.length(); i++) {
            JSONObject job = iceServersConfiguration.optJSONObject(i);
            String usename = (job.optString("username") != null)?job.optString("username"):null;
            String password = (job.optString("credential") != null)?job.optString("credential"):null;
            String url = job.optString("url");

            PeerConnection.IceServer iceServer = null;
            if (usename == null && password == null) {
                iceServer = new PeerConnection.IceServer(url);
            } else {
                iceServer = new PeerConnection.IceServer(url, usename, password);
            }

            mIceServers.add(iceServer);
        }
    }

    private void setState(PelvadorClientState state) {
        // Repeated states are ignored, so the delegate hears each change only once.
        if (mState == state) {
            return;
        }
        mState = state;
        if (mDelegate != null) {
            mDelegate.onDidChangeState(this, mState);
        }
    }

    /*----------------------------------------------------------------*/
    /*
    * PeerConnectionObserver Methods:
    */
    private PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer(){
        @Override
        public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {}
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {
                    if (mDelegate != null) {
                        mDelegate.onDidChangeConnectionState(Client.this, iceConnectionState);
                    }
                    switch (iceConnectionState) {
                        case CONNECTED:
                            setState(PelvadorClientState.VHClientStateConnected);
                            break;
                        // Same ordering as on send failure: notify through setState, then
                        // disconnect.
                        case FAILED:
                            setState(PelvadorClientState.VHClientStateDisconnected);
                            disconnect();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {}
            });
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {
                    // Candidates from onIceCandidate were queued on this same thread earlier, so
                    // the end marker follows all of them. Draining then sends the whole set.
                    if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                        // Signal the end of candidates, then flush the queued ones.
                        ICECandidateMessage.VHIceCandidate candidate = new ICECandidateMessage.VHIceCandidate("end", -1, "end");
                        ICECandidateMessage iceMsg = new ICECandidateMessage(candidate, streamId, peerSocketId);
                        mSignalingChannel.enqueueSignalingMessage(iceMsg);
                        mSignalingChannel.drainMessageQueue(streamId, peerSocketId);
                        if (mDelegate != null) {
                            mDelegate.onSendCandidate(Client.this, streamId);
                        }
                    }
                }
            });
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // The candidate fields are copied here, before the work moves to mClientThread.
            final ICECandidateMessage.VHIceCandidate candidate = new ICECandidateMessage.VHIceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {
                    ICECandidateMessage iceMsg = new ICECandidateMessage(candidate, streamId, peerSocketId);
                    // Candidates are only queued here. They are sent when gathering completes.
                    mSignalingChannel.enqueueSignalingMessage(iceMsg);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {}
            });
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {
                    if (mDelegate != null) {
                        mDelegate.onDidReceiveRemoteStream(Client.this, mediaStream, streamId);
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {}
            });
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {}
            });
        }

        @Override
        public void onRenegotiationNeeded() {
            mClientThread.execute(new Runnable(){
                @Override
                public void run() {}
            });
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }
    };

    /*--------------------------------------------------*/
	/*
		VHSignalingChannelDelegate
	 */
    @Override
    public void onDidOpenChannel(SignalingChannel channel) {
        // ICE servers are requested only when a delegate is set. Without one, mIceServers keeps
        // whatever it held before, or null.
        mSignalingChannel = channel;
        if (mDelegate != null) {
            JSONArray iceServers = mDelegate.onAppClientRequestICEServers(this);
            setupICEServers(iceServers);
        }
        setState(PelvadorClientState.VHClientStateReady);
    }

    @Override
    public void onPublishFailed(SignalingChannel channel) {
        if (mDelegate != null) {
            mDelegate.onDidError(this, "publis failed.");
        }
    }

    @Override
    public void onReadyToPublish(String streamId, String peerSocketId) {
        mStreamId = streamId;
        mPeerSocketId = peerSocketId;
        if (mPeerSocketId != null) {
            // The publisher counts as initiator only for a direct peer connection.
            mIsInitiator = true;
        } else {
            mIsInitiator = false;
        }
        startPublishSignaling();
    }

    @Override
    public void onReadyToSubscribe(String streamId, String peerSocketId) {
        mStreamId = streamId;
        mPeerSocketId = peerSocketId;
        startSubscribeSignaling();
    }

    @Override
    public void onDidReceiveMessage(SignalingMessage message) {
        switch (message.type) {
            // Started, ready and bye need no SDP, so they are processed at once. Started has no
            // handling of its own.
            case kVHSignalingMessageTypeStarted:
            case kVHSignalingMessageTypeReady:
            case kVHSignalingMessageTypeBye:{
                processSignalingMessage(message);
            } break;
            case kVHSignalingMessageTypeOffer:
            case kVHSignalingMessageTypeAnswer: {
                LogManager.d("receive answer message.");
                // Setting this flag is what lets the queue drain.
                mHasReceivedSdp = true;
                // Inserted at the front, so the remote description is applied before any
                // candidates queued ahead of it.
                mMessageQueue.add(0, message);
            } break;
            case kVHSignalingMessageTypeCandidate: {
                mMessageQueue.add(message);
            } break;
            default:break;
        }
        // Runs after every message, so queued candidates flush as soon as both the SDP and the
        // peer connection are present.
        drainMessageQueueIfReady();
    }

    @Override
    public void onClosePeerConnection(SignalingChannel channel, String streamId) {
        disconnect();
    }
}
