/*
 * Keeps the room session state: the login token and attributes, one local stream, a map of remote
 * streams by id, and the reconnect counters. Signaling callbacks add and remove remote streams. A
 * Stream counts as published or subscribed only once its Client reports the Connected state. An
 * unexpected drop clears the session and retries with the stored token up to the configured number
 * of times; leave() suppresses that retry. Nearly every app call and signaling step is also
 * reported to the shared LogReport instance, and results from server requests are reported before
 * being passed back to the caller's FinishCallback.
 */
package com.pelvador.vhallrtc.client;

import android.content.Context;
import android.support.annotation.Nullable;

import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.logreport.LogReport;
import com.pelvador.vhallrtc.logreport.LogReport.PelvadorLogReportKey;
import com.pelvador.vhallrtc.message.RespMsg;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.EglBase;
import org.vhwebrtc.MediaStream;
import org.vhwebrtc.PeerConnection;
import org.vhwebrtc.PeerConnectionFactory;

/**
 * One room session: connects through the signaling channel, publishes the local stream, subscribes
 * remote ones with one Client per stream, and tells the app through RoomDelegate. Signaling and
 * client callbacks arrive on their own threads, so the delegate is called from those threads.
 */
public class Room implements SignalingChannel.SignalingChannelRoomDelegate, Client.ClientDelegate, LogReport.LogReportDelegate {
    private static final String mTAG = "Room";

    /**
     * Shape the published camera frames are cropped to. ROW keeps the captured shape.
     */
    public enum VHPublishProportion {
        PUBLIS_STREAM_ROW,
        PUBLIS_STREAM_16_9,
        PUBLIS_STREAM_4_3
    }

    /**
     * Every call site checks for a null delegate, so with no delegate set, events are dropped and
     * room state is still updated. Stream flags are set before the matching callback runs; for
     * example, isPublish is already true when onDidPublishStream fires.
     */
    public interface RoomDelegate {
        /**
         * The list holds the remote streams from the room metadata, and each one is already in the
         * room's map. Entries that are not JSON objects are left out.
         */
        void onDidConnect(Room room, ArrayList<Stream> streams);

        /**
         * Fired only after an unexpected disconnect once the reconnect attempts are used up. It is
         * never fired for leave().
         */
        void onDidDisconnect(Room room);

        void onDidError(Room room, String error);

        void onDidAddStream(Room room, Stream stream);

        void onDidRemoveStream(Room room, Stream stream);

        void onDidPublishStream(Room room, Stream stream);

        void onDidUnpublishStream(Room room, Stream stream);

        void onDidSubscribeStream(Room room, Stream stream);

        void onDidUnSubscribeStream(Room room, Stream stream);

        /**
         * muteStream is the stored mute state of the stream. It keeps its previous value when the
         * update carried none.
         */
        void onDidUpdateMuteStream(Room room, Stream stream, JSONObject muteStream);

        void onDidAddInternalStream(Room room, Stream stream);

        void onDidRemoveInternalStream(Room room, Stream stream);

        void onDidInternalStreamFailed(Room room, String streamId, JSONObject msg);

        void onDidRemoteUserQuitRoom(Room room, JSONObject msg);

        void onDidStreamMixed(Room room, JSONObject msg);

        /**
         * times is the attempt number counted from 1 since the last connectWithEncodedToken.
         */
        void onReconnect(Room room, int times);

        void onAudioLevel(Room room, String streamId, int level);
    }

    /**
     * Shared by every Client this room creates. dispose() releases it, after which the room cannot
     * create Clients.
     */
    private final PeerConnectionFactory mFactory;
    private final SignalingChannel mSignalingChannel;
    /**
     * Never null, and the same array instance is handed to each Client that asks.
     */
    private final JSONArray mIceServers;
    private final boolean mCpuOveruseDetection;
    private RoomDelegate mRoomDelegate = null;
    /**
     * Set by publish(). Only one local stream is tracked, so a later publish replaces the
     * reference. closeSession does not clear it.
     */
    private Stream mLocalStream = null;
    /**
     * Keyed by server stream id. It is written from signaling callbacks and read by app calls such
     * as subscribe, which rejects any stream not found here.
     */
    private final Map<String, Stream> mRemoteStreams = new ConcurrentHashMap<>();
    /**
     * Kept so that automatic reconnects can reuse it.
     */
    private String mToken = null;
    private String mUserAttributes = null;
    /**
     * Set by leave() so that the disconnect which follows is neither retried nor reported as a
     * drop. Cleared by connectWithEncodedToken.
     */
    private boolean mLeaving = false;
    /**
     * Upper limit of automatic reconnects; 0 means none. Example: with 2, the first two drops
     * retry with counts 1 and 2, and the third drop gives onDidDisconnect.
     */
    private int mReconnectTimes = 0;
    private int mReconnectCount = 0;

    /**
     * @param iceServers     ICE server list handed to every Client; null means none
     * @param softaec        software echo cancellation in the media engine
     * @param enableDebugLog debug log of the signaling library
     */
    public Room(Context context, @Nullable JSONArray iceServers, boolean softaec, EglBase eglBase, boolean enableDebugLog, boolean cpuOveruseDetection) {
        // An empty array replaces null so that Clients always receive a list.
        mIceServers = null != iceServers ? iceServers : new JSONArray();
        mCpuOveruseDetection = cpuOveruseDetection;
        // eglBase must be non-null, because its context is read here.
        mFactory = new PeerConnectionFactory(eglBase.getEglBaseContext(), softaec);
        // Called on the class rather than on this instance, so the setting is not owned by this
        // room.
        SignalingChannel.EnabledebugLog(enableDebugLog);
        mSignalingChannel = new SignalingChannel();
        // Registered before any connect, so the first signaling callbacks already reach this room.
        mSignalingChannel.setChannelDeleagte(this);
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return mFactory;
    }

    public void setRoomDeleagte(RoomDelegate delegate) {
        mRoomDelegate = delegate;
    }

    /**
     * Takes effect at the next drop. It does not reset the attempts already counted.
     */
    public void setReconnectTimes(int times) {
        mReconnectTimes = times;
    }

    /**
     * Stored in the LogReport singleton, so it is shared with everything else using that instance.
     */
    public void setReportLogData(JSONObject data) {
        LogReport.instance().setLogDataInfo(data);
    }

    /**
     * The user attributes have no place in the connect request, so they go with the streams this
     * user publishes.
     */
    public void connectWithEncodedToken(String token, String attributes) {
        mToken = token;
        mUserAttributes = attributes;
        // Clearing these lets drops of the new session be retried with a fresh count.
        mLeaving = false;
        mReconnectCount = 0;
        connect();
    }

    private void connect() {
        // A false return means the request did not start. Nothing retries from here, so a failed
        // reconnect attempt surfaces as onDidError rather than onDidDisconnect.
        if (!mSignalingChannel.connect(mToken)) {
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSignalingConnectFailure, null, "connect failed");
            if (null != mRoomDelegate) {
                mRoomDelegate.onDidError(this, "connect failed");
            }
        }
    }

    public void publish(Stream stream) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kCallPublishMethod, stream.streamId);
        // isPublish only turns true when the Client connects, and only local streams can be sent.
        if (stream.isPublish || !stream.isLocal) {
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kCallPublishMethodFail, stream.streamId, "stream is published or not local");
            return;
        }
        mLocalStream = stream;
        stream.signalingChannel = mSignalingChannel;
        // Attributes given at connect time override any the stream already had; null leaves them
        // alone.
        if (null != mUserAttributes) {
            stream.setUserAttributes(mUserAttributes);
        }
        // The stream's bitrate limits, simulcast layers and the room's CPU overuse flag are copied
        // once into the new Client. Later changes to the stream do not reach it through this
        // method.
        Client client = newClient(stream);
        client.setMaxBitrateKbps(stream.getMaxBitrateKbps());
        client.setCurrentBitrateKbps(stream.getCurrentBitrateKbps());
        client.setMinBitrateKbps(stream.getMinBitrateKbps());
        client.setSimulcastLayers(stream.getSimulcastLayers());
        client.setCpuoveruseDetection(mCpuOveruseDetection);
        try {
            // stream.toString() must give JSON object text. putOpt leaves out null attributes.
            JSONObject option = new JSONObject(stream.toString());
            option.putOpt("attributes", stream.getAttributes());
            option.putOpt("userAttributes", stream.getUserAttributes());
            // The channel is handed the Client so that the publish negotiation reaches it. The
            // server's stream id arrives later in onDidReceiveStreamIdReadyToPublish.
            mSignalingChannel.publish(option, client);
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendPublishSignaling, null, option.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unpublish() {
        Stream stream = mLocalStream;
        // A no-op until the Client has connected. The answer arrives in onDidUnpublishStream,
        // which clears the state.
        if (null == stream || !stream.isPublish) {
            return;
        }
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kCallUnpublishMethod, stream.streamId);
        mSignalingChannel.unpublish(stream.streamId);
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendUnpublishSignaling, stream.streamId);
    }

    public void subscribe(Stream stream) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kCallSubscribeMethod, stream.streamId);
        // Only a remote stream that is not yet subscribed and is still in the room's map can be
        // subscribed.
        if (stream.isLocal || stream.isSubscribe || !mRemoteStreams.containsKey(stream.streamId)) {
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kCallSubscribeMethodFail, stream.streamId, "stream is local, subscribed or not in the room");
            return;
        }
        stream.signalingChannel = mSignalingChannel;
        // The return value is unused because newClient also stores the Client on stream.client,
        // which is passed on below.
        newClient(stream);
        try {
            // A copy is made so that adding streamId does not change the stream's own
            // streamOption.
            JSONObject option = new JSONObject(stream.streamOption.toString());
            option.put("streamId", stream.streamId);
            mSignalingChannel.subscribe(stream.streamId, option, stream.client);
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendSubscribeSignaling, stream.streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unsubscribe(Stream stream) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kCallUnsubscribeMethod, stream.streamId);
        // Stream state is cleared later, in onDidUnsubscribeStream, not here.
        if (!stream.isSubscribe) {
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kCallUnsubscribeMethodFail, stream.streamId, "stream is not subscribed");
            return;
        }
        mSignalingChannel.unsubscribe(stream.streamId);
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendUnsubscribeSignaling, stream.streamId);
    }

    public void leave() {
        // Set before closing, so a disconnect callback raised by the close returns early.
        mLeaving = true;
        LogReport.instance().reportLogWithKey(PelvadorLogReportKey.kCallSignalingDisconnectionMethod);
        closeSession();
    }

    public void dispose() {
        // The factory is released only after leave() has disconnected the session. Clearing the
        // delegate first stops any later callbacks from reaching the app.
        leave();
        mRoomDelegate = null;
        mFactory.dispose();
    }

    /**
     * Disconnecting closes every Client through its signaling delegate, so only the stream states
     * are reset here.
     */
    private void closeSession() {
        // Every stream report is stopped before disconnecting.
        LogReport.instance().streamAllStop();
        mSignalingChannel.disconnect();
        // The local stream stays referenced but unpublished, so after a reconnect the app must
        // call publish again.
        if (null != mLocalStream) {
            mLocalStream.isPublish = false;
            mLocalStream.client = null;
        }
        for (Stream stream : mRemoteStreams.values()) {
            stream.isSubscribe = false;
            stream.client = null;
        }
        // Emptied so that a reconnect rebuilds the map from the new room metadata alone.
        mRemoteStreams.clear();
    }

    public void configRoomBroadCast(JSONObject config, String mode, FinishCallback finish) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kConfigRoomBroadCast, null, config.toString());
        // The raw config and mode are logged first. The wrapper logs the server's answer before
        // the caller hears it.
        mSignalingChannel.configRoomBroadCast(config, mode, reportResult(PelvadorLogReportKey.kConfigRoomBroadCastSuccess, PelvadorLogReportKey.kConfigRoomBroadCastFail, finish));
    }

    public void setMixLayoutMode(int layoutMode, String mode, FinishCallback finish) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kMixLayoutModeBroadCast, null, String.valueOf(layoutMode));
        mSignalingChannel.setMixLayoutMode(layoutMode, mode, reportResult(PelvadorLogReportKey.kMixLayoutModeBroadCastSuccess, PelvadorLogReportKey.kMixLayoutModeBroadCastFail, finish));
    }

    public void setMixAdpaptiveLayoutMode(int adaptiveLayoutMode, FinishCallback finish) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kMixAdaptiveLayoutModeBroadCast, null, String.valueOf(adaptiveLayoutMode));
        mSignalingChannel.setMixAdpaptiveLayoutMode(adaptiveLayoutMode, reportResult(PelvadorLogReportKey.kMixAdaptiveLayoutModeBroadCastSuccess, PelvadorLogReportKey.kMixAdaptiveLayoutModeBroadCastFail, finish));
    }

    public void startRoomBroadCast(String mode, FinishCallback finish) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kStartRoomBroadCast, null, mode);
        mSignalingChannel.startRoomBroadCast(mode, reportResult(PelvadorLogReportKey.kStartRoomBroadCastSuccess, PelvadorLogReportKey.kStartRoomBroadCastFail, finish));
    }

    public void stopRoomBroadCast(String mode, FinishCallback finish) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kStopRoomBroadCast, null, mode);
        mSignalingChannel.stopRoomBroadCast(mode, reportResult(PelvadorLogReportKey.kStopRoomBroadCastSuccess, PelvadorLogReportKey.kStopRoomBroadCastFail, finish));
    }

    public void setRoomBroadCastBackgroundImage(JSONObject config, String mode, FinishCallback finish) {
        // This request and the reset below are not logged before sending; only the answer is
        // reported.
        mSignalingChannel.setRoomBroadCastBackgroundImage(config, mode, reportResult(PelvadorLogReportKey.kStopRoomBroadCastBackgroundImageSuccess, PelvadorLogReportKey.kStopRoomBroadCastBackgroundImageFail, finish));
    }

    public void reSetRoomBroadCastBackgroundImage(JSONObject config, String mode, FinishCallback finish) {
        mSignalingChannel.reSetRoomBroadCastBackgroundImage(config, mode, reportResult(PelvadorLogReportKey.kStopRoomBroadCastBackgroundImageSuccess, PelvadorLogReportKey.kStopRoomBroadCastBackgroundImageFail, finish));
    }

    public void setRoomBroadCastPlaceholderImage(JSONObject config, String mode, FinishCallback finish) {
        // Here and in the reset below, finish is passed straight through, so the answer is not
        // reported to LogReport.
        mSignalingChannel.setRoomBroadCastPlaceholderImage(config, mode, finish);
    }

    public void reSetRoomBroadCastPlaceholderImage(JSONObject config, String mode, FinishCallback finish) {
        mSignalingChannel.reSetRoomBroadCastPlaceholderImage(config, mode, finish);
    }

    public void startDocCloudRender(JSONObject config, FinishCallback finish) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kStartDocCloudRender, null, config.toString());
        mSignalingChannel.startDocCloudRender(config, reportResult(PelvadorLogReportKey.kStartDocCloudResult, PelvadorLogReportKey.kStartDocCloudResult, finish));
    }

    public void stopDocCloudRender(JSONObject config, FinishCallback finish) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kStopDocCloudRender, null, config.toString());
        mSignalingChannel.stopDocCloudRender(config, reportResult(PelvadorLogReportKey.kStopDocCloudResult, PelvadorLogReportKey.kStopDocCloudResult, finish));
    }

    /**
     * Reports the server's answer under the success or fail key, then hands it on unchanged.
     */
    private FinishCallback reportResult(final PelvadorLogReportKey success, final PelvadorLogReportKey fail, @Nullable final FinishCallback finish) {
        // finish may be null, in which case only the report is made.
        return new FinishCallback() {
            @Override
            public void onFinish(int code, @Nullable String message) {
                if (code == 200) {
                    LogReport.instance().reportLogWithKeyAndStreamId(success, null, message);
                } else {
                    // Any code other than 200 is a failure. Example: 500 logs the fail key with
                    // the message and 500, then calls finish(500, message).
                    LogReport.instance().reportLogWithKeyAndStreamId(fail, null, message, code);
                }
                if (null != finish) {
                    finish.onFinish(code, message);
                }
            }
        };
    }

    /**
     * The empty peer socket id is the key part under which the channel finds a stream's Client
     * again on unpublish, unsubscribe and stream removal.
     */
    private Client newClient(Stream stream) {
        Client client = new Client(this, mFactory);
        client.peerSocketId = "";
        // Stored on the stream so that streamOfClient can later match Client callbacks by
        // identity.
        stream.client = client;
        return client;
    }

    /**
     * Matches by reference, checking the local stream first and then scanning the remote ones. It
     * returns null for a Client not stored on any stream here.
     */
    private Stream streamOfClient(Client client) {
        if (null != mLocalStream && mLocalStream.client == client) {
            return mLocalStream;
        }
        for (Stream stream : mRemoteStreams.values()) {
            if (stream.client == client) {
                return stream;
            }
        }
        return null;
    }

    /**
     * Chooses between the local and remote log keys in reportStep.
     */
    private boolean isPublisher(Client client) {
        return null != mLocalStream && mLocalStream.client == client;
    }

    private void reportStep(Client client, PelvadorLogReportKey local, PelvadorLogReportKey remote, String streamId, String msg) {
        LogReport.instance().reportLogWithKeyAndStreamId(isPublisher(client) ? local : remote, streamId, msg);
    }

    private Stream addRemoteStream(String streamId, SignalingEvent event) {
        // The event message becomes the stream's option. The put replaces any stream already held
        // under the same id.
        Stream stream = new Stream(streamId, event.message, mSignalingChannel, event.streamType);
        mRemoteStreams.put(streamId, stream);
        return stream;
    }

    /**
     * Takes a stream out of the room: its report stops and it is no longer subscribed.
     */
    private Stream removeRemoteStream(String streamId) {
        Stream stream = mRemoteStreams.remove(streamId);
        if (null != stream) {
            LogReport.instance().streamStop(streamId);
            // The Client is left as is; each caller decides whether to close it.
            stream.isSubscribe = false;
        }
        return stream;
    }

    // ----------------------------------------------------------------------------
    // SignalingChannelRoomDelegate

    @Override
    public void onSignalingChannelDidConnectToRoom(SignalingChannel signalingChannel, JSONObject roomMetaData) {
        LogReport.instance().reportLogWithKey(PelvadorLogReportKey.kSignalingConnectSuccess);
        ArrayList<Stream> streams = new ArrayList<>();
        // A missing streams array gives an empty list, and the delegate is still told about the
        // connect.
        JSONArray list = roomMetaData.optJSONArray("streams");
        for (int i = 0; null != list && i < list.length(); i++) {
            try {
                // Each metadata entry is wrapped as an add-stream event, so it is parsed the same
                // way as a stream that joins later.
                SignalingEvent event = new SignalingEvent(SignalingChannel.OnAddStream, list.getJSONObject(i));
                streams.add(addRemoteStream(event.streamId, event));
            } catch (JSONException e) {
                LogManager.e(mTAG, "stream in room metadata is not an object.");
            }
        }
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidConnect(this, streams);
        }
    }

    @Override
    public void onSignalingChannelDidError(SignalingChannel signalingChannel, String error) {
        LogManager.e(mTAG, "signaling error: " + error);
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidError(this, error);
        }
    }

    /**
     * An unexpected disconnect connects again with the same token while reconnect times are
     * left. The count starts again only with a new connectWithEncodedToken.
     */
    @Override
    public void onSignalingChannelDidDisconnectToRoom(SignalingChannel signalingChannel, JSONObject roomMetaData) {
        // Logged for every disconnect, including one caused by leave().
        LogReport.instance().reportLogWithKey(PelvadorLogReportKey.kSignalingDisconnect);
        if (mLeaving) {
            return;
        }
        LogReport.instance().reportLogWithKey(PelvadorLogReportKey.kSignalingServerDisconnected);
        // Clearing first means stale Clients and remote streams are gone before the retry's
        // metadata adds streams again.
        closeSession();
        // Example: times 1 and count 0 means retry as attempt 1. The next drop has count 1, which
        // is not less than 1, so onDidDisconnect is fired.
        if (mReconnectCount < mReconnectTimes) {
            mReconnectCount++;
            if (null != mRoomDelegate) {
                mRoomDelegate.onReconnect(this, mReconnectCount);
            }
            connect();
        } else if (null != mRoomDelegate) {
            mRoomDelegate.onDidDisconnect(this);
        }
    }

    @Override
    public SignalingChannel.VHSignalingChannelDelegate onClientDelegateRequiredForSignalingChannel(SignalingChannel signalingChannel) {
        // This Client is not stored on any stream here, so streamOfClient cannot match it.
        return new Client(this, mFactory);
    }

    @Override
    public void onDidReceiveStreamIdReadyToPublish(SignalingChannel signalingChannel, String streamId) {
        final Stream stream = mLocalStream;
        // The server id replaces whatever id the stream had when publish was called.
        stream.streamId = streamId;
        LogReport.instance().setLocalstreamid(streamId);
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendPublishSignalingSuccess, streamId);
        // The overseas flag is set later, whenever the lookup answers.
        signalingChannel.getOverseas(streamId, true, new SignalingChannel.OverseasCallback() {
            @Override
            public void onFinish(boolean isOverseas) {
                stream.isOverseas = isOverseas;
            }
        });
    }

    @Override
    public void onDidSubscribedReadyToSubscribe(SignalingChannel signalingChannel, String streamId) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendSubscribeSignalingSuccess, streamId);
        // A stream id not in the map gets no overseas lookup.
        final Stream stream = mRemoteStreams.get(streamId);
        if (null != stream) {
            signalingChannel.getOverseas(streamId, false, new SignalingChannel.OverseasCallback() {
                @Override
                public void onFinish(boolean isOverseas) {
                    stream.isOverseas = isOverseas;
                }
            });
        }
    }

    @Override
    public void onDidStreamAdded(String streamId, SignalingEvent msg) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kNewStreamEnterRoom, streamId);
        // Added to the map before the delegate hears of it, so the app can subscribe from the
        // callback.
        Stream stream = addRemoteStream(streamId, msg);
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidAddStream(this, stream);
        }
    }

    @Override
    public void onDidInternalStreamAdded(String streamId, SignalingEvent msg) {
        // The event name is logged as the message.
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kDocCloudEvent, streamId, msg.name);
        Stream stream = addRemoteStream(streamId, msg);
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidAddInternalStream(this, stream);
        }
    }

    @Override
    public void onDidInternalStreamRemoved(String streamId, SignalingEvent msg) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kDocCloudEvent, streamId, msg.name);
        Stream stream = removeRemoteStream(streamId);
        if (null != stream) {
            // The channel keeps no Client for an internal stream, so it is closed here.
            if (null != stream.client) {
                stream.client.disconnect();
                stream.client = null;
            }
            if (null != mRoomDelegate) {
                mRoomDelegate.onDidRemoveInternalStream(this, stream);
            }
        }
    }

    @Override
    public void onDidInternalStreamFailed(String streamId, SignalingEvent msg) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kDocCloudEvent, streamId, msg.name);
        // The stream is not removed from the map here.
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidInternalStreamFailed(this, streamId, msg.message);
        }
    }

    /**
     * The channel closes the stream's Client after this returns.
     */
    @Override
    public void onDidRemovedStreamId(String streamId) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kRemoteStreamLeaveRoom, streamId);
        Stream stream = removeRemoteStream(streamId);
        if (null != stream) {
            // Only the reference is dropped; the Client itself is not disconnected here.
            stream.client = null;
            if (null != mRoomDelegate) {
                mRoomDelegate.onDidRemoveStream(this, stream);
            }
        }
    }

    @Override
    public void onDidUnsubscribeStream(String streamId) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendUnsubscribeSignalingSuccess, streamId);
        // The report stops even for an id the room does not hold.
        LogReport.instance().streamStop(streamId);
        Stream stream = mRemoteStreams.get(streamId);
        if (null != stream) {
            stream.isSubscribe = false;
            // Clearing the Client reference keeps streamOfClient from matching it afterwards.
            stream.client = null;
            if (null != mRoomDelegate) {
                mRoomDelegate.onDidUnSubscribeStream(this, stream);
            }
        }
    }

    /**
     * resp is the raw answer. The Client is closed whatever the answer, since the stream stops
     * being sent either way.
     */
    @Override
    public void onDidUnpublishStream(String streamId, String resp) {
        // Stays -1 when the answer is not a JSON array, which counts as a failure below.
        int code = -1;
        try {
            code = new RespMsg(new JSONArray(resp)).getCode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The report stops before the id check, so an id other than the local stream's still stops
        // its report.
        LogReport.instance().streamStop(streamId);
        Stream stream = mLocalStream;
        // An answer for an id other than the local stream's changes nothing else.
        if (null == stream || !streamId.equals(stream.streamId)) {
            return;
        }
        if (code == 200) {
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendUnpublishSignalingSuccess, streamId);
        } else {
            LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kSendUnpublishSignalingFail, streamId, resp, code);
        }
        if (null != stream.client) {
            stream.client.disconnect();
            stream.client = null;
        }
        stream.isPublish = false;
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidUnpublishStream(this, stream);
        }
    }

    @Override
    public void onUpdateMuteStream(String streamId, JSONObject object) {
        Stream stream = mRemoteStreams.get(streamId);
        // Updates for unknown streams, or without a body, are ignored.
        if (null == stream || null == object) {
            return;
        }
        JSONObject muteStream = object.optJSONObject(Stream.kStreamOptionMuteStream);
        if (null != muteStream) {
            // A body without a mute object keeps the previous state, and the delegate is still
            // called.
            stream.remoteMuteStream = muteStream;
        }
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidUpdateMuteStream(this, stream, stream.remoteMuteStream);
        }
    }

    @Override
    public void onRemoteUserQuitRoom(JSONObject msg) {
        LogReport.instance().reportLogWithKeyAndStreamId(PelvadorLogReportKey.kRemoteUserQuitRoom, null, msg.toString());
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidRemoteUserQuitRoom(this, msg);
        }
    }

    @Override
    public void onStreamMixed(JSONObject msg) {
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidStreamMixed(this, msg);
        }
    }

    // ----------------------------------------------------------------------------
    // ClientDelegate

    @Override
    public void onDidChangeState(Client client, Client.PelvadorClientState clientState) {
        Stream stream = streamOfClient(client);
        // Only the Connected state triggers anything. Other states, and Clients with no stream,
        // are ignored.
        if (null == stream || clientState != Client.PelvadorClientState.VHClientStateConnected) {
            return;
        }
        // This room is passed along, and Room is itself the LogReportDelegate whose onAudioLevel
        // forwards audio levels.
        LogReport.instance().streamStart(this, stream);
        if (isPublisher(client)) {
            stream.isPublish = true;
            if (null != mRoomDelegate) {
                mRoomDelegate.onDidPublishStream(this, stream);
            }
        } else {
            stream.isSubscribe = true;
            if (null != mRoomDelegate) {
                mRoomDelegate.onDidSubscribeStream(this, stream);
            }
        }
    }

    @Override
    public void onDidChangeConnectionState(Client client, PeerConnection.IceConnectionState state) {
        // Only FAILED and DISCONNECTED are reported. They mark a stream error but neither
        // reconnect nor notify the delegate.
        if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED) {
            reportStep(client, PelvadorLogReportKey.kLocalStreamPeerconnectionDisconnected, PelvadorLogReportKey.kRemoteStreamPeerconnectionDisconnected, client.streamId, state.toString());
            LogReport.instance().streamError(client.streamId);
        }
    }

    @Override
    public void onDidCreatePeerConnection(Client client, PeerConnection peerConnection, String streamId) {
        reportStep(client, PelvadorLogReportKey.kLocalStreamCreatePeerconnection, PelvadorLogReportKey.kRemoteStreamCreatePeerconntion, streamId, null);
    }

    @Override
    public void onDidError(Client client, String errMsg) {
        LogManager.e(mTAG, "client error: " + errMsg);
        if (null != mRoomDelegate) {
            mRoomDelegate.onDidError(this, errMsg);
        }
    }

    /**
     * Render views added before the media arrived are attached to its tracks now.
     */
    @Override
    public void onDidReceiveRemoteStream(Client client, MediaStream stream, String streamId) {
        Stream remote = streamOfClient(client);
        if (null == remote) {
            return;
        }
        // Holds the stream's monitor while swapping the media and the view list. Views are
        // re-added from a copy, so addRenderView can put each view back into the cleared list
        // while the media is now set.
        synchronized (remote) {
            remote.mediaStream = stream;
            ArrayList<VHRenderView> views = new ArrayList<>(remote.getRenderViews());
            remote.getRenderViews().clear();
            for (VHRenderView view : views) {
                remote.addRenderView(view);
            }
        }
    }

    @Override
    public MediaStream streamToPublishByAppClient(Client client) {
        // Null when nothing has been published yet.
        return null != mLocalStream ? mLocalStream.mediaStream : null;
    }

    @Override
    public JSONArray onAppClientRequestICEServers(Client client) {
        return mIceServers;
    }

    @Override
    public void onSendOffer(Client client, String streamId, String sdp) {
        reportStep(client, PelvadorLogReportKey.kLocalStreamSendOffer, PelvadorLogReportKey.kRemoteStreamSendOffer, streamId, null);
    }

    @Override
    public void onRecvAnswer(Client client, String streamId, String sdp) {
        reportStep(client, PelvadorLogReportKey.kLocalStreamRecvAndHandleAnswer, PelvadorLogReportKey.kRemoteStreamRecvAndHandleAnswer, streamId, null);
    }

    @Override
    public void onSendCandidate(Client client, String streamId, String sdp) {
        // The candidate text is logged as the message.
        reportStep(client, PelvadorLogReportKey.kLocalStreamSendCandidate, PelvadorLogReportKey.kRemoteStreamSendCandidate, streamId, sdp);
    }

    @Override
    public void recvReadySignaling(Client client, String streamId, String peerId) {
        // The peer id is logged as the message.
        reportStep(client, PelvadorLogReportKey.kLocalStreamRecvReadySignaling, PelvadorLogReportKey.kRemoteStreamRecvReadySignaling, streamId, peerId);
    }

    // ----------------------------------------------------------------------------
    // LogReportDelegate

    @Override
    public void onAudioLevel(String user, int volume) {
        if (null != mRoomDelegate) {
            // The report's user key is handed to the delegate as the stream id.
            mRoomDelegate.onAudioLevel(this, user, volume);
        }
    }
}
