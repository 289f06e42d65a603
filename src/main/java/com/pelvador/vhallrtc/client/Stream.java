/*
 * Wraps one WebRTC media stream, either a local one captured from the camera, the screen or the
 * microphone, or a remote one described by signaling JSON. The local constructor merges caller
 * options over built-in defaults into streamOption and picks a resolution and bitrate. It then
 * builds the MediaStream with a camera or screen capturer, whose camera frames can be cropped to a
 * publish proportion before they reach the video source. The remote constructor only reads mute
 * state, user, attributes, type and simulcast data from the server JSON. Mute, dual-stream and
 * layout calls go out through the signaling channel, render views are attached as track sinks, and
 * a timer polls legacy stats through the client every two seconds to derive kbps per SSRC.
 */
package com.pelvador.vhallrtc.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.logreport.LogReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.AudioSource;
import org.vhwebrtc.AudioTrack;
import org.vhwebrtc.Camera1Enumerator;
import org.vhwebrtc.CameraVideoCapturer;
import org.vhwebrtc.CapturerObserver;
import org.vhwebrtc.EglBase;
import org.vhwebrtc.MediaConstraints;
import org.vhwebrtc.MediaStream;
import org.vhwebrtc.MediaStreamTrack;
import org.vhwebrtc.PeerConnectionFactory;
import org.vhwebrtc.StatsObserver;
import org.vhwebrtc.StatsReport;
import org.vhwebrtc.SurfaceTextureHelper;
import org.vhwebrtc.VideoFrame;
import org.vhwebrtc.VideoSource;
import org.vhwebrtc.VideoTrack;

public class Stream {
    private static final String mTAG = "Stream";
    /**
     * Each entry is indexed by PelvadorFrameResolutionValue.getValue(), e.g. index 3 is 480x360 at
     * 275 kbps, within 170 to 350 kbps. The order of the entries must match that enum.
     */
    private static final String kDefualtFrameResolutionTable = "[{\"currentBitrateKbps\":200,\"maxBitrateKbps\":225,\"minBitrateKbps\":125,\"videoHeight\":144,\"videoWidth\":192},{\"currentBitrateKbps\":200,\"maxBitrateKbps\":250,\"minBitrateKbps\":150,\"videoHeight\":160,\"videoWidth\":240},{\"currentBitrateKbps\":230,\"maxBitrateKbps\":270,\"minBitrateKbps\":160,\"videoHeight\":240,\"videoWidth\":320},{\"currentBitrateKbps\":275,\"maxBitrateKbps\":350,\"minBitrateKbps\":170,\"videoHeight\":360,\"videoWidth\":480},{\"currentBitrateKbps\":400,\"maxBitrateKbps\":500,\"minBitrateKbps\":185,\"videoHeight\":432,\"videoWidth\":570},{\"currentBitrateKbps\":450,\"maxBitrateKbps\":550,\"minBitrateKbps\":200,\"videoHeight\":480,\"videoWidth\":640}]";
    /**
     * Fixed ids given to the local media stream and its audio and video tracks when
     * createLocalStream and the track factories build them.
     */
    public static final String kVHMediaStreamId = "LCMS";
    public static final String kVHAudioTrackId = "LCMSa0";
    public static final String kVHVideoTrackId = "LCMSv0";
    public static final String kVHVideoTrackKind = "video";
    /**
     * Keys shared by the resolution table, the caller's option JSON and the JSON that toString
     * produces.
     */
    public static final String kVideoWidthKey = "videoWidth";
    public static final String kVideoHeightKey = "videoHeight";
    public static final String kMinBitrateKbpsKey = "minBitrateKbps";
    public static final String kCurrentBitrateKey = "currentBitrateKbps";
    public static final String kMaxBitrateKey = "maxBitrateKbps";
    public static final String kFrameResolutionTypeKey = "frameResolutionType";
    public static final String kVideoFpsKey = "videoFps";
    public static final String kNumSpatialLayersKey = "numSpatialLayers";
    public static final String kVideoCodecPreferenceKey = "videoCodecPreference";
    public static final String kDualKey = "dual";
    /**
     * Keys of streamOption and of the mute JSON that sendMuteStreamMsg passes to the signaling
     * channel.
     */
    public static final String kStreamOptionVideo = "video";
    public static final String kStreamOptionAudio = "audio";
    public static final String kStreamOptionData = "data";
    public static final String kStreamOptionMinVideoBW = "minVideoBW";
    public static final String kStreamOptionMaxVideoBW = "maxVideoBW";
    public static final String kStreamOptionStreamType = "streamType";
    public static final String kStreamOptionMuteStream = "muteStream";
    public static final String kStreamOptionMixAudio = "mixAudio";
    public static final String kStreamOptionMixVideo = "mixVideo";
    /**
     * The first four name values read from legacy stats reports; "lastDate" exists only in the
     * per-SSRC cache that gatherTrackStats writes, never in a report.
     */
    private static final String kRTCStatsTypeSSRC        = "ssrc";
    private static final String kRTCStatsBytesSent        = "bytesSent";
    private static final String kRTCStatsBytesReceived = "bytesReceived";
    private static final String kRTCStatsLastDate = "lastDate";
    private static final String kRTCStatsMediaTypeKey = "mediaType";
    private static final String kSimulcastKey = "simulcast";
    /**
     * Period of the stats timer started by startStats, in milliseconds.
     */
    private static final int TimeInterval = 2*1000; // 2s

    /**
     * Callback for local camera streams: it can replace each captured texture when the capture
     * callback is enabled, and it mirrors every camera event forwarded from createLocalVideoTrack.
     */
    public interface CaptureBufferCallback {
        /**
         * Receives the captured texture and returns the texture to use.
         */
        int onVideoCaptureTex(int width, int height, int tex);
        /**
         * Receives the result flag that CameraSwitchHandler reports after switchCamera; the
         * remaining methods are called right after the StreamDelegate sees the same camera event.
         */
        void onCameraSwitch(boolean isCamera);
        void onCameraError(String errMsg);
        void onCameraDisconnected();
        void onCameraFreezed(String errMsg);
        void onCameraOpening(String errMsg);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    /**
     * The value of each constant is its index into kDefualtFrameResolutionTable, which the local
     * constructor looks up when the option carries frameResolutionType.
     */
    public enum PelvadorFrameResolutionValue {
        PelvadorFrameResolution192x144(0),
        PelvadorFrameResolution240x160(1),
        PelvadorFrameResolution320x240(2),
        PelvadorFrameResolution480x360(3),
        PelvadorFrameResolution570x432(4),
        PelvadorFrameResolution640x480(5);
        private int _value;
        private PelvadorFrameResolutionValue(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }

    /**
     * Values stored in mStreamType and in streamOption's streamType; the only-audio and only-video
     * values decide which local tracks are built, and the screen value selects the ScreenRecorder
     * instead of the camera.
     */
    public enum PelvadorStreamType {
        PelvadorStreamTypeOnlyAudio(0),
        PelvadorStreamTypeOnlyVideo(1),
        PelvadorStreamTypeAudioAndVideo(2),
        PelvadorStreamTypeScreen(3),
        PelvadorStreamTypeFile(4),
        PelvadorStreamTypeVideoPatrol(5),
        PelvadorStreamTypeCustom(6);
        private int _value;
        private PelvadorStreamType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }

    /**
     * Event kinds passed to StreamDelegate: the camera error goes through onError and every other
     * kind goes through onEvent.
     */
    public enum PelvadorStreamEventType {
        PelvadorStreamEventTypeCameraError(0),
        CameraDisconnected(1),
        CameraFreezed(2),
        CameraOpening(3),
        CameraFirstFrameAvailable(4),
        CameraClosed(5);
        private int _value;
        private PelvadorStreamEventType(int value) {
            _value = value;
        }
        public int getValue() {
            return _value;
        }
    }

    /**
     * Receives camera events of a local camera stream; each handler reads the delegate field when
     * the event arrives, so a delegate set after construction still gets later events.
     */
    public interface StreamDelegate {
        void onError(PelvadorStreamEventType type, String errMsg);
        void onEvent(PelvadorStreamEventType type, String errMsg);
    }

    /**
     * Set only by the local constructor; on remote streams these stay null, so the capture and
     * track code that uses them runs only for local streams.
     */
    private PeerConnectionFactory mPeerFactory = null;
    private StreamDelegate mStreamDelegate = null;
    private EglBase mRootEglBase;
    private Context mApplicationContext;

    /**
     * These report the values left after constructor processing, including defaults when no option
     * supplied them.
     */
    public int getSimulcastLayers() {return mSimulcastLayers;}
    public int getStreamType() {return mStreamType;}
    public int getMaxBitrateKbps() {return mMaxBitrateKbps;}
    public int getCurrentBitrateKbps() {return mCurrentBitrateKbps;}
    public int getMinBitrateKbps() {return mMinBitrateKbps;}
    public void setAttributes(@NonNull String attr) {
        mStreamAttributes = attr;
    }
    public String getAttributes(){
        return mStreamAttributes;
    }
    public String getUserAttributes(){
        return mUserAttributes;
    }
    /**
     * PUBLIS_STREAM_ROW stores 0 by 0, which turns cropping off in the camera frame handler; 16:9
     * stores 16 by 9; any other value, including null, falls through to 4 by 3.
     */
    public void setPublishProportion(Room.VHPublishProportion proportion){
        if(proportion == Room.VHPublishProportion.PUBLIS_STREAM_ROW){
            mPublishProportionWidth = 0;
            mPublishProportionHeight = 0;
        }else if(proportion == Room.VHPublishProportion.PUBLIS_STREAM_16_9){
            mPublishProportionWidth = 16;
            mPublishProportionHeight = 9;
        }else{
            mPublishProportionWidth = 4;
            mPublishProportionHeight = 3;
        }
    }

    public void setUserAttributes(@NonNull String attri) {
        mUserAttributes = attri;
    }
    /**
     * A null argument is ignored, so a callback once set cannot be cleared through this method.
     */
    public void setCaptureBufferCallback(CaptureBufferCallback callback) {
        if (callback != null) {
            mCaptureBufferCallback = callback;
        }
    }
    /**
     * The flag is stored only when a camera capturer exists, because switchCamera re-applies the
     * stored flag to the capturer after every switch.
     */
    public void setEnableCaptureCallback(boolean enable){
        if (mVideoCapturerAndroid!=null) {
            enableCaptureCallback = enable;
            mVideoCapturerAndroid.setEnableCaptureCallback(enable, new VHBeautifyFilter.VideoCaptureCallback() {
                @Override
                public int onVideoCaptureCallback(int width, int height, int tex) {
                    // With no CaptureBufferCallback set, the input texture id is returned
                    // unchanged, so frames pass through untouched.
                    return mCaptureBufferCallback!=null ? mCaptureBufferCallback.onVideoCaptureTex(width,height,tex) : tex;
                }
            });
        }
    }

    /**
     * As with the capture callback, the flag is stored only when a camera capturer exists, and
     * switchCamera re-applies it after a switch.
     */
    public void setEnableBeautify(boolean enable) {
        if (mVideoCapturerAndroid!=null) {
            mVideoCapturerAndroid.setEnableBeautify(enable);
            enableBeautify = enable;
        }
    }

    //设置对焦模式
    public void switchAutoFocusMode(boolean isAuto,@Nullable IFocusModeChangeListener focusCallback){
        // Focus mode exists only on the local camera capturer; a remote stream only logs an error
        // and never calls focusCallback.
        if(isLocal){
            if(null != mVideoCapturerAndroid){
                mVideoCapturerAndroid.switchAutoFocusMode(isAuto, (aBoolean, s) -> {
                    // Render views are told the new mode only when the capturer reports success,
                    // while focusCallback gets the result either way.
                    if(null != mRenderViews && aBoolean){
                        for(VHRenderView renderView :mRenderViews){
                            renderView.changeAutoFocusEnable(isAuto);
                        }
                    }
                    if(null != focusCallback){
                        focusCallback.onComplete(aBoolean,s);
                    }
                });

            }
        }else{
            Log.e(mTAG, "only LocalStream supports focus-mode");
        }
    }

    /**
     * Passes the touch point together with the surface size to the camera capturer; it does
     * nothing on streams without one, such as remote or screen streams.
     */
    void doOnAreaFocus(int x, int y, int surfaceWidth, int surfaceHeight){
        if(null != mVideoCapturerAndroid){
            mVideoCapturerAndroid.doOnAreaFocus(x,y,surfaceWidth, surfaceHeight);
        }
    }

    public void setStreamDelegate(StreamDelegate delegate) {
        mStreamDelegate = delegate;
    }

    /**
     * The level is passed on as is; without a camera capturer the call does nothing.
     */
    public void setBeautifyLevel(int level) {
        if (mVideoCapturerAndroid!=null) {
            mVideoCapturerAndroid.setBeautifyLevel(level);
        }
    }

    /**
     * The type argument is assigned after the delegated constructor has run, so it replaces any
     * streamType or doc-cloud-render value read from streamData.
     */
    public Stream(@NonNull String streamId, @NonNull JSONObject streamData, @NonNull SignalingChannel channel,int streamType) {
        this(streamId, streamData, channel);
        mStreamType = streamType;

    }
    /**
     * Remote stream: no capturer, factory or tracks are made here; mediaStream stays null until it
     * is assigned from outside this class.
     */
    public Stream(@NonNull String streamId, @NonNull JSONObject streamData, @NonNull SignalingChannel channel) {
        // Builds the default muteStream and streamOption (video, audio and data all true) with no
        // screen recorder, since the projection is null.
        this(0,null);
        this.streamId = streamId;
        signalingChannel = channel;
        isLocal = false;
        // Keeps the server's JSON as text exactly as received.
        mStreamDate = streamData.toString();
        try {
            if (streamData.has(kStreamOptionMuteStream)) {
                remoteMuteStream = streamData.getJSONObject(kStreamOptionMuteStream);
            }
            streamOption.put(kDualKey,0);
            if (null != streamData.optJSONObject("user")) {
                // Re-parsing the text makes userDic a separate object, so later edits to
                // streamData do not reach it.
                userDic = new JSONObject(streamData.optJSONObject("user").toString());
            }
            if (streamData.has(kStreamOptionStreamType)) {
                mStreamType = streamData.optInt(kStreamOptionStreamType);
            }
            // A doc-cloud-render stream gets the type value 100, which no PelvadorStreamType uses.
            // Its video and audio flags are turned off and its fps is set to 5.
            if(streamData.has("type") && ("doc-cloud-render".equals(streamData.get("type")))) {
                // 用于区别
                mStreamType = 100;
                streamOption.put(kStreamOptionVideo,false);
                streamOption.put(kStreamOptionAudio,false);
                mFps = 5;//Doc scc FPS 5
            }
            if(null != userDic){
                if(userDic.has("id")){
                    userId = userDic.optString("id");
                }
                if(userDic.has("attributes")){
                    mUserAttributes = userDic.optString("attributes");
                }
            }
            if(streamData.has("attributes")){
                mStreamAttributes = streamData.optString("attributes");
            }
            // mSimulcastLayers stays 1 unless the server JSON carries a simulcast object with
            // numSpatialLayers.
            if (streamData.optJSONObject(kSimulcastKey) != null && streamData.optJSONObject(kSimulcastKey) instanceof JSONObject) {
                JSONObject simulcast = streamData.optJSONObject(kSimulcastKey);
                if (simulcast.has(kNumSpatialLayersKey)) {
                    mSimulcastLayers = simulcast.optInt(kNumSpatialLayersKey);
                }
            }
        } catch (JSONException e) {
            // A JSON error stops parsing at the failing step; fields assigned before it keep their
            // values.
            e.printStackTrace();
        }
    }
    /**
     * Local camera or audio stream: dpi 0 and a null projection leave the type at audio-and-video
     * unless the option changes it.
     */
    public Stream(@NonNull Context context, @NonNull EglBase eglBase,@NonNull PeerConnectionFactory factory, @Nullable JSONObject option, @Nullable String attributes) {
        this(0,null,context,eglBase,factory,option,attributes,null,null);
    }
    /**
     * Local screen stream: the non-null projection makes the base constructor set the screen type
     * and build a ScreenRecorder.
     */
    public Stream(@NonNull int dpi,@NonNull MediaProjection mp,@NonNull Context context, @NonNull EglBase eglBase,@NonNull PeerConnectionFactory factory, @Nullable JSONObject option, @Nullable String attributes) {
        this(dpi,mp,context,eglBase,factory,option,attributes,null,null);
    }
    /**
     * Base for every constructor; it only builds the default JSON, plus the screen recorder when a
     * projection is given.
     */
    private Stream(@Nullable int dpi,@Nullable MediaProjection mp) {
        if(mp!=null){
            mStreamType = PelvadorStreamType.PelvadorStreamTypeScreen.getValue();
            // The recorder is made here so that createLocalVideoTrack can later take its screen
            // path without further set-up.
            mScreenRecorder = new ScreenRecorder(dpi, mp);
        }
        muteStream = new JSONObject();
        streamOption = new JSONObject();
        mStreamAttributes = null;
        try {
            muteStream.put(kStreamOptionVideo,false);
            muteStream.put(kStreamOptionAudio,false);
            streamOption.put(kStreamOptionVideo,true);
            streamOption.put(kStreamOptionAudio,true);
            streamOption.put(kStreamOptionData,true);
            // muteStream is nested inside streamOption, so mute methods that change it also change
            // what toString reports.
            streamOption.put(kStreamOptionMuteStream,muteStream);
        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.e(mTAG,"localMuteStream json object error.");
        }
    }
    /**
     * Main local constructor; both public local constructors pass null for the two constraint
     * sets.
     */
    private Stream(@Nullable int dpi,@Nullable MediaProjection mp,@NonNull Context context, @NonNull EglBase eglBase,@NonNull PeerConnectionFactory factory, @Nullable JSONObject option, @Nullable String attributes, @Nullable MediaConstraints videoConstraints, @Nullable MediaConstraints audioConstraints) {
        this(dpi,mp);

        mApplicationContext = context;
        mRootEglBase = eglBase;
        mPeerFactory = factory;
        try {
            // These defaults can be replaced by same-named keys in the caller's option through the
            // copy loop below.
            streamOption.put(kStreamOptionStreamType, mStreamType);
            streamOption.put(kStreamOptionMinVideoBW,0);
            streamOption.put(kVideoCodecPreferenceKey,"VP8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //处理option
        if (option != null) {
            if (option.has(kFrameResolutionTypeKey)) {
                try {
                    int key = option.getInt(kFrameResolutionTypeKey);
                    // Example: frameResolutionType 3 picks 480x360 and sets max 350, current 275
                    // and min 170 kbps; an index outside 0 to 5 throws inside this try and leaves
                    // the field defaults.
                    JSONArray list = new JSONArray(kDefualtFrameResolutionTable);
                    JSONObject resolutionObj = list.getJSONObject(key);
                    if (resolutionObj != null) {
                        if (resolutionObj.has(kVideoWidthKey)) {
                            mVideoWidth = resolutionObj.optInt(kVideoWidthKey);
                        }
                        if (resolutionObj.has(kVideoHeightKey)) {
                            mVideoHeight = resolutionObj.optInt(kVideoHeightKey);
                        }
                        if (resolutionObj.has(kMaxBitrateKey)) {
                            mMaxBitrateKbps = resolutionObj.optInt(kMaxBitrateKey);
                        }
                        if (resolutionObj.has(kCurrentBitrateKey)) {
                            mCurrentBitrateKbps = resolutionObj.optInt(kCurrentBitrateKey);
                        }
                        if (resolutionObj.has(kMinBitrateKbpsKey)) {
                            mMinBitrateKbps = resolutionObj.optInt(kMinBitrateKbpsKey);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each handled key is removed from the caller's option, which this constructor
                // therefore changes, so the copy loop below does not put it into streamOption.
                option.remove(kFrameResolutionTypeKey);
            }
            // Explicit keys are read after the table, so they win: frameResolutionType 3 with
            // videoWidth 640 gives 640x360 with the table's bitrates.
            if (option.has(kVideoWidthKey)) {
                mVideoWidth = option.optInt(kVideoWidthKey);
                option.remove(kVideoWidthKey);
            }
            if (option.has(kVideoHeightKey)) {
                mVideoHeight = option.optInt(kVideoHeightKey);
                option.remove(kVideoHeightKey);
            }
            if (option.has(kMaxBitrateKey)) {
                mMaxBitrateKbps = option.optInt(kMaxBitrateKey);
                option.remove(kMaxBitrateKey);
            }
            if (option.has(kCurrentBitrateKey)) {
                mCurrentBitrateKbps = option.optInt(kCurrentBitrateKey);
                option.remove(kCurrentBitrateKey);
            }
            if (option.has(kMinBitrateKbpsKey)) {
                mMinBitrateKbps = option.optInt(kMinBitrateKbpsKey);
                option.remove(kMinBitrateKbpsKey);
            }
            if (option.has(kVideoFpsKey)) {
                mFps = option.optInt(kVideoFpsKey);
                option.remove(kVideoFpsKey);
            }
            if (option.has(kNumSpatialLayersKey)) {
                mSimulcastLayers = option.optInt(kNumSpatialLayersKey);
                option.remove(kNumSpatialLayersKey);
                // A simulcast block is added only for two or more layers; 1 or less records the
                // count without any block.
                if (mSimulcastLayers > 1) {
                    JSONObject simulcast = new JSONObject();
                    try {
                        simulcast.put(kNumSpatialLayersKey, mSimulcastLayers);
                        streamOption.put(kSimulcastKey, simulcast);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            //streamType
            if (option.has(kStreamOptionStreamType)) {
                try {
                    // Only-audio turns video off and only-video turns audio off; every other
                    // value, screen included, turns both on.
                    int streamType = option.optInt(kStreamOptionStreamType);
                    if (streamType == PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue()) {
                        streamOption.put(kStreamOptionVideo,false);
                    } else if (streamType == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()) {
                        streamOption.put(kStreamOptionAudio,false);
                    } else {
                        streamOption.put(kStreamOptionVideo,true);
                        streamOption.put(kStreamOptionAudio,true);
                    }
                    // mStreamType also decides the capture path later, so this value replaces the
                    // screen type that a projection had set.
                    mStreamType = streamType;
                    streamOption.put(kStreamOptionStreamType,mStreamType);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //audio+video混流选项
            if (option.has(kStreamOptionMixAudio) && option.has(kStreamOptionMixVideo)) {
                JSONObject mixobj = new JSONObject();
                try {
                    mixobj.put(kStreamOptionMixAudio, option.optBoolean(kStreamOptionMixAudio));
                    mixobj.put(kStreamOptionMixVideo,option.optBoolean(kStreamOptionMixVideo));
                    streamOption.put("mixOption",mixobj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogManager.e(mTAG,"localMuteStream json object error.");
                }
            }
            //剩余的其它选项由调用者传递
            try {
                // Copies every key still in option, including streamType and the mix keys,
                // overwriting same-named streamOption entries such as video, audio or
                // videoCodecPreference; putOpt skips null values.
                for (Iterator<String> iterator = option.keys(); iterator.hasNext();) {
                    String key = iterator.next();
                    streamOption.putOpt(key,option.opt(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Simulcast is kept only while the codec preference is VP8, so a caller codec of, say,
            // H264 drops the block added above.
            if (streamOption.has(kVideoCodecPreferenceKey) && !streamOption.optString(kVideoCodecPreferenceKey).equals("VP8")) {
                streamOption.remove(kSimulcastKey);
            }
            LogManager.i(mTAG, "option: " + streamOption.toString() + " width: " + mVideoWidth + " height: " + mVideoHeight + " kMaxBitrateKey: " + mMaxBitrateKbps + " kCurrentBitrateKey: " + mCurrentBitrateKbps + " kMinBitrateKbpsKey: "+ mMinBitrateKbps);
        }
        // A null argument keeps the null set by the base constructor.
        if (attributes != null) {
            mStreamAttributes = attributes;
        }
        //constraints
        if (videoConstraints == null) {
            // Each track factory reads these fields, so they must be set before createLocalStream
            // runs.
            this.videoConstraints = new MediaConstraints();
        } else {
            this.videoConstraints = videoConstraints;
        }
        if (audioConstraints == null) {
            this.audioConstraints = new MediaConstraints();
        } else {
            this.audioConstraints = audioConstraints;
        }

        //create local stream
        isLocal = true;
        // createLocalStream builds tracks according to the video and audio flags in streamOption,
        // and the outcome is logged together with the option text.
        MediaStream stream = createLocalStream();
        if (stream != null) {
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kInitLocalStream,streamId,String.valueOf(option));
        }else{
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kInitLocalStreamFail,streamId,String.valueOf(option));
        }
    }
    /**
     * Counts tracks, not enabled state, so a muted audio track still counts.
     */
    public boolean hasAudio() {
        if (mediaStream != null && mediaStream.audioTracks.size() > 0) {
            return true;
        }

        return false;
    }
    public boolean hasVideo() {
        if (mediaStream != null && mediaStream.videoTracks.size() > 0) {
            return true;
        }
        return false;
    }
    /**
     * The base constructor sets data to true, so this is true unless the caller's option overrides
     * it.
     */
    public boolean hasData() {
        return streamOption.optBoolean(kStreamOptionData);
    }
    /**
     * Disables every local audio track first, then records the flag in the shared muteStream JSON
     * and sends it; false is returned only when the JSON put fails, after the tracks are already
     * disabled.
     */
    public boolean muteAudio(@Nullable FinishCallback callback) {
        //Audio
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            audioTrack.setEnabled(false);
        }
        try {
            muteStream.put(kStreamOptionAudio,true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // The whole muteStream object is sent, so the message carries the current video flag as
        // well as the audio one.
        sendMuteStreamMsg(muteStream,callback);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallMuteAudioMethod,streamId,"set audio mute: true");
        return true;
    }
    /**
     * Reverse of muteAudio; unlike muting, no log report is written.
     */
    public boolean unmuteAudio(@Nullable FinishCallback callback) {
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            audioTrack.setEnabled(true);
        }
        try {
            muteStream.put(kStreamOptionAudio,false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream,callback);
        return true;
    }
    /**
     * Same steps as muteAudio for the video tracks and the video flag.
     */
    public boolean muteVideo(@Nullable FinishCallback callback) {
        //Video
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            videoTrack.setEnabled(false);
        }
        try {
            muteStream.put(kStreamOptionVideo,true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream,callback);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallMuteVideoMethod,streamId,"set video mute: true");
        return true;
    }
    /**
     * Reverse of muteVideo, without a log report.
     */
    public boolean unmuteVideo(@Nullable FinishCallback callback) {
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            videoTrack.setEnabled(true);
        }
        try {
            muteStream.put(kStreamOptionVideo,false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream,callback);
        return true;
    }
    /**
     * Returns true even when there is no camera capturer or the switch later fails; the actual
     * result arrives through CaptureBufferCallback.onCameraSwitch.
     */
    public boolean switchCamera() {
        if (mVideoCapturerAndroid!=null){
            mVideoCapturerAndroid.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {
                    if (mCaptureBufferCallback!=null) {
                        mCaptureBufferCallback.onCameraSwitch(b);
                    }
                    LogManager.d(mTAG,"onCameraSwitchDone: "+b);
                    // Re-applies the stored beautify and capture-callback flags to the capturer
                    // once the switch is done.
                    setEnableBeautify(enableBeautify);
                    setEnableCaptureCallback(enableCaptureCallback);
                }

                @Override
                public void onCameraSwitchError(String s) {
                    LogManager.e(mTAG,"onCameraSwitchError: "+s);
                }
            });
        }
        return true;
    }

    /**
     * Passed straight to the camera capturer; screen and remote streams ignore it.
     */
    public void setMirror(boolean mirror) {
        if (mVideoCapturerAndroid!=null) {
            mVideoCapturerAndroid.setMirror(mirror);
        }
    }
    /**
     * Only remote streams with a signaling channel ask the server for the other stream layer;
     * otherwise finish is never called.
     */
    public void switchDualStream(@NonNull int type, @Nullable FinishCallback finish) {
        if (signalingChannel != null && !isLocal) {
            signalingChannel.switchDualStream(streamId, type, finish);
        }
    }

    /**
     * The caller's finish callback is wrapped so that the result is logged before it is passed on;
     * with no signaling channel nothing is sent and finish is not called.
     */
    public void setMixLayoutMainScreen(String mode, @Nullable FinishCallback finish) {
        if (signalingChannel != null) {
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCast,streamId,"Call setMixLayoutMainScreen api"+mode);
            signalingChannel.setMixLayoutMainScreen(streamId,mode,new FinishCallback() {
                @Override
                public void onFinish(int code, @Nullable String message) {
                    // Only code 200 counts as success; every other code is logged as a failure
                    // together with its message.
                    if(code == 200){
                        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCastSuccess,null," setMixLayoutMainScreen success");
                    }else{
                        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCastFail,null,message,code);
                    }
                    if (finish != null) {
                        finish.onFinish(code,message);
                    }
                }
            });
        }
    }

    /**
     * The view is always recorded, but it becomes a sink of the video tracks and gets its stream
     * back-reference only if mediaStream already exists.
     */
    public synchronized void addRenderView(VHRenderView renderView) {
        if (mRenderViews != null) {
            mRenderViews.add(renderView);
        }
        if (mediaStream != null) {
            for (VideoTrack videoTrack : mediaStream.videoTracks) {
                videoTrack.addSink(renderView);
            }
            renderView.stream = this;
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStartRender,streamId);
        }
    }
    /**
     * Views never added are ignored; for a known view, the image is cleared and the sinks removed
     * before its back-reference is dropped.
     */
    public synchronized void removeRenderView(VHRenderView renderView) {
        if (mRenderViews != null && mRenderViews.contains(renderView)) {
            mRenderViews.remove(renderView);
            if (mediaStream != null) {
                for (VideoTrack videoTrack : mediaStream.videoTracks) {
                    renderView.clearImage();
                    videoTrack.removeSink(renderView);
                }
                renderView.stream = null;
                LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStopRender,streamId);
            }
        }
    }
    /**
     * Detaches every recorded view from every video track, logs a single stop-render event, then
     * empties the list.
     */
    public synchronized void removeAllRenderView() {
        if (mRenderViews != null && mRenderViews.size() > 0) {
            for (VHRenderView renderView : mRenderViews) {
                if (mediaStream != null) {
                    for (VideoTrack videoTrack : mediaStream.videoTracks) {
                        renderView.clearImage();
                        videoTrack.removeSink(renderView);
                    }
                }
                renderView.stream = null;
            }
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStopRender,streamId);
            mRenderViews.clear();
        }
    }

    /**
     * Returns the live list itself, not a copy, so callers see later additions and removals.
     */
    public synchronized ArrayList<VHRenderView> getRenderViews() {
        return mRenderViews;
    }

    /**
     * Applies the same volume to every audio track; it does nothing while mediaStream is null.
     */
    public void setVolume(double volume) {
        if (mediaStream != null) {
            for (AudioTrack audioTrack : mediaStream.audioTracks) {
                audioTrack.setVolume(volume);
            }
        }
    }
    public void changeVoiceType(int newType) {
        if (mPeerFactory!=null) {
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kConfigVioceChange,streamId);
        }
    }
    public int getVoiceChangeType() {
        if (mPeerFactory!=null) {
        }
        return 0;
    }
    public void setPitchChange(double value) {
        if (mPeerFactory!=null) {
        }
    }

    /**
     * A second call only swaps the callback; the existing timer keeps running, so there is never
     * more than one poll loop.
     */
    public void startStats(@NonNull StatsCallback callback) {
        mStatsCallback = callback;
        if (mStatsTimer == null) {
            mStatsTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    gatherTrackStats();
                }
            };
            // Delay 0 runs the first poll at once, then one every two seconds on the Timer's own
            // thread.
            mStatsTimer.schedule(mTimerTask, 0, TimeInterval);
        }
    }
    /**
     * Cancels both the timer and its task and clears them, so a later startStats builds a new
     * pair.
     */
    public void stopStats() {
        if(mStatsTimer != null){
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @TargetApi(21)
    public void dispose() {
        stopStats();

        if (mVideoCapturerAndroid!=null) {
            mVideoCapturerAndroid.stopCapture();
            mVideoCapturerAndroid.dispose();
            mVideoCapturerAndroid = null;

        }
        if (mScreenRecorder!=null) {
            mScreenRecorder.stopCapture();
            mScreenRecorder.dispose();
            mScreenRecorder = null;

        }

        removeAudioTracks();

        removeVideoTracks();
        if (mediaStream!=null) {
            mediaStream.dispose();
        }
        // The helper is released last, after both capturers that used it have been stopped.
        if (mSurfaceTextureHelper!=null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }

    }

    /**
     * One-off poll that also replaces mStatsCallback, which the running timer shares, so later
     * timer results go to this callback too.
     */
    public void getSsrcStats(@NonNull StatsCallback callback) {
        mStatsCallback = callback;
        gatherTrackStats();
    }
    /**
     * Queries stats for each audio track through the client; every SSRC report becomes a
     * name-to-value map passed with count and index both 0.
     */
    public void getRTCAudioInfo(final @NonNull StatsReportCallback callback) {
        LinkedList<MediaStreamTrack> tracks = new LinkedList<>();
        for (AudioTrack track : mediaStream.audioTracks) {
            tracks.add(track);
        }
        for (final MediaStreamTrack track : tracks){
            // With no client, no query is made and the callback is never called.
            if(client == null) return;
            boolean ret = client.getStats(new StatsObserver() {
                @Override
                public void onComplete(StatsReport[] statsReports) {
                    for (StatsReport stat : statsReports) {
                        if (!stat.type.equals(kRTCStatsTypeSSRC)) {
                            continue;
                        }
                        HashMap<String, String> statMap = new HashMap<>();
                        for (StatsReport.Value value : stat.values) {
                            statMap.put(value.name, value.value);
                        }
                        if (callback != null) {
                            callback.onResponse(0,0,statMap);
                        }
                    }
                }
            },track);
            if (!ret) {
                LogManager.e(mTAG, "peerConnection.getStats error.");
            }
        }
    }
    /**
     * Collects video tracks before audio tracks, so with one of each the video track has index 0
     * and the audio track index 1, out of a count of 2.
     */
    public void getRTCLegacyStatsReport(final @NonNull StatsReportCallback callback) {
        if (mediaStream == null) {
            return;
        }
        LinkedList<MediaStreamTrack> tracks = new LinkedList<>();
        for (VideoTrack track : mediaStream.videoTracks) {
            tracks.add(track);
        }
        for (AudioTrack track : mediaStream.audioTracks) {
            tracks.add(track);
        }
        final int trackCount = tracks.size();
        for (final MediaStreamTrack track : tracks){
            if(client == null) return;
            // Each query is filtered by its track, and one reply can hold several SSRC reports,
            // each passed on separately.
            boolean ret = client.getStats(new StatsObserver() {
                @Override
                public void onComplete(StatsReport[] statsReports) {
                    for (StatsReport stat : statsReports) {
                        if (!stat.type.equals(kRTCStatsTypeSSRC)) {
                            continue;
                        }
                        HashMap<String, String> statMap = new HashMap<>();
                        for (StatsReport.Value value : stat.values) {
                            statMap.put(value.name, value.value);
                        }
                        if (callback != null) {
                            // indexOf gives the track's place in the combined list, letting
                            // callers tell which track a report belongs to.
                            callback.onResponse(trackCount,tracks.indexOf(track),statMap);
                        }
                    }
                }
            },track);
            // A false result from getStats is only logged; the other tracks are still queried.
            if (!ret) {
                LogManager.e(mTAG, "peerConnection.getStats error.");
            }
        }
    }

    @Override
    public String toString() {
        JSONObject option = null;
        try {
            option = new JSONObject(streamOption.toString());
            option.put(kMinBitrateKbpsKey,mMinBitrateKbps);
            option.put(kCurrentBitrateKey,mCurrentBitrateKbps);
            option.put(kMaxBitrateKey,mMaxBitrateKbps);
            option.put(kVideoWidthKey,mVideoWidth);
            option.put(kVideoHeightKey,mVideoHeight);
            option.put(kVideoFpsKey,mFps);
            option.put(kNumSpatialLayersKey,mSimulcastLayers);
        } catch (JSONException e) {
            e.printStackTrace();
            option = new JSONObject();
        }
        return option.toString();
    }

    /**
     * Bridges the legacy report to the kbps callback and keeps per-SSRC byte counts for the next
     * poll.
     */
    private void gatherTrackStats() {
        getRTCLegacyStatsReport(new StatsReportCallback() {
            @Override
            public void onResponse(int trackCount, int trackIndex, Map<String, String> statMap) {
                // The bitrate has to be computed before the cache is updated; doing it the other
                // way round would compare the counts with themselves and give 0.
                processRTCLegacyStatsReport(statMap);
                String bytesKey = null;
                // Local streams count bytes sent and remote streams count bytes received.
                if (isLocal) {
                    bytesKey = kRTCStatsBytesSent;
                } else {
                    bytesKey = kRTCStatsBytesReceived;
                }
                HashMap<String, String> bytesMap = new HashMap<>();
                bytesMap.put(bytesKey, statMap.get(bytesKey));
                bytesMap.put(kRTCStatsLastDate, "" + System.currentTimeMillis());
                // Stores the byte count and the time of this poll under the report's ssrc value,
                // replacing the previous entry.
                mStatsBySSRC.put(statMap.get(kRTCStatsTypeSSRC),bytesMap);
            }
        });
    }

    /**
     * mediaType is passed on as read from the report, or null when the report has none.
     */
    private void processRTCLegacyStatsReport(Map<String, String> stat) {
        String mediaType = stat.get(kRTCStatsMediaTypeKey);
        //计算每秒bytes差
        long kbps = calculateBitrateForStatsReport(stat);
        if (mStatsCallback != null) {
            mStatsCallback.onResponse(mediaType,kbps,stat);
        }
    }
    //计算每秒的码率
    private long calculateBitrateForStatsReport(Map<String, String> statsReport) {
        String bytesKey = null;
        if (isLocal) {
            bytesKey = kRTCStatsBytesSent;
        }else{
            bytesKey = kRTCStatsBytesReceived;
        }
        String ssrc = statsReport.get(kRTCStatsTypeSSRC);
        long lastBytes = 0;
        // The report is expected to contain the byte counter for this direction; its value is
        // parsed as a long.
        long currentBytes = Long.valueOf(statsReport.get(bytesKey));
        if (mStatsBySSRC.containsKey(ssrc)) {
            Map<String,String> ssrcMap = mStatsBySSRC.get(ssrc);
            if (!ssrcMap.containsKey(bytesKey)) {
                return 0;
            }
            lastBytes = Long.valueOf(ssrcMap.get(bytesKey));
            if (!ssrcMap.containsKey(kRTCStatsLastDate)) {
                return 0;
            }
            long lastStatsTS = Long.valueOf(ssrcMap.get(kRTCStatsLastDate));
            double seconds = (System.currentTimeMillis() - lastStatsTS) / 1000.0;
            // Example: 250000 bytes before, 300000 now, 2 seconds apart gives 50000 × 8 / 2 / 1000
            // = 200 kbps; Math.abs keeps the value positive if the clock goes back.
            return (long) (((currentBytes - lastBytes) * 8) / Math.abs(seconds) / 1000);
        }
        return 0;
    }

    /**
     * Changes the camera capture size and rate; the stored width, height and fps are not updated,
     * so startVideoCapture still uses the old values.
     */
    public void ChangeCarameFormat(int w , int h , int fps){
        if (mVideoCapturerAndroid!=null) {
            mVideoCapturerAndroid.changeCaptureFormat(w,h,fps);
        }
    }


    /**
     * Receives the media type, the computed kbps and the raw report map for each SSRC report.
     */
    public interface StatsCallback {
        void onResponse(String mediaType, long kbps, Map<String, String> statMap);
    }
    /**
     * trackCount and trackIndex locate the report's track in the list built by
     * getRTCLegacyStatsReport.
     */
    public interface StatsReportCallback {
        void onResponse(int trackCount, int trackIndex, Map<String, String> statMap);
    }

    /**
     * Maps each ssrc to its last byte count and poll time, as used by
     * calculateBitrateForStatsReport.
     */
    private HashMap<String, HashMap<String, String>> mStatsBySSRC = new HashMap<>();
    public SignalingChannel signalingChannel = null;
    private ArrayList<VHRenderView> mRenderViews = new ArrayList<>();
    /**
     * Owner of the stats query; while it is null, both stats methods return without reporting.
     */
    public Client client = null;
    private ScreenRecorder mScreenRecorder = null;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    public String streamId = "";
    public String userId;
    public JSONObject streamOption;
    public boolean isLocal = false;
    public boolean isPublish = false;
    public boolean isSubscribe = false;
    public boolean isOverseas = false;
    public JSONObject remoteMuteStream;
    public String mStreamDate;
    public MediaStream mediaStream = null;
    public JSONObject muteStream;
    public JSONObject userDic;
    private String mStreamAttributes;
    private String mUserAttributes;
    private VHCameraCapturer mVideoCapturerAndroid;
    private Timer mStatsTimer;
    private StatsCallback mStatsCallback;
    private TimerTask mTimerTask;
    /**
     * Fallback capture size, rate and bitrates used when neither the table nor the option supplies
     * them.
     */
    public int mVideoHeight = 114;
    public int mVideoWidth = 176;
    public int mFps = 15;
    private int mSimulcastLayers = 1;
    private int mStreamType = PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue();
    private int mMaxBitrateKbps = 200;
    private int mCurrentBitrateKbps = 180;
    private int mMinBitrateKbps = 100;
    private int mPublishProportionWidth = 0;
    private int mPublishProportionHeight = 0;
    public MediaConstraints videoConstraints;
    public MediaConstraints audioConstraints;
    /**
     * Holds the newest captured frame, before any cropping.
     */
    public VideoFrame mLocalVideoFrame = null;
    private  CaptureBufferCallback mCaptureBufferCallback = null;
    /**
     * Remembered so that switchCamera can re-apply them to the capturer after a switch.
     */
    private boolean enableBeautify = false;
    private boolean enableCaptureCallback = false;

    /**
     * Frame rotations, in degrees, handled by the crop code in the camera frame handler.
     */
    public static final int ROTATION_0   = 0;
    public static final int ROTATION_90  = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_270 = 270;

    //***rtc,stream,local****//
    private int MEMALIGN(int x, int a) {
        return (((x) & ~((a)-1)));
    }

    /**
     * Returns null for only-audio streams; otherwise it starts a camera or screen capturer feeding
     * a new video source and wraps that source in a track.
     */
    private VideoTrack createLocalVideoTrack() {
        //create Video Capturer
        VideoTrack videoTrack = null;
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mRootEglBase.getEglBaseContext());
        if (mStreamType != PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue()) {
            final VideoSource videoSource;
            if (mStreamType != PelvadorStreamType.PelvadorStreamTypeScreen.getValue()) {
                Camera1Enumerator enumerator = new Camera1Enumerator(false);
                final String[] deviceNames = enumerator.getDeviceNames();
                //front facing
                String cameraName = deviceNames[0];
                for (String deviceName : deviceNames) {
                    if (enumerator.isFrontFacing(deviceName)) {
                        cameraName = deviceName;
                        break;
                    }
                }
                // Every camera event goes first to the StreamDelegate and then to the
                // CaptureBufferCallback, whichever of them is set at that moment.
                mVideoCapturerAndroid = new VHCameraCapturer(cameraName, new CameraVideoCapturer.CameraEventsHandler() {
                    @Override
                    public void onCameraError(String s) {
                        if (mStreamDelegate!=null){
                            mStreamDelegate.onError(PelvadorStreamEventType.PelvadorStreamEventTypeCameraError,s);
                        }
                        if (mCaptureBufferCallback!=null) {
                            mCaptureBufferCallback.onCameraError(s);
                        }
                    }

                    @Override
                    public void onCameraDisconnected() {
                        if (mStreamDelegate!=null){
                            mStreamDelegate.onEvent(PelvadorStreamEventType.CameraDisconnected,"onCameraDisconnected");
                        }
                        if (mCaptureBufferCallback!=null) {
                            mCaptureBufferCallback.onCameraDisconnected();
                        }
                    }

                    @Override
                    public void onCameraFreezed(String s) {
                        if (mStreamDelegate!=null){
                            mStreamDelegate.onEvent(PelvadorStreamEventType.CameraFreezed,s);
                        }
                        if (mCaptureBufferCallback!=null) {
                            mCaptureBufferCallback.onCameraFreezed(s);
                        }
                    }

                    @Override
                    public void onCameraOpening(String s) {
                        if (mStreamDelegate!=null){
                            mStreamDelegate.onEvent(PelvadorStreamEventType.CameraOpening,s);
                        }
                        if (mCaptureBufferCallback!=null) {
                            mCaptureBufferCallback.onCameraOpening(s);
                        }
                    }

                    @Override
                    public void onFirstFrameAvailable() {
                        if (mStreamDelegate!=null){
                            mStreamDelegate.onEvent(PelvadorStreamEventType.CameraFirstFrameAvailable,"onFirstFrameAvailable");
                        }
                        if (mCaptureBufferCallback!=null) {
                            mCaptureBufferCallback.onFirstFrameAvailable();
                        }
                    }

                    @Override
                    public void onCameraClosed() {
                        if (mStreamDelegate!=null){
                            mStreamDelegate.onEvent(PelvadorStreamEventType.CameraClosed,"onCameraClosed");
                        }
                        if (mCaptureBufferCallback!=null) {
                            mCaptureBufferCallback.onCameraClosed();
                        }
                    }
                }, false);
                // The boolean argument is false here and true on the screen path.
                videoSource = mPeerFactory.createVideoSource(false);
                //initialize video Capturer
                mVideoCapturerAndroid.initialize(mSurfaceTextureHelper, mApplicationContext, new CapturerObserver() {
                    @Override
                    public void onCapturerStarted(boolean b) {
                        videoSource.getCapturerObserver().onCapturerStarted(b);
                    }

                    @Override
                    public void onCapturerStopped() {
                        videoSource.getCapturerObserver().onCapturerStopped();
                    }

                    @Override
                    public void onFrameCaptured(VideoFrame videoFrame) {
                        mLocalVideoFrame = videoFrame;
                        // 增加按比例裁剪流
                        if (mPublishProportionHeight == 0 || mPublishProportionWidth == 0) {
                            // 无需裁剪
                            videoSource.getCapturerObserver().onFrameCaptured(videoFrame);
                            return;
                        }
                        int cropWidth = 0;
                        int cropHeight = 0;
                        int scaledWidth;
                        int scaledHeight;

                        // At 90 and 270 degrees the rotated width and height are swapped back,
                        // so cropWidth and cropHeight describe the unrotated buffer. At 0 and 180
                        // the rotated size is used as is. Any other rotation leaves both at 0.
                        switch(videoFrame.getRotation()){
                            case ROTATION_0:
                            case ROTATION_180:
                                cropWidth = videoFrame.getRotatedWidth();
                                cropHeight = videoFrame.getRotatedHeight();
                                break;
                            case ROTATION_90:
                            case ROTATION_270:
                                cropHeight = videoFrame.getRotatedWidth();
                                cropWidth = videoFrame.getRotatedHeight();
                                break;
                            default:
                                break;
                        }

                        /* 更改裁剪区域过大 根据比例适当缩放*/
                        double diff_aspcet_ratio = (double)cropWidth / cropHeight - (double)mPublishProportionWidth / mPublishProportionHeight;
                        if(Math.abs(diff_aspcet_ratio) < 0.05){
                            // 差距很小没必要裁减了
                            scaledWidth = cropWidth;
                            scaledHeight = cropHeight;
                        }else{
                            // viewRatio 小于 displayRatio
                            boolean isVerticalPrior = (double)cropWidth / cropHeight < (double)mPublishProportionWidth / mPublishProportionHeight;
                            // Landscape keeps its width and takes the height from the proportion;
                            // portrait keeps its height and takes the width from the proportion's
                            // inverse, so 16:9 becomes 9:16 upright.
                            if(cropWidth > cropHeight){
                                scaledWidth = MEMALIGN(cropWidth, 2);
                                scaledHeight = MEMALIGN(scaledWidth * mPublishProportionHeight / mPublishProportionWidth, 2);
                            }else{
                                scaledHeight = MEMALIGN(cropHeight, 2);
                                scaledWidth = MEMALIGN(scaledHeight * mPublishProportionHeight / mPublishProportionWidth, 2);
                            }
                        }

                        // The largest centred area of the scaled shape is cropped and then scaled,
                        // so the picture keeps its proportions. The new buffer is wrapped with
                        // the original rotation and timestamp, so downstream timing and
                        // orientation match the unscaled path.
                        int areaWidth = MEMALIGN(Math.min(cropWidth, cropHeight * scaledWidth / scaledHeight), 2);
                        int areaHeight = MEMALIGN(Math.min(cropHeight, cropWidth * scaledHeight / scaledWidth), 2);
                        VideoFrame.Buffer f = videoFrame.getBuffer().cropAndScale(MEMALIGN((cropWidth - areaWidth) / 2, 2),
                                MEMALIGN((cropHeight - areaHeight) / 2, 2), areaWidth, areaHeight, scaledWidth, scaledHeight);
                        VideoFrame vf = new VideoFrame(f, videoFrame.getRotation(), videoFrame.getTimestampNs());
                        videoSource.getCapturerObserver().onFrameCaptured(vf);
                        // Drops this handler's reference to the buffer made by cropAndScale once
                        // the source has been handed the frame.
                        vf.release();
                    }

                });
                // Capture starts right away with the resolved size and fps; startVideoCapture
                // repeats this with the same values.
                mVideoCapturerAndroid.startCapture(mVideoWidth, mVideoHeight, mFps);
            } else {
                // The screen path passes frames through unchanged, with no proportion crop.
                videoSource = mPeerFactory.createVideoSource(true);
                mScreenRecorder.initialize(mSurfaceTextureHelper, mApplicationContext, new CapturerObserver() {
                    @Override
                    public void onCapturerStarted(boolean b) {
                        videoSource.getCapturerObserver().onCapturerStarted(b);
                    }

                    @Override
                    public void onCapturerStopped() {
                        videoSource.getCapturerObserver().onCapturerStopped();
                    }

                    @Override
                    public void onFrameCaptured(VideoFrame videoFrame) {
                        mLocalVideoFrame = videoFrame;
                        videoSource.getCapturerObserver().onFrameCaptured(videoFrame);
                    }
                });
                mScreenRecorder.startCapture(mVideoWidth, mVideoHeight, mFps);

            }

            //create video track
            videoTrack = mPeerFactory.createVideoTrack(kVHVideoTrackId, videoSource);

        }
        return videoTrack;
    }
    /**
     * Restarts camera capture with the stored size and fps; it has no effect on screen or remote
     * streams.
     */
    public void startVideoCapture(){
        if (mVideoCapturerAndroid!=null) {
            mVideoCapturerAndroid.startCapture(mVideoWidth, mVideoHeight, mFps);
        }
    }
    /**
     * Returns null for only-video streams; otherwise it builds a source from audioConstraints and
     * wraps it in a track.
     */
    private AudioTrack createLocalAudioTrack() {
        AudioTrack audioTrack = null;
        if (mStreamType != PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()) {
            //create audioSource
            AudioSource audioSource = mPeerFactory.createAudioSource(audioConstraints);
            //create audio track
            audioTrack = mPeerFactory.createAudioTrack(kVHAudioTrackId, audioSource);
        }
        return audioTrack;
    }
    /**
     * Replaces mediaStream, then adds tracks only for the media whose flags are on in
     * streamOption.
     */
    private MediaStream createLocalStream() {
        mediaStream = mPeerFactory.createLocalMediaStream(kVHMediaStreamId);
        if (streamOption.optBoolean(kStreamOptionVideo)) {
            generateVideoTracks();
        }
        if (streamOption.optBoolean(kStreamOptionAudio)) {
            generateAudioTracks();
        }
        return mediaStream;
    }

    /**
     * Existing video tracks are removed and disposed first, so repeated calls leave at most one
     * local video track.
     */
    private void generateVideoTracks() {
        removeVideoTracks();
        VideoTrack localTrack = createLocalVideoTrack();
        if (localTrack != null) {
            mediaStream.addTrack(localTrack);
        }
    }

    private void generateAudioTracks() {
        removeAudioTracks();
        AudioTrack localTrack = createLocalAudioTrack();
        if (localTrack != null) {
            mediaStream.addTrack(localTrack);
        }
    }

    /**
     * Does nothing before a stream exists; each track is removed from the stream and then
     * disposed.
     */
    private void removeVideoTracks() {
        if (mediaStream == null) {
            return;
        }
        for (VideoTrack localTrack : mediaStream.videoTracks) {
            mediaStream.removeTrack(localTrack);
            localTrack.dispose();
        }
    }

    private void removeAudioTracks() {
        if (mediaStream == null) {
            return;
        }
        for (AudioTrack localTrack : mediaStream.audioTracks) {
            mediaStream.removeTrack(localTrack);
            localTrack.dispose();
        }
    }

    /**
     * Wraps the mute flags with whether this is the local stream; without a signaling channel
     * nothing is sent and finish is never called.
     */
    private void sendMuteStreamMsg(JSONObject muteStream, FinishCallback finish) {
        if (muteStream == null) {
            LogManager.e(mTAG, "muteStream==null");
            return;
        }
        JSONObject config = new JSONObject();
        try {
            config.put(kStreamOptionMuteStream, muteStream);
            config.put("localStream", isLocal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (signalingChannel != null) {
            signalingChannel.sendMuteStream(streamId, config, finish);
        }
    }
}
