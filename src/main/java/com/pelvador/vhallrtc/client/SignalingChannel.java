/*
 * Bridges a JNI signaling library to Java: it handles room join, stream publish and subscribe,
 * peer negotiation messages, and mix and broadcast control. Each request becomes a JSON string
 * sent through native SendMessage with an EventCallback. Each reply, a JSON array, is parsed into
 * a RespMsg on one single-thread executor and passed on to a FinishCallback or a delegate. Server
 * pushes arrive as SocketEvents for the Event listeners registered in the constructor and move
 * onto the same executor, so replies and pushes are handled one at a time. Per-stream delegates
 * and outgoing queues share a streamId+peerSocketId key. Callers set the room delegate, then call
 * init and connect.
 */
package com.pelvador.vhallrtc.client;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvador.vhallrtc.common.EventDispatcher;
import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.common.Tool;
import com.pelvador.vhallrtc.logreport.LogReport;
import com.pelvador.vhallrtc.message.RespMsg;
import com.pelvador.vhallrtc.message.SignalingMessage;
import com.pelvador.vhallrtc.message.SignalingMessageType;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends EventDispatcher so that server pushes, wrapped as SocketEvent by emit, reach the Event
 * fields the constructor registers under each push name.
 */
public class SignalingChannel extends EventDispatcher {
    static {
        // Runs once when the class is initialized, before any native method or static native
        // helper can be called; if the library cannot be loaded, class initialization fails and no
        // instance can be created.
        System.loadLibrary("vhallrtc_signaling_jni");
    }

    private static final String mTAG = "SignalingChannel";
    /**
     * Opaque handle returned by native CreateSignalingChannel; it holds -1 only until the
     * constructor assigns it, and finalize hands it back to DestorySignalingChannel.
     */
    private long mNativeSignalingChannel = -1;
    /**
     * Room-level listener for connect, error, stream add/remove and unpublish/unsubscribe results;
     * every use first checks it for null, so with no delegate set those notifications are dropped
     * without a trace.
     */
    private SignalingChannelRoomDelegate mDeleagte = null;
    /**
     * Holds the msg object of the last token reply with code 200; tokenCallback stores it just
     * before it reports the room connection.
     */
    private JSONObject mRoomMetadata = null;
    /**
     * One worker thread runs every reply and push handler, so delegate and FinishCallback calls
     * happen off the thread that delivered the native callback and never overlap each other.
     */
    private ExecutorService mSingleThread = Executors.newSingleThreadExecutor();
    /**
     * Maps keyForDelegate(streamId, peerSocketId) to the delegate that owns that stream's peer
     * connection; connect swaps in a fresh map, and it is read and written both from the executor
     * and from callers' threads.
     */
    private ConcurrentHashMap<String, VHSignalingChannelDelegate> mStreamSignalingDelegates = new ConcurrentHashMap<String, VHSignalingChannelDelegate>();
    /**
     * Outgoing message list per delegate key; a list exists only after setSignalingDelegate has
     * created one, and enqueueSignalingMessage drops messages whose key has none.
     */
    private ConcurrentHashMap<String, ArrayList<SignalingMessage>> mOutMessagesQueues = new ConcurrentHashMap<String, ArrayList<SignalingMessage>>();

    /**
     * Per-stream callback target; the channel fills streamId and peerSocketId before registering
     * it, and together they form its map key, so changing them after registration leaves the entry
     * under the old key.
     */
    public static abstract class VHSignalingChannelDelegate {
        /**
         * Set by this channel from the publish reply, the subscribe argument or an inbound
         * message; disconnect passes it back through onClosePeerConnection.
         */
        public String streamId = null;
        /**
         * Second half of the map key; it stays null for publish and subscribe unless the caller
         * set it, and inbound messages fill it for delegates created on demand.
         */
        public String peerSocketId = null;

        /**
         * Called before onReadyToPublish or onReadyToSubscribe on each path here that opens a
         * stream.
         */
        public abstract void onDidOpenChannel(SignalingChannel signalingChannel);

        public abstract void onReadyToPublish(String streamId, String peerSocketId);

        public abstract void onReadyToSubscribe(String streamId, String peerSocketId);

        /**
         * Receives each inbound peer message whose key matches this delegate, before any
         * offer-triggered onReadyToSubscribe.
         */
        public abstract void onDidReceiveMessage(SignalingMessage message);

        /**
         * Invoked by disconnect, the plain unsubscribe, a stream-removal push and an unparsable
         * subscribe reply; on disconnect the streamId argument is the delegate's own field.
         */
        public abstract void onClosePeerConnection(SignalingChannel channel, String streamId);

        public abstract void onPublishFailed(SignalingChannel signalingChannel);
    }

    /**
     * Room-level callbacks; each call site in this class runs on the executor thread.
     */
    public interface SignalingChannelRoomDelegate {
        void onDidReceiveStreamIdReadyToPublish(SignalingChannel signalingChannel, String streamId);

        /**
         * Called after the stream delegate has already received onDidOpenChannel and
         * onReadyToSubscribe.
         */
        void onDidSubscribedReadyToSubscribe(SignalingChannel signalingChannel, String streamId);

        /**
         * error is either the server's reply message, a raw error push payload, or one of the
         * fixed parse-failure texts used in this class.
         */
        void onSignalingChannelDidError(SignalingChannel signalingChannel, String error);

        /**
         * roomMetaData is the msg object of a 200 token reply, the same object kept in
         * mRoomMetadata.
         */
        void onSignalingChannelDidConnectToRoom(SignalingChannel signalingChannel, JSONObject roomMetaData);

        /**
         * Must return a non-null delegate; the channel writes the incoming message's streamId and
         * peerSocketId into it, registers it and delivers the message at once.
         */
        VHSignalingChannelDelegate onClientDelegateRequiredForSignalingChannel(SignalingChannel signalingChannel);

        /**
         * roomMetaData here is the parsed disconnect payload, or null when that payload is not
         * valid JSON; it is not mRoomMetadata.
         */
        void onSignalingChannelDidDisconnectToRoom(SignalingChannel signalingChannel, JSONObject roomMetaData);

        /* add stream */
        void onDidStreamAdded(String streamId, SignalingEvent msg);

        /**
         * The internal-stream callbacks take the streamId parsed by SignalingEvent from the push
         * payload, just like onDidStreamAdded.
         */
        void onDidInternalStreamAdded(String streamId, SignalingEvent msg);

        void onDidInternalStreamRemoved(String streamId, SignalingEvent msg);

        void onDidInternalStreamFailed(String streamId, SignalingEvent msg);

        /**
         * Called before the matching stream delegate is closed and removed, so the room sees the
         * removal first.
         */
        void onDidRemovedStreamId(String streamId);

        /**
         * Called only after a 200 reply to the plain unsubscribe, once the stream delegate is
         * closed and removed.
         */
        void onDidUnsubscribeStream(String streamId);

        /**
         * resp is the raw reply text, passed whether or not the server answered 200.
         */
        void onDidUnpublishStream(String streamId, String resp);

        /**
         * object is the push's config field, or null when that key is absent or not an object.
         */
        void onUpdateMuteStream(String streamId, JSONObject object);

        /**
         * Both remaining callbacks receive the whole parsed push payload with nothing extracted.
         */
        void onRemoteUserQuitRoom(JSONObject msg);

        void onStreamMixed(JSONObject msg);
    }

    /**
     * Non-static inner class, so each event keeps a reference to its channel; mArgs holds the raw
     * payload text that every listener parses for itself.
     */
    public class SocketEvent extends BaseEvent {
        public String mArgs;

        /**
         * type is the push name that EventDispatcher matches against registered listeners; args is
         * passed unparsed.
         */
        public SocketEvent(String type, String args) {
            this.mType = type;
            this.mArgs = args;
        }
    }

    /**
     * Push names matched against SocketEvent.mType by the listeners the constructor registers.
     */
    public static final String SignalingMessagePelvador = "signaling_message_pelvador";
    public static final String PublishMe = "publish_me";
    public static final String UnPublishMe = "unpublish_me";
    public static final String OnBandWithAlert = "onBandwidthAlert";
    public static final String OnDataStream = "onDataStream";
    public static final String OnUpdateAttributeStream = "onUpdateAttributeStream";
    public static final String OnRemoveStream = "onRemoveStream";
    public static final String OnAddStream = "onAddStream";
    public static final String OnAddInternalStream = "onAddInternalStream";
    public static final String OnRemoveInternalStream = "onRemoveInternalStream";
    public static final String OnInternalStreamFailed = "onInternalStreamFailed";
    public static final String ConnectionFailed = "connection_failed";
    public static final String Error = "error";
    public static final String Disconnect = "disconnect";
    public static final String BroadcastMuteStream = "broadcastMuteStream";
    public static final String OnRemoteUserQuitRoom = "remoteUserQuitRoom";
    public static final String OnStreamMixed = "onStreamMixed";

    /**
     * Request names passed as the type argument of sendMessage; each reply comes back through that
     * call's EventCallback.
     */
    public static final String Token = "token";
    public static final String Publish = "publish";
    public static final String UnPublish = "unpublish";
    public static final String Subscribe = "subscribe";
    public static final String UnSubscribe = "unsubscribe";
    public static final String SignalingMessagePeer = "signaling_message";
    public static final String UpdateStreamAttributes = "updateStreamAttributes";
    public static final String GetStreamStats = "getStreamStats";
    public static final String SendDataStream = "sendDataStream";
    public static final String SendMuteStream = "sendMuteStream";
    public static final String GetOverseas = "getOverseas";

    /**
     * Mix and broadcast control request names; the requests that carry a mode field fill it with
     * mix when the caller passes null or an empty string.
     */
    public static final String ConfigRoomBroadCast = "ConfigRoomBroadCast";
    public static final String SetMixLayoutMode = "SetMixLayoutMode";
    public static final String SetMixAdaptiveLayoutMode = "setMixAdaptiveLayoutMode";
    public static final String StartDocCloudRender = "startDocCloudRender";
    public static final String StopDocCloudRender = "stopDocCloudRender";

    public static final String SetMixLayoutMainScreen = "SetMixLayoutMainScreen";
    public static final String StartRoomBroadCast = "StartRoomBroadCast";
    public static final String StopRoomBroadCast = "StopRoomBroadCast";

    public static final String SetStreamMixOption = "setStreamMixOption";
    public static final String SetBackgroundImage = "setBackgroundImage";
    public static final String ResetBackgroundImage = "resetBackgroundImage";
    public static final String SetPlaceholderImage = "setPlaceholderImage";
    public static final String ResetPlaceholderImage = "resetPlaceholderImage";


    /**
     * Acquires the native handle, then binds eleven push names to their handlers; each listener is
     * registered once for the lifetime of the instance.
     */
    public SignalingChannel() {
        mNativeSignalingChannel = CreateSignalingChannel();

        addEventListerner(SignalingMessagePelvador, onSignalingMessagePelvador);
        addEventListerner(Disconnect, onDisconnect);
        addEventListerner(Error, onError);

        addEventListerner(OnAddStream, onAddStreamMessage);
        addEventListerner(OnAddInternalStream, onAddInternalStreamMessage);
        addEventListerner(OnRemoveInternalStream, onRemoveInternalStreamMessage);
        addEventListerner(OnInternalStreamFailed, onInternalStreamFailedMessage);
        addEventListerner(OnRemoveStream, onRemoveStreamMessage);
        addEventListerner(BroadcastMuteStream, onBroadcastMuteStream);
        addEventListerner(OnRemoteUserQuitRoom, onRemoteUserQuitRoom);
        addEventListerner(OnStreamMixed, onStreamMixed);
    }

    /**
     * The native channel is released only when the garbage collector finalizes this object, so its
     * lifetime follows reachability of the Java object.
     */
    @Override
    protected void finalize() throws Throwable {
        DestorySignalingChannel(mNativeSignalingChannel);
        super.finalize();
    }

    /**
     * Package-private; tokenCallback reads this field when the connect reply arrives, so a
     * delegate set only after that loses the connect result.
     */
    void setChannelDeleagte(SignalingChannelRoomDelegate delegate) {
        this.mDeleagte = delegate;
    }

    /**
     * Passes the credential straight to native Init; nothing here checks its value or whether it
     * was called before connect.
     */
    public void init(int credential) {
        Init(credential);
    }

    /**
     * Both maps are replaced before connecting, so delegates and queues from an earlier session
     * are discarded without onClosePeerConnection; the boolean only reports whether native Connect
     * returned 0, and the room join result arrives later on tokenCallback.
     */
    public boolean connect(String token) {
        mStreamSignalingDelegates = new ConcurrentHashMap<String, VHSignalingChannelDelegate>();
        mOutMessagesQueues = new ConcurrentHashMap<String, ArrayList<SignalingMessage>>();
        int ret = Connect(token, tokenCallback);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Native disconnect runs first, then each registered delegate is told to close with its own
     * streamId; queues are cleared afterwards, so unsent queued messages are discarded.
     */
    public void disconnect() {
        Disconnect();
        if (mStreamSignalingDelegates != null && mStreamSignalingDelegates.size() > 0) {
            for (VHSignalingChannelDelegate del : mStreamSignalingDelegates.values()) {
                if (del != null) {
                    del.onClosePeerConnection(this, del.streamId);
                }
            }
            mStreamSignalingDelegates.clear();
        }

        if (mOutMessagesQueues != null) {
            mOutMessagesQueues.clear();
        }
    }

    /**
     * Wraps msg as {streamId, peerSocket, msg} and sends it as a signaling_message request; finish
     * receives the reply code and message on the executor, or -1 with "JSONException" when the
     * reply is not a JSON array.
     */
    public void sendSignalingMessage(@NonNull SignalingMessage msg, @Nullable final FinishCallback finish) {
        // A missing streamId is only logged; the message is still sent, and org.json drops a key
        // whose value is null, so that payload carries no streamId.
        if (msg.streamId == null) {
            LogManager.e(mTAG, "sending orphan signaling message, lack streamId");
        }

        JSONObject data = new JSONObject();
        try {
            data.put("streamId", msg.streamId);
            // peerSocket is written only when set, so stream-level messages carry no such key.
            if (msg.peerSocketId != null) {
                data.put("peerSocket", msg.peerSocketId);
            }
            data.put("msg", msg.jsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Goes through sendMessage, which refuses only null arguments; the built string is never
        // null, so the request is always passed to native code.
        sendMessage(SignalingMessagePeer, data.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                // Reply parsing moves onto the executor so finish runs in order with every other
                // handler instead of on the native callback thread.
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reply that is not a JSON array throws here and lands in the -1
                            // branch below.
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Buffers an outgoing message for the delegate keyed by its streamId and peerSocketId. Offers
     * and answers go to the head so they drain before anything queued earlier: queue [a, b] plus
     * an offer gives [offer, a, b], and a second offer then goes in front of the first.
     */
    public void enqueueSignalingMessage(SignalingMessage msg) {
        // Uses the same concatenated key that setSignalingDelegate used, so the message's ids must
        // match the delegate's fields exactly.
        String key = keyForDelegate(msg.streamId, msg.peerSocketId);
        if (msg.type == SignalingMessageType.kVHSignalingMessageTypeAnswer ||
                msg.type == SignalingMessageType.kVHSignalingMessageTypeOffer) {
            // No queue under this key means the message is silently dropped; a queue appears only
            // once a delegate has been registered for the key.
            if (mOutMessagesQueues.containsKey(key)) {
                mOutMessagesQueues.get(key).add(0, msg);
            }
        } else {
            if (mOutMessagesQueues.containsKey(key)) {
                mOutMessagesQueues.get(key).add(msg);
            }
        }
    }

    /**
     * Sends every queued message for the key in list order with no completion callback, then
     * empties the list but keeps it registered, so later enqueues for that key still succeed; with
     * no queue for the key it does nothing.
     */
    public void drainMessageQueue(String streamId, String peerSocketId) {
        String key = keyForDelegate(streamId, peerSocketId);
        if (mOutMessagesQueues.containsKey(key)) {
            for (SignalingMessage msg : mOutMessagesQueues.get(key)) {
                sendSignalingMessage(msg, null);
            }

            // Clears only after every message has been handed to sendSignalingMessage, which
            // returns without waiting for replies.
            mOutMessagesQueues.get(key).clear();
        }
    }

    /**
     * Requests a publish with the caller's option; the streamId is assigned by the server and
     * handled in onPublishCallback on the executor, which registers channelDelegate under it.
     */
    public void publish(JSONObject option, final VHSignalingChannelDelegate channelDelegate) {

        // Defaults state to "erizo" when absent; putOpt writes into the caller's own JSONObject,
        // so the option object is changed by this call.
        if(!option.has("state")){
            try {
                option.putOpt("state","erizo");
            } catch (JSONException e) {
                LogManager.e(mTAG,"publish json put error.");
                e.printStackTrace();
            }
        }

        // channelDelegate is captured by the callback and only becomes findable by key once the
        // server reply with its streamId is processed.
        sendMessage(Publish, option.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        onPublishCallback(args, channelDelegate);
                    }
                });
            }
        });
    }

    /**
     * On a 200 reply the delegate stored under the streamId key with an empty peer id is removed;
     * the room delegate receives the raw reply for 200 and for other codes, but an unparsable
     * reply is only logged.
     */
    public void unpublish(String streamId) {
        JSONObject option = new JSONObject();
        try {
            option.put("streamId", streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Calls native SendMessage directly rather than the sendMessage wrapper, so there is no
        // null-argument check on this path.
        SendMessage(UnPublish, option.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (respMsg.getCode() == 200) {
                                // keyForDelegate(streamId, "") is just the streamId, e.g. "42"
                                // gives key "42".
                                String key = keyForDelegate(streamId, "");
                                removeSignalingDelegateForKey(key);
                                if (mDeleagte != null) {
                                    mDeleagte.onDidUnpublishStream(streamId, args);
                                }
                            } else {
                                if (mDeleagte != null) {
                                    mDeleagte.onDidUnpublishStream(streamId, args);
                                }
                                LogManager.e(mTAG, "signalingChannel Couldn't unpublish stream id: " + streamId);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogManager.e(mTAG, "unpublish error.");
                        }
                    }
                });
            }
        });
    }

    /**
     * A null streamId returns at once and callback is never called. The delegate is removed before
     * sending, whatever the server answers, and without a close callback; callback then gets the
     * reply code and message, or -1 and "JSONException." plus a log report when the reply cannot
     * be parsed.
     */
    public void unpublish(final String streamId, final FinishCallback callback) {
        if (streamId == null) {
            return;
        }
        String key = keyForDelegate(streamId, "");
        removeSignalingDelegateForKey(key);

        JSONObject option = new JSONObject();
        try {
            option.put("streamId", streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SendMessage(UnPublish, option.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (callback != null) {
                                callback.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFinish(-1, "JSONException.");
                            }

                            LogManager.e(mTAG, "unpublish error.");
                            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendUnpublishSignalingFail, streamId);
                        }
                    }
                });
            }
        });
    }

    /**
     * streamId comes from the argument, not from option, and is what onSubscribeCallback writes
     * into channelDelegate and registers it under; a null option only logs and returns, and
     * channelDelegate hears nothing.
     */
    public void subscribe(final String streamId, JSONObject option, final VHSignalingChannelDelegate channelDelegate) {
        if (option == null) {
            LogManager.e(mTAG, "option is null.");
            return;
        }

        // The request body is option as given; nothing here adds streamId to it.
        sendMessage(Subscribe, option.toString(), new EventCallback() {
            @Override
            public void onResponse(final String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        onSubscribeCallback(streamId, args, channelDelegate);
                    }
                });
            }
        });
    }

    /**
     * On a 200 reply the delegate stored under the streamId key is told to close its peer
     * connection, removed from the map, and then the room delegate is notified; other codes and
     * unparsable replies are logged and reported but leave the delegate registered.
     */
    public void unsubscribe(final String streamId) {
        JSONObject option = new JSONObject();
        try {
            option.put("streamId", streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(UnSubscribe, option.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (respMsg.getCode() == 200) {
                                String key = keyForDelegate(streamId, "");
                                VHSignalingChannelDelegate clientDelegate = signalingDelegateForKey(key);
                                VHSignalingChannelDelegate signalingDelegate = signalingDelegateForKey(key);
                                if (signalingDelegate != null) {
                                    // The close callback runs while the delegate is still in the
                                    // map; removal follows.
                                    signalingDelegate.onClosePeerConnection(SignalingChannel.this, streamId);
                                }
                                removeSignalingDelegateForKey(key);
                                if (clientDelegate != null && clientDelegate != signalingDelegate) {
                                    clientDelegate.onClosePeerConnection(SignalingChannel.this, clientDelegate.streamId);
                                }
                                if (mDeleagte != null) {
                                    mDeleagte.onDidUnsubscribeStream(streamId);
                                }
                            } else {
                                LogManager.e(mTAG, "signalingChannel Couldn't unsubscribe stream id: " + streamId);
                                LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendUnsubcribeSignalingFail, streamId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogManager.e(mTAG, "unpublish error.");
                            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendUnsubcribeSignalingFail, streamId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes the delegate before sending and never calls its onClosePeerConnection or the room
     * delegate's onDidUnsubscribeStream; callback gets the reply code and message, or -1 with
     * "JSONException." when the reply cannot be parsed.
     */
    public void unsubscribe(final String streamId, final FinishCallback callback) {
        String key = keyForDelegate(streamId, "");
        removeSignalingDelegateForKey(key);

        JSONObject option = new JSONObject();
        try {
            option.put("streamId", streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(UnSubscribe, option.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (callback != null) {
                                callback.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFinish(-1, "JSONException.");
                            }
                            LogManager.e(mTAG, "unsubscribe error.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends {streamId, msg:{type:"updatestream", config}} on the signaling_message request, the
     * same envelope as sendSignalingMessage but with no peerSocket; if building the JSON throws,
     * nothing is sent and finish is never called.
     */
    public void sendMuteStream(final String streamId, JSONObject config, final FinishCallback finish) {
        try {
            JSONObject message = new JSONObject();
            message.put("streamId", streamId);

            JSONObject msg = new JSONObject();
            msg.put("type", "updatestream");
            msg.put("config", config);
            message.put("msg", msg);

            sendMessage(SignalingMessagePeer, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the updatestream envelope with config {dual: type}, e.g. type 1 for stream "42" sends
     * streamId "42" and msg {type:"updatestream", config:{dual:1}}; a null streamId logs and
     * returns without calling finish.
     */
    public void switchDualStream(@NonNull final String streamId, @NonNull int type, @Nullable final FinishCallback finish) {
        if (streamId == null || streamId.length() < 0) {
            LogManager.e(mTAG, "streamId is null.");
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("streamId", streamId);

            JSONObject msg = new JSONObject();
            msg.put("type", "updatestream");
            JSONObject config = new JSONObject();
            config.put("dual", type);
            msg.put("config", config);
            message.put("msg", msg);

            sendMessage(SignalingMessagePeer, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * config is embedded as its string form rather than a nested object, so the payload holds
     * escaped JSON text; mode falls back to "mix" when null or empty, e.g. mode "" sends mode
     * "mix".
     */
    public void configRoomBroadCast(@NonNull final JSONObject config, @Nullable final String mode, @Nullable final FinishCallback finish) {
        try {
            JSONObject message = new JSONObject();
            message.put("config", config.toString());
            message.put("mode", mode == null || mode.isEmpty() ? "mix" : mode);

            sendMessage(ConfigRoomBroadCast, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the integer under config with no mode field, unlike setMixLayoutMode.
     */
    public void setMixAdpaptiveLayoutMode(@NonNull final int adaptiveLayoutMode, @Nullable final FinishCallback finish) {
        try {
            JSONObject message = new JSONObject();
            message.put("config", adaptiveLayoutMode);

            sendMessage(SetMixAdaptiveLayoutMode, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout integer goes under config and the target under mode, which becomes "mix" when
     * null or empty.
     */
    public void setMixLayoutMode(@NonNull final int layoutMode, @Nullable final String mode, @Nullable final FinishCallback finish) {
        try {
            JSONObject message = new JSONObject();
            message.put("config", layoutMode);
            message.put("mode", mode == null || mode.isEmpty() ? "mix" : mode);

            sendMessage(SetMixLayoutMode, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chosen streamId is sent as the config value; mode gets the same mix default as the other
     * layout requests.
     */
    public void setMixLayoutMainScreen(@NonNull final String streamId, @Nullable final String mode, @Nullable final FinishCallback finish) {
        try {
            JSONObject message = new JSONObject();
            message.put("config", streamId);
            message.put("mode", mode == null || mode.isEmpty() ? "mix" : mode);

            sendMessage(SetMixLayoutMainScreen, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload is just {mode}, with a null or empty mode sent as "mix".
     */
    public void startRoomBroadCast(@Nullable final String mode, @Nullable final FinishCallback finish) {
        try {
            JSONObject message = new JSONObject();
            message.put("mode", mode == null || mode.isEmpty() ? "mix" : mode);

            sendMessage(StartRoomBroadCast, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload and reply handling as startRoomBroadCast, under the stop request name.
     */
    public void stopRoomBroadCast(@Nullable final String mode, @Nullable final FinishCallback finish) {
        try {
            JSONObject message = new JSONObject();
            message.put("mode", mode == null || mode.isEmpty() ? "mix" : mode);

            sendMessage(StopRoomBroadCast, message.toString(), new EventCallback() {
                @Override
                public void onResponse(String args) {
                    mSingleThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray argsData = new JSONArray(args);
                                RespMsg respMsg = new RespMsg(argsData);
                                if (finish != null) {
                                    finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (finish != null) {
                                    finish.onFinish(-1, "JSONException");
                                }
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * config's own text is the entire request payload; finish gets the reply code and message, or
     * -1 with "JSONException" on a parse failure.
     */
    public void setRoomBroadCastMixOption(@NonNull final JSONObject config, @Nullable final String mode, @Nullable final FinishCallback finish) {
        sendMessage(SetStreamMixOption, config.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends config unchanged as the set-background request, with the same reply handling as the
     * mix option request.
     */
    public void setRoomBroadCastBackgroundImage(@NonNull final JSONObject config, @Nullable final String mode, @Nullable final FinishCallback finish) {
        sendMessage(SetBackgroundImage, config.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends config unchanged as the reset-background request; finish is called once per reply on
     * the executor.
     */
    public void reSetRoomBroadCastBackgroundImage(@NonNull final JSONObject config, @Nullable final String mode, @Nullable final FinishCallback finish) {
        sendMessage(ResetBackgroundImage, config.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends config unchanged as the set-placeholder request, with the shared code/message reply
     * handling.
     */
    public void setRoomBroadCastPlaceholderImage(@NonNull final JSONObject config, @Nullable final String mode, @Nullable final FinishCallback finish) {
        sendMessage(SetPlaceholderImage, config.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends config unchanged as the reset-placeholder request, with the shared code/message reply
     * handling.
     */
    public void reSetRoomBroadCastPlaceholderImage(@NonNull final JSONObject config, @Nullable final String mode, @Nullable final FinishCallback finish) {
        sendMessage(ResetPlaceholderImage, config.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike the mix requests, finish receives the reply's msg object serialized with toString
     * instead of getMessage, so callers get the server's data as JSON text.
     */
    public void startDocCloudRender(@NonNull JSONObject config, @Nullable final FinishCallback finish) {
        sendMessage(StartDocCloudRender, config.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMsg().toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Same reply handling as startDocCloudRender, under the stop request name.
     */
    public void stopDocCloudRender(@NonNull JSONObject config, @Nullable final FinishCallback finish) {
        sendMessage(StopDocCloudRender, config.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (finish != null) {
                                finish.onFinish(respMsg.getCode(), respMsg.getMsg().toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (finish != null) {
                                finish.onFinish(-1, "JSONException");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends streamId and isSub, the inverse of isLocal, so a local stream sends isSub false;
     * finish is called only for a 200 reply, while other codes and parse failures never call it.
     */
    public void getOverseas(@NonNull String streamId, boolean isLocal, final OverseasCallback finish) {
        JSONObject message = new JSONObject();
        try {
            message.put("streamId", streamId);
            message.put("isSub", !isLocal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(GetOverseas, message.toString(), new EventCallback() {
            @Override
            public void onResponse(String args) {
                mSingleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray argsData = new JSONArray(args);
                            RespMsg respMsg = new RespMsg(argsData);
                            if (respMsg.getCode() == 200) {
                                // optBoolean yields false when result is missing or not a boolean,
                                // so an absent flag reads as false.
                                boolean result = respMsg.getMsg().optBoolean("result");
                                if (finish != null) {
                                    finish.onFinish(result);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }


    /**
     * On 200 the server-assigned streamId is written into the delegate and it is registered, which
     * also creates its queue, before the room delegate and then the stream delegate are told; so
     * messages enqueued from onReadyToPublish are kept, not dropped. Other codes, or a reply
     * missing streamId, report an error to the room delegate and the log report.
     */
    private void onPublishCallback(String args, final VHSignalingChannelDelegate delegate) {
        try {
            JSONArray argsData = new JSONArray(args);
            RespMsg respMsg = new RespMsg(argsData);
            if (respMsg.getCode() == 200) {
                // getString throws when streamId is absent, sending control to the catch block
                // below.
                String streamId = Tool.objectToString(respMsg.getMsg().getString("streamId"));
                // A null from Tool.objectToString ends handling with a log line only; neither
                // delegate hears of the failure.
                if (streamId == null) {
                    LogManager.e(mTAG, "streamId is not string or number type: ");
                    return;
                }

                delegate.streamId = streamId;
                // Registration must come before the callbacks below, or anything they enqueue
                // would find no queue.
                setSignalingDelegate(delegate);

                if (mDeleagte != null) {
                    mDeleagte.onDidReceiveStreamIdReadyToPublish(this, streamId);
                }
                delegate.onDidOpenChannel(this);
                // onReadyToPublish gets a null peerSocketId, since a publish is tied to the stream
                // rather than to one peer.
                delegate.onReadyToPublish(streamId, null);
            } else {
                if (mDeleagte != null) {
                    mDeleagte.onSignalingChannelDidError(this, "onPublishCallback json pares error.");
                }
                LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendPublishSignalingFail, null, "onPublishCallback json pares error.");
            }
        } catch (JSONException e) {
            e.printStackTrace();

            if (mDeleagte != null) {
                mDeleagte.onSignalingChannelDidError(this, "onPublishCallback json pares error.");
            }
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendPublishSignalingFail, null, "onPublishCallback json pares error.");
        }
    }

    /**
     * On 200 registers the delegate under the requested streamId, opens it and signals ready to
     * subscribe, then tells the room delegate. A non-200 reply is only logged and reported,
     * leaving the delegate unregistered and open; an unparsable reply closes its peer connection
     * instead.
     */
    private void onSubscribeCallback(final String streamId, final String args, VHSignalingChannelDelegate delegate) {

        try {
            JSONArray array = new JSONArray(args);
            RespMsg respMsg = new RespMsg(array);
            if (respMsg.getCode() == 200) {
                delegate.streamId = streamId;
                setSignalingDelegate(delegate);

                delegate.onDidOpenChannel(this);
                delegate.onReadyToSubscribe(streamId, null);

                if (mDeleagte != null) {
                    mDeleagte.onDidSubscribedReadyToSubscribe(this, streamId);
                }
            } else {
                LogManager.e(mTAG, "SignalingChannel couldn't subscribe streamId: " + streamId);
                LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendSubscribeSignalingFail, streamId, respMsg.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The delegate is closed here but was never registered, so nothing needs removing from
            // the map.
            delegate.onClosePeerConnection(this, streamId);
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendSubscribeSignalingFail, streamId, "SubscribeCallback mag failed!");
            LogManager.e(mTAG, "subscribeCallback json parse error.");
        }
    }

    /**
     * Removing an absent key changes nothing; the outgoing queue under the same key is left in
     * place.
     */
    private void removeSignalingDelegateForKey(String key) {
        if (mStreamSignalingDelegates.containsKey(key)) {
            mStreamSignalingDelegates.remove(key);
        }
    }

    /**
     * Any earlier delegate under the same key is dropped without a close callback, and the key's
     * queue is replaced by an empty list, discarding messages queued for it.
     */
    private void setSignalingDelegate(VHSignalingChannelDelegate delegate) {
        String key = keyForDelegate(delegate);

        removeSignalingDelegateForKey(key);

        mStreamSignalingDelegates.put(key, delegate);
        mOutMessagesQueues.put(key, new ArrayList<SignalingMessage>());
    }

    private String keyForDelegate(VHSignalingChannelDelegate delegate) {
        return keyForDelegate(delegate.streamId, delegate.peerSocketId);
    }

    /**
     * Plain string concatenation: streamId "42" with peerSocketId "abc" gives "42abc", with ""
     * gives "42", and a null part becomes the text "null", so ("42", null) gives "42null".
     */
    private String keyForDelegate(String streamId, String peerSocketId) {
        return "" + streamId + peerSocketId;
    }

    /**
     * Returns null when nothing is registered under key.
     */
    private VHSignalingChannelDelegate signalingDelegateForKey(String key) {
        return mStreamSignalingDelegates.get(key);
    }

    /**
     * A null type or msg returns false and sends nothing, so the callback is never invoked;
     * callers in this class ignore the boolean.
     */
    private boolean sendMessage(String type, String msg, EventCallback callback) {
        if (type == null || msg == null) {
            return false;
        }
        SendMessage(type, msg, callback);
        return true;
    }

    /**
     * Same null guard as sendMessage, routed to native SendSdpMessage.
     */
    private boolean sendSdpMessage(String type, String msg, EventCallback callback) {
        if (type == null || msg == null) {
            return false;
        }
        SendSdpMessage(type, msg, callback);
        return true;
    }

    /**
     * Wraps a push name and its raw payload in a SocketEvent and dispatches it to the listener
     * registered for that name.
     */
    private void emit(String type, String args) {
        dispatchEvent(new SocketEvent(type, args));
    }

    /**
     * Its result is stored in mNativeSignalingChannel by the constructor.
     */
    private native long CreateSignalingChannel();

    /**
     * Receives the handle back for release; finalize is its caller here.
     */
    private native void DestorySignalingChannel(long signalingChannel);

    private native void Init(int credential);

    /**
     * connect treats a return of 0 as accepted; the join reply reaches tokenCallback later.
     */
    private native int Connect(String token, Object tokenCallback);

    private native void Disconnect();

    /**
     * Native send used by sendMessage and directly by both unpublish overloads.
     */
    private native void SendMessage(String type, String msg, Object callback);

    private native void SendSdpMessage(String type, String msg, Object callback);


    /* native static method */
    public static native void EnabledebugLog(boolean enable);

    /**
     * Like the other static natives it needs no channel instance, since initializing this class
     * already loaded the library; it takes an SDP string and a layer count and returns the SDP
     * text produced natively.
     */
    public static native String EnableSimulcast(String sdp, int simulcastLayers);

    /**
     * Static pixel conversion helpers in the same native library; each writes into a destination
     * array passed in rather than returning one.
     */
    public static native void ConvertABGRPlaneToData(byte[] srcPlane, byte[] dstbytes, int abgr_width, int abgr_height, int pixelStride, int padding);

    public static native void ConvertABGR8888ToYUV420SP(byte[] rgba8888bytes, byte[] yuv, int abgr_width, int abgr_height);

    public static native void YUV420spToRBGA(byte[] yuv, byte[] dstRgba, int width, int height);

    /**
     * Handles the connect reply on the executor: 200 stores msg as room metadata and reports the
     * connection, any other code reports the server's message as an error, and an unparsable reply
     * reports "json parser error."; with no room delegate the result is dropped, though
     * mRoomMetadata is still updated on 200.
     */
    private EventCallback tokenCallback = new EventCallback() {
        @Override
        public void onResponse(final String args) {
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray argsData = new JSONArray(args);
                        RespMsg respMsg = new RespMsg(argsData);
                        if (respMsg.getCode() == 200) {
                            mRoomMetadata = respMsg.getMsg();
                            if (mDeleagte != null) {
                                mDeleagte.onSignalingChannelDidConnectToRoom(SignalingChannel.this, mRoomMetadata);
                            }
                        } else {
                            if (mDeleagte != null) {
                                mDeleagte.onSignalingChannelDidError(SignalingChannel.this, respMsg.getMessage());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        if (mDeleagte != null) {
                            mDeleagte.onSignalingChannelDidError(SignalingChannel.this, "json parser error.");
                        }
                    }
                }
            });
        }
    };

    /**
     * Routes an inbound peer message to the delegate registered for its streamId and peerSocketId,
     * creating one through the room delegate when none exists.
     */
    private Event onSignalingMessagePelvador = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        // A parse failure is logged and msg stays null; messageFromJsonObject then
                        // decides, and a null result ends handling silently.
                        msg = new JSONObject(socketEvent.mArgs);
                    } catch (JSONException e) {
                        LogManager.e(mTAG, "" + socketEvent.mArgs);
                        e.printStackTrace();
                    }

                    SignalingMessage message = SignalingMessage.messageFromJsonObject(msg);
                    if (message == null) {
                        return;
                    }

                    // The lookup key comes from the message's own ids, so it matches a delegate
                    // only if its fields hold the same two values.
                    String key = keyForDelegate(message.streamId, message.peerSocketId);
                    VHSignalingChannelDelegate signalingDelegate = signalingDelegateForKey(key);
                    /* no delegate registered for this stream yet: ask the room for one */
                    if (signalingDelegate == null) {
                        // A new delegate is created only when a room delegate exists; it takes the
                        // message's ids, so it lands under the same key the lookup used and gets a
                        // fresh queue.
                        if (mDeleagte != null) {
                            signalingDelegate = mDeleagte.onClientDelegateRequiredForSignalingChannel(SignalingChannel.this);
                            signalingDelegate.streamId = message.streamId;
                            signalingDelegate.peerSocketId = message.peerSocketId;

                            setSignalingDelegate(signalingDelegate);
                        }
                    }

                    // The message is delivered before any ready notification, so the delegate
                    // already holds the offer when onReadyToSubscribe fires.
                    signalingDelegate.onDidReceiveMessage(message);
                    if (socketEvent.mType.equals(SignalingMessagePelvador)) {
                        // An offer that names a peer socket opens the delegate and signals ready
                        // to subscribe for that peer; offers without a peer socket and all other
                        // message types only get onDidReceiveMessage.
                        if (message.peerSocketId != null && message.type == SignalingMessageType.kVHSignalingMessageTypeOffer) {
                            signalingDelegate.onDidOpenChannel(SignalingChannel.this);
                            signalingDelegate.onReadyToSubscribe(message.streamId, message.peerSocketId);
                        }
                    }
                }
            });
        }
    };

    /**
     * Reports the disconnect payload to the room delegate, passing null when it is not valid JSON;
     * it neither closes nor clears registered stream delegates, which only disconnect does.
     */
    private Event onDisconnect = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mDeleagte != null) {
                        mDeleagte.onSignalingChannelDidDisconnectToRoom(SignalingChannel.this, msg);
                    }
                }
            });

        }
    };

    /**
     * Forwards the raw error payload text to the room delegate without parsing it.
     */
    private Event onError = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    if (mDeleagte != null) {
                        mDeleagte.onSignalingChannelDidError(SignalingChannel.this, socketEvent.mArgs);
                    }
                }
            });
        }
    };

    /**
     * Builds a SignalingEvent from the push name and parsed payload and hands its streamId to the
     * room delegate; a JSONException is only logged.
     */
    private Event onAddStreamMessage = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);
                        SignalingEvent signalingEvent = new SignalingEvent(socketEvent.mType, msg);
                        if (mDeleagte != null) {
                            mDeleagte.onDidStreamAdded(signalingEvent.streamId, signalingEvent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.e(mTAG, "onAddStreamMessage error.");
                    }
                }
            });

        }
    };

    /**
     * Same parse-and-forward pattern as stream added, ending in onDidInternalStreamAdded.
     */
    private Event onAddInternalStreamMessage = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);
                        SignalingEvent signalingEvent = new SignalingEvent(socketEvent.mType, msg);
                        if (mDeleagte != null) {
                            mDeleagte.onDidInternalStreamAdded(signalingEvent.streamId, signalingEvent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.e(mTAG, "onDidInternalStreamAdded error.");
                    }
                }
            });
        }
    };

    /**
     * Same parse-and-forward pattern, ending in onDidInternalStreamRemoved; registered stream
     * delegates are left untouched.
     */
    private Event onRemoveInternalStreamMessage = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);
                        SignalingEvent signalingEvent = new SignalingEvent(socketEvent.mType, msg);
                        if (mDeleagte != null) {
                            mDeleagte.onDidInternalStreamRemoved(signalingEvent.streamId, signalingEvent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.e(mTAG, "onDidInternalStreamRemoved error.");
                    }
                }
            });
        }
    };

    /**
     * Same parse-and-forward pattern, ending in onDidInternalStreamFailed; registered stream
     * delegates are left untouched.
     */
    private Event onInternalStreamFailedMessage = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);
                        SignalingEvent signalingEvent = new SignalingEvent(socketEvent.mType, msg);
                        if (mDeleagte != null) {
                            mDeleagte.onDidInternalStreamFailed(signalingEvent.streamId, signalingEvent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.e(mTAG, "onDidInternalStreamFailed error.");
                    }
                }
            });
        }
    };

    /**
     * Tells the room delegate first, then closes and removes the stream delegate stored under the
     * id with an empty peer id; a delegate registered under any other key for this stream is left
     * in place.
     */
    private Event onRemoveStreamMessage = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);
                        // opt returns null for a missing id, and that null is what
                        // Tool.objectToString receives.
                        String streamId = Tool.objectToString(msg.opt("id"));
                        String key = keyForDelegate(streamId, "");

                        if (mDeleagte != null) {
                            mDeleagte.onDidRemovedStreamId(streamId);
                        }

                        VHSignalingChannelDelegate signalingDelegate = signalingDelegateForKey(key);
                        if (signalingDelegate != null) {
                            signalingDelegate.onClosePeerConnection(SignalingChannel.this, streamId);
                        }
                        removeSignalingDelegateForKey(key);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Passes the id and the config object to onUpdateMuteStream; config is null when that key is
     * absent or not an object.
     */
    private Event onBroadcastMuteStream = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);
                        String streamId = Tool.objectToString(msg.opt("id"));
                        JSONObject config = msg.optJSONObject("config");

                        if (mDeleagte != null) {
                            mDeleagte.onUpdateMuteStream(streamId, config);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.e(mTAG, "onBroadcastMuteStream error.");
                    }
                }
            });
        }
    };

    /**
     * Forwards the whole parsed payload to onRemoteUserQuitRoom; parse failures are only logged.
     */
    private Event onRemoteUserQuitRoom = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);

                        if (mDeleagte != null) {
                            mDeleagte.onRemoteUserQuitRoom(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.e(mTAG, "onRemoteUserQuitRoom error.");
                    }
                }
            });
        }
    };

    /**
     * Forwards the whole parsed payload to onStreamMixed; parse failures are only logged.
     */
    private Event onStreamMixed = new Event() {
        @Override
        public void dispatch(BaseEvent event) {
            final SocketEvent socketEvent = (SocketEvent) event;
            mSingleThread.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject msg = null;
                    try {
                        msg = new JSONObject(socketEvent.mArgs);

                        if (mDeleagte != null) {
                            mDeleagte.onStreamMixed(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogManager.e(mTAG, "onRemoteUserQuitRoom error.");
                    }
                }
            });
        }
    };


    /**
     * args is the raw reply text; every handler in this class parses it as a JSON array into
     * RespMsg.
     */
    public interface EventCallback {
        void onResponse(String args);
    }

    /**
     * Receives getOverseas's result flag; it is not called for non-200 or unparsable replies.
     */
    public interface OverseasCallback {
        void onFinish(boolean isOverseas);
    }
}
