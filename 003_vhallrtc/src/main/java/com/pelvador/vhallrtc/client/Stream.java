package com.pelvador.vhallrtc.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Stream {
    /**
     * Presets selected by kFrameResolutionTypeKey, where the index matches
     * PelvadorFrameResolutionValue. For example, index 3 gives 480x360 at 170 / 275 / 350 kbps (min /
     * current / max). An index outside 0..5 makes getJSONObject throw JSONException, which is
     * caught, so the defaults below stay in force.
     */
    private final static String kDefualtFrameResolutionTable =
            "[{\"currentBitrateKbps\":200,\"maxBitrateKbps\":225,\"minBitrateKbps\":125,\"videoHeight\":144,\"videoWidth\":192},{\"currentBitrateKbps\":200,\"maxBitrateKbps\":250,\"minBitrateKbps\":150,\"videoHeight\":160,\"videoWidth\":240},{\"currentBitrateKbps\":230,\"maxBitrateKbps\":270,\"minBitrateKbps\":160,\"videoHeight\":240,\"videoWidth\":320},{\"currentBitrateKbps\":275,\"maxBitrateKbps\":350,\"minBitrateKbps\":170,\"videoHeight\":360,\"videoWidth\":480},{\"currentBitrateKbps\":400,\"maxBitrateKbps\":500,\"minBitrateKbps\":185,\"videoHeight\":432,\"videoWidth\":570},{\"currentBitrateKbps\":450,\"maxBitrateKbps\":550,\"minBitrateKbps\":200,\"videoHeight\":480,\"videoWidth\":640}]";
    public final static String kVHMediaStreamId = "LCMS";
    public final static String kVHAudioTrackId = "LCMSa0";
    public final static String kVHVideoTrackId = "LCMSv0";
    public final static String kVHVideoTrackKind = "video";
    public final static String kVideoWidthKey = "videoWidth";
    public final static String kVideoHeightKey = "videoHeight";
    public final static String kMinBitrateKbpsKey = "minBitrateKbps";
    public final static String kCurrentBitrateKey = "currentBitrateKbps";
    public final static String kMaxBitrateKey = "maxBitrateKbps";
    public final static String kFrameResolutionTypeKey = "frameResolutionType";
    public final static String kVideoFpsKey = "videoFps";
    public final static String kNumSpatialLayersKey = "numSpatialLayers";
    public final static String kVideoCodecPreferenceKey = "videoCodecPreference";
    public final static String kDualKey = "dual";
    public static final String kStreamOptionVideo = "video";
    public static final String kStreamOptionAudio = "audio";
    public static final String kStreamOptionData = "data";
    public static final String kStreamOptionMinVideoBW = "minVideoBW";
    public static final String kStreamOptionMaxVideoBW = "maxVideoBW";
    public static final String kStreamOptionStreamType = "streamType";
    public static final String kStreamOptionMuteStream = "muteStream";

    private final static String kRTCStatsTypeSSRC = "ssrc";
    private final static String kRTCStatsBytesSent = "bytesSent";
    private final static String kRTCStatsBytesReceived = "bytesReceived";
    private final static String kRTCStatsLastDate = "lastDate";
    private final static String kRTCStatsMediaTypeKey = "mediaType";
    private final static String kSimulcastKey = "simulcast";
    /**
     * Polling period in ms for startStats. Bitrates are measured over the time actually elapsed
     * between polls, not over this value.
     */
    private static final int TimeInterval = 2000;

    private Context mApplicationContext;
    private PeerConnectionFactory mPeerFactory = null;
    private EglBase mRootEglBase;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    public SignalingChannel signalingChannel = null;
    public MediaStream mediaStream = null;
    public Client client = null;
    public JSONObject userDic;
    public MediaConstraints videoConstraints;
    public MediaConstraints audioConstraints;
    public JSONObject streamOption;
    public String userId;
    public String streamId = "";
    public boolean isLocal = false;
    public boolean isPublish = false;
    public boolean isSubscribe = false;
    public boolean isOverseas = false;
    public JSONObject remoteMuteStream;
    public JSONObject muteStream;
    private String mStreamAttributes;
    private String mUserAttributes;
    private VHCameraCapturer mVideoCapturerAndroid;

    private Timer mStatsTimer;
    /**
     * Holds the previous poll per SSRC: a byte count and the time in ms.
     * calculateBitrateForStatsReport uses it as the earlier sample.
     */
    private HashMap<String, HashMap<String, String>> mStatsBySSRC = new HashMap<>();

    private ArrayList<VHRenderView> mRenderViews = new ArrayList<>();
    private StatsCallback mStatsCallback;
    private TimerTask mTimerTask;
    private ScreenRecorder mScreenRecorder = null;
    /**
     * Defaults used when option gives no preset or explicit value. Remote streams always keep
     * them.
     */
    private int mVideoHeight = 114;
    private int mVideoWidth = 176;
    private int mFps = 15;
    private int mSimulcastLayers = 1;
    private int mStreamType = 2;
    private int mMaxBitrateKbps = 200;
    private int mCurrentBitrateKbps = 180;
    private int mMinBitrateKbps = 100;

    public int getSimulcastLayers() {
        return mSimulcastLayers;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public int getMaxBitrateKbps() {
        return mMaxBitrateKbps;
    }

    public int getCurrentBitrateKbps() {
        return mCurrentBitrateKbps;
    }

    public int getMinBitrateKbps() {
        return mMinBitrateKbps;
    }

    /**
     * 设置流自定义属性，非RTC相关，用于业务使用可随便填写，不用于内部处理
     */
    public void setAttributes(@NonNull String attr) {
        mStreamAttributes = attr;
    }

    /**
     * 获取流自定义属性，非RTC相关，用于业务使用可随便填写，不用于内部处理
     */
    public String getAttributes() {
        return mStreamAttributes;
    }

    public String getUserAttributes() {
        return mUserAttributes;
    }

    public void setUserAttributes(@NonNull String attri) {
        mUserAttributes = attri;
    }

    /**
     * 开启美颜
     */
    public void setEnableBeautify(boolean enable) {
        if (mVideoCapturerAndroid != null) {
            mVideoCapturerAndroid.setEnableBeautify(enable);
        }
    }

    /**
     * 设置美颜等级
     */
    public void setBeautifyLevel(int level) {
        if (mVideoCapturerAndroid != null) {
            mVideoCapturerAndroid.setBeautifyLevel(level);
        }
    }

    /**
     * Remote stream, built from signaling data. It has no peer factory and creates no tracks, so
     * hasAudio and hasVideo stay false until mediaStream is assigned.
     */
    public Stream(@NonNull String streamId, @NonNull JSONObject streamData, @NonNull SignalingChannel channel) {
        this(0, null);
        this.streamId = streamId;
        signalingChannel = channel;
        isLocal = false;
        try {
            if (streamData.has(kStreamOptionMuteStream)) {
                remoteMuteStream = streamData.getJSONObject(kStreamOptionMuteStream);
            }
            // streamOption is non-null here because this(0, null) has already created it.
            streamOption.put(kDualKey, 0);
            // parser userDic
            userDic = new JSONObject(streamData.optJSONObject("user").toString());
            // optInt returns 0 when the key is missing, and 0 is PelvadorStreamTypeOnlyAudio.
            mStreamType = streamData.optInt(kStreamOptionStreamType);
            if (userDic != null) {
                userId = userDic.optString("id");
                mUserAttributes = userDic.optString("attributes");
            }
            mStreamAttributes = streamData.optString("attributes");
            if (streamData.optJSONObject(kSimulcastKey) != null
                    && streamData.optJSONObject(kSimulcastKey) instanceof JSONObject) {
                JSONObject simulcast = streamData.optJSONObject(kSimulcastKey);
                mSimulcastLayers = simulcast.optInt(kNumSpatialLayersKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Stream(@NonNull Context context, @NonNull EglBase eglBase, @NonNull PeerConnectionFactory factory, @Nullable JSONObject option, @Nullable String attributes) {
        this(0, null, context, eglBase, factory, option, attributes, null, null);
    }

    public Stream(@NonNull int dpi, @NonNull MediaProjection mp, @NonNull Context context, @NonNull EglBase eglBase, @NonNull PeerConnectionFactory factory, @Nullable JSONObject option, @Nullable String attributes) {
        this(dpi, mp, context, eglBase, factory, option, attributes, null, null);
    }


    /**
     * Base setup shared by the other constructors. A non-null MediaProjection makes this a screen
     * stream and creates its recorder; otherwise mStreamType stays 2 (audio and video). The same
     * muteStream object is nested in streamOption, so later mute changes also appear inside
     * streamOption.
     */
    private Stream(@Nullable int dpi, @Nullable MediaProjection mp) {
        if (mp != null) {
            mStreamType = Stream.PelvadorStreamType.PelvadorStreamTypeScreen.getValue();
            mScreenRecorder = new ScreenRecorder(dpi, mp);
        }
        muteStream = new JSONObject();
        streamOption = new JSONObject();
        mStreamAttributes = null;
        try {
            muteStream.put(kStreamOptionVideo, false);
            muteStream.put(kStreamOptionAudio, false);
            streamOption.put(kStreamOptionVideo, true);
            streamOption.put(kStreamOptionAudio, true);
            streamOption.put(kStreamOptionData, true);
            streamOption.put(kStreamOptionMuteStream, muteStream);
        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.e("localMuteStream json object error.");
        }
    }

    /**
     * Settings are applied in this order, each able to override the one before: defaults, then the
     * frame preset, then explicit size and bitrate keys, then raw option keys. Keys this
     * constructor consumes are removed from the caller's option object, so that object is changed
     * by the call.
     */
    private Stream(@Nullable int dpi, @Nullable MediaProjection mp, @NonNull Context context, @NonNull EglBase eglBase, @NonNull PeerConnectionFactory factory, @Nullable JSONObject option, @Nullable String attributes, @Nullable MediaConstraints videoConstraints, @Nullable MediaConstraints audioConstraints) {
        this(dpi, mp);
        mApplicationContext = context;
        mRootEglBase = eglBase;
        mPeerFactory = factory;

        // 设置默认值
        try {
            // These are written before option is read, so the raw copy loop below can still
            // replace them.
            streamOption.put(kStreamOptionStreamType, mStreamType);
            streamOption.put(kStreamOptionMinVideoBW, 0);
            streamOption.put(kVideoCodecPreferenceKey, "VP8");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (option != null) {
            // 帧率，分辨率，码率的设置，如果有设置kFrameResolutionTypeKey，则优先获取
            if (option.has(kFrameResolutionTypeKey)) {
                try {
                    int key = option.getInt(kFrameResolutionTypeKey);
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

                // The key is removed even when the lookup failed, so it never gets copied into
                // streamOption below.
                option.remove(kFrameResolutionTypeKey);
            }
            // 如果有以下字段设置，将优先取帧率，分辨率，码率设置的值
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

            // 帧率
            if (option.has(kVideoFpsKey)) {
                mFps = option.optInt(kVideoFpsKey);
                option.remove(kVideoFpsKey);
            }
            // simulcast相关
            if (option.has(kNumSpatialLayersKey)) {
                // A simulcast entry is added only for more than one layer. Values of 1 or less set
                // the field but send nothing.
                mSimulcastLayers = option.optInt(kNumSpatialLayersKey);
                option.remove(kNumSpatialLayersKey);
                if (mSimulcastLayers > 1) {
                    JSONObject simulcast = new JSONObject();
                    try {
                        simulcast.put(Stream.kNumSpatialLayersKey, mSimulcastLayers);
                        streamOption.put(kSimulcastKey, simulcast);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // streamType 相关设置
            if (option.has(kStreamOptionStreamType)) {
                // This overrides the screen type set from a MediaProjection. Values outside 0..4
                // leave the video and audio flags as they were but are still stored. For such
                // values, and for type 4, createLocalVideoTrack makes no video track.
                try {
                    int streamType = option.optInt(kStreamOptionStreamType);
                    if (streamType == PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue()) {
                        streamOption.put(kStreamOptionVideo, false);
                    } else if (streamType == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()) {
                        streamOption.put(kStreamOptionAudio, false);
                    } else if (streamType == PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue()
                            || streamType == PelvadorStreamType.PelvadorStreamTypeScreen.getValue()
                            || streamType == PelvadorStreamType.PelvadorStreamTypeFile.getValue()) {
                        streamOption.put(kStreamOptionVideo, true);
                        streamOption.put(kStreamOptionAudio, true);
                    }
                    mStreamType = streamType;
                    streamOption.put(kStreamOptionStreamType, mStreamType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 其它未作特殊处理的的字段，直接放入streamOption中
            try {
                // Every key still left in option is copied as-is, so it overwrites what was set
                // above. For example, {"streamType":0,"video":true} first sets video to false and
                // then puts it back to true. streamType is never removed, so it is copied again
                // with the same value.
                Iterator iterator = option.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    streamOption.putOpt(key, option.opt(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 如果编码不是VP8，则不支持simulcast功能
            if (streamOption.has(kVideoCodecPreferenceKey) && !streamOption.optString(kVideoCodecPreferenceKey).equals("VP8")) {
                streamOption.remove(kSimulcastKey);
            }

            LogManager.i("option: " + streamOption.toString() + " width: " + mVideoWidth + " height: " + mVideoHeight + " kMaxBitrateKey: " + mMaxBitrateKbps + " kCurrentBitrateKey: " + mCurrentBitrateKbps + " kMinBitrateKbpsKey: " + mMinBitrateKbps);
        }
        // When given, this replaces the null set by the base constructor.
        if (attributes != null) {
            mStreamAttributes = attributes;
        }
        if (videoConstraints == null) {
            this.videoConstraints = new MediaConstraints();
        } else {
            this.videoConstraints = videoConstraints;
        }

        if (audioConstraints == null) {
            this.audioConstraints = new MediaConstraints();
        } else {
            this.audioConstraints = audioConstraints;
        }

        isLocal = true;
        createLocalStream();
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kInitLocalStream, streamId);
    }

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

    public boolean hasData() {
        return streamOption.optBoolean(kStreamOptionData);
    }


    /**
     * The tracks are disabled locally before the new state is sent. The method returns false only
     * if the JSON update fails; with no signaling channel it still returns true. mediaStream must
     * be non-null.
     */
    public boolean muteAudio(@Nullable FinishCallback callback) {
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            audioTrack.setEnabled(false);
        }
        try {
            muteStream.put(kStreamOptionAudio, true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream, callback);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallMuteAudioMethod, streamId);
        return true;
    }


    /**
     * Mirror of muteAudio, with the same return rules and the same need for a non-null
     * mediaStream.
     */
    public boolean unmuteAudio(@Nullable FinishCallback callback) {

        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            audioTrack.setEnabled(true);
        }
        try {
            muteStream.put(kStreamOptionAudio, false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream, callback);
        return true;
    }

    public boolean muteVideo(@Nullable FinishCallback callback) {

        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            videoTrack.setEnabled(false);
        }
        try {
            muteStream.put(kStreamOptionVideo, true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream, callback);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallMuteVideoMethod, streamId);
        return true;
    }

    public boolean unmuteVideo(@Nullable FinishCallback callback) {
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            videoTrack.setEnabled(true);
        }
        try {
            muteStream.put(kStreamOptionVideo, false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream, callback);
        return true;
    }

    public boolean switchCamera() {
        if (mVideoCapturerAndroid != null) {
            mVideoCapturerAndroid.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {
                    LogManager.d("onCameraSwitchDone: " + b);
                }

                @Override
                public void onCameraSwitchError(String s) {
                    LogManager.e("onCameraSwitchError: " + s);
                }
            });
        }
        return true;
    }

    /**
     * Only remote streams can switch; for local streams this does nothing.
     */
    public void switchDualStream(@NonNull int type, @Nullable FinishCallback finish) {
        if (signalingChannel != null && !isLocal) {
            signalingChannel.switchDualStream(streamId, type, finish);
        }
    }

    public void setMixLayoutMainScreen(String mode, @Nullable FinishCallback finish) {
        if (signalingChannel != null) {
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCast, streamId);
            signalingChannel.setMixLayoutMainScreen(streamId, mode, new FinishCallback() {
                @Override
                public void onFinish(int code, @Nullable String message) {
                    if (code == 200) {
                        LogReport.instance().reportLogWithKey(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCastSuccess);
                    } else {
                        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCastFail, null, message);
                    }
                    if (finish != null) finish.onFinish(code, message);
                }
            });
        }
    }

    /**
     * mediaStream must be non-null. The view is attached to every video track and given a
     * back-reference to this stream.
     */
    public synchronized void addRenderView(VHRenderView renderView) {
        mRenderViews.add(renderView);
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            videoTrack.addSink(renderView);
        }
        renderView.stream = this;
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStartRender, streamId);
    }

    /**
     * Only views in the list are detached. clearImage runs once for each video track.
     */
    public synchronized void removeRenderView(VHRenderView renderView) {
        if (mRenderViews.contains(renderView)) {
            mRenderViews.remove(renderView);
            for (VideoTrack videoTrack : mediaStream.videoTracks) {
                renderView.clearImage();
                videoTrack.removeSink(renderView);
            }
            renderView.stream = null;
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStopRender, streamId);
        }
    }

    /**
     * Sends one stop report for all views, even when the list is empty.
     */
    public synchronized void removeAllRenderView() {
        for (VHRenderView renderView : mRenderViews) {
            for (VideoTrack videoTrack : mediaStream.videoTracks) {
                renderView.clearImage();
                videoTrack.removeSink(renderView);
            }
            renderView.stream = null;
        }
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStopRender, streamId);
        mRenderViews.clear();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public synchronized ArrayList<VHRenderView> getRenderViews() {
        return mRenderViews;
    }

    public void setVolume(double volume) {
        if (mediaStream != null) {
            for (AudioTrack audioTrack : mediaStream.audioTracks) {
                audioTrack.setVolume(volume);
            }
        }
    }

    public void changeVoiceType(int newType) {
        if (mPeerFactory != null) {
            mPeerFactory.changeVoiceType(newType);
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kConfigVioceChange, streamId);
        }
    }

    public int getVoiceChangeType() {
        if (mPeerFactory != null) {
            return mPeerFactory.getChangeType();
        }
        return 0;
    }

    public void setPitchChange(double value) {
        if (mPeerFactory != null) {
            mPeerFactory.pitchChange(value);
        }
    }

    /**
     * Only the first call creates the timer; later calls just swap the callback. The first poll
     * runs at once, then every TimeInterval ms on the timer's own thread.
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
            mStatsTimer.schedule(mTimerTask, 0, TimeInterval);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so both fields are cleared and the next
     * startStats builds new ones.
     */
    public void stopStats() {
        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Capturers are stopped before tracks are removed and the stream is disposed. The texture
     * helper goes last because the screen recorder was initialized with it.
     */
    @TargetApi(21)
    public void dispose() {
        if (mVideoCapturerAndroid != null) {
            mVideoCapturerAndroid.stopCapture();
            mVideoCapturerAndroid.dispose();
            mVideoCapturerAndroid = null;
        }
        if (mScreenRecorder != null) {
            mScreenRecorder.stopCapture();
            mScreenRecorder.dispose();
            mScreenRecorder = null;
        }
        removeAudioTracks();
        removeVideoTracks();
        if (mediaStream != null) {
            mediaStream.dispose();
            mediaStream = null;
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
    }

    /**
     * One-shot poll. It also replaces the callback that periodic polling uses.
     */
    public void getSsrcStats(@NonNull StatsCallback callback) {
        mStatsCallback = callback;
        gatherTrackStats();
    }


    /**
     * Results arrive asynchronously. The callback may fire several times per track, once for each
     * ssrc report, with the track's position in the video-then-audio list. Nothing happens if
     * mediaStream is null, and it stops as soon as client is null.
     */
    public void getRTCLegacyStatsReport(@NonNull final StatsReportCallback callback) {
        if (mediaStream == null) {
            return;
        }
        final LinkedList<MediaStreamTrack> tracks = new LinkedList<MediaStreamTrack>();
        for (VideoTrack track : mediaStream.videoTracks) {
            tracks.add(track);
        }
        for (AudioTrack track : mediaStream.audioTracks) {
            tracks.add(track);
        }

        final int trackCount = tracks.size();
        for (final MediaStreamTrack track : tracks) {
            if (client == null) {
                return;
            }
            boolean ret = client.getStats(new StatsObserver() {
                @Override
                public void onComplete(StatsReport[] reports) {
                    for (StatsReport report : reports) {
                        if (report.type.equals(kRTCStatsTypeSSRC)) {
                            HashMap<String, String> dic = new HashMap<>();
                            for (StatsReport.Value value : report.values) {
                                dic.put(value.name, value.value);
                            }

                            if (callback != null) {
                                callback.onResponse(trackCount, tracks.indexOf(track), dic);
                            }
                        }
                    }
                }
            }, track);

            if (!ret) {
                LogManager.e("peerConnection.getStats error.");
            }
        }
    }

    @Override
    public String toString() {
        JSONObject option = null;
        try {
            option = new JSONObject(streamOption.toString());
            option.put(kMinBitrateKbpsKey, mMinBitrateKbps);
            option.put(kCurrentBitrateKey, mCurrentBitrateKbps);
            option.put(kMaxBitrateKey, mMaxBitrateKbps);
            option.put(kVideoWidthKey, mVideoWidth);
            option.put(kVideoHeightKey, mVideoHeight);
            option.put(kVideoFpsKey, mFps);
            option.put(kNumSpatialLayersKey, mSimulcastLayers);
        } catch (JSONException e) {
            e.printStackTrace();
            option = new JSONObject();
        }
        return option.toString();
    }

    /**
     * The current sample is stored only after processRTCLegacyStatsReport has run. That way the
     * bitrate is computed against the previous poll rather than against itself.
     */
    private void gatherTrackStats() {
        getRTCLegacyStatsReport(new StatsReportCallback() {
            @Override
            public void onResponse(int trackCount, int trackIndex, Map<String, String> stat) {
                processRTCLegacyStatsReport(stat);
                String kRTCStatsBytes;
                if (isLocal) {
                    kRTCStatsBytes = kRTCStatsBytesSent;
                } else {
                    kRTCStatsBytes = kRTCStatsBytesReceived;
                }
                HashMap<String, String> bytesMap = new HashMap<>();
                bytesMap.put(kRTCStatsBytes, stat.get(kRTCStatsBytes));
                bytesMap.put(kRTCStatsLastDate, "" + System.currentTimeMillis());
                mStatsBySSRC.put(stat.get(kRTCStatsTypeSSRC), bytesMap);
            }
        });
    }

    private void processRTCLegacyStatsReport(Map<String, String> stat) {
        String mediaType = stat.get(kRTCStatsMediaTypeKey);

        long kbps = calculateBitrateForStatsReport(stat);
        if (mStatsCallback != null) {
            mStatsCallback.onResponse(mediaType, kbps, stat);
        }
    }

    /**
     * Local streams measure bytesSent and remote streams measure bytesReceived. The first sample
     * for an SSRC returns 0. Example: 250000 more bytes over 2.0 s gives 250000 * 8 / 2.0 / 1000 =
     * 1000 kbps.
     */
    private long calculateBitrateForStatsReport(Map<String, String> statsReport) {
        String kRTCStatsBytes;
        if (isLocal) {
            kRTCStatsBytes = kRTCStatsBytesSent;
        } else {
            kRTCStatsBytes = kRTCStatsBytesReceived;
        }
        String ssrc = statsReport.get(kRTCStatsTypeSSRC);
        long bytes = Long.valueOf(statsReport.get(kRTCStatsBytes));
        if (mStatsBySSRC.containsKey(ssrc)) {
            Map<String, String> ssrcMap = mStatsBySSRC.get(ssrc);
            if (!ssrcMap.containsKey(kRTCStatsBytes)) {
                return 0;
            }
            long lastBytes = Long.valueOf(ssrcMap.get(kRTCStatsBytes));
            if (!ssrcMap.containsKey(kRTCStatsLastDate)) {
                return 0;
            }
            long lastStatsTS = Long.valueOf(ssrcMap.get(kRTCStatsLastDate));
            // (bytes_now - bytes_last) * 8 / |seconds| / 1000 = kb/s
            double seconds = (System.currentTimeMillis() - lastStatsTS) / 1000.0;
            long kbps = (long) ((bytes - lastBytes) * 8 / Math.abs(seconds) / 1000);
            return kbps;
        }
        return 0;
    }

    /**
     * Video is built before audio. The flags come from streamOption after all overrides.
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

    private VideoTrack createLocalVideoTrack() {
        VideoTrack videoTrack = null;
        VideoSource videoSource = null;

        // Created for every stream type, including audio-only and camera streams, and released in
        // dispose().
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mRootEglBase.getEglBaseContext());

        if (mStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue()) {
            return videoTrack;
        } else if (mStreamType == PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue() || mStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()) {
            // The front camera is preferred, otherwise the first listed camera is used. At least
            // one camera name must exist.
            Camera1Enumerator enumerator = new Camera1Enumerator(false);
            final String[] deviceNames = enumerator.getDeviceNames();
            String cameraName = deviceNames[0];
            for (String device : deviceNames) {
                if (enumerator.isFrontFacing(device)) {
                    cameraName = device;
                    break;
                }
            }
            mVideoCapturerAndroid = new VHCameraCapturer(cameraName, null, false);
            videoSource = mPeerFactory.createVideoSource(mVideoCapturerAndroid);
            // Capture starts only after the source exists, so the first frames have somewhere to
            // go.
            mVideoCapturerAndroid.startCapture(mVideoWidth, mVideoHeight, mFps);
        } else if (mStreamType == PelvadorStreamType.PelvadorStreamTypeScreen.getValue()) {
            mScreenRecorder.initialize(mSurfaceTextureHelper, mApplicationContext, null);
            videoSource = mPeerFactory.createVideoSource(mScreenRecorder);
            mScreenRecorder.startCapture(mVideoWidth, mVideoHeight, mFps);
        } else {
            return null;
        }

        videoTrack = mPeerFactory.createVideoTrack(kVHVideoTrackId, videoSource);
        return videoTrack;
    }

    private AudioTrack createLocalAudioTrack() {
        AudioTrack audioTrack = null;
        // Only the video-only type skips audio; screen and file streams also get an audio track.
        if (mStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()) {
            return audioTrack;
        } else {
            AudioSource audioSource = mPeerFactory.createAudioSource(audioConstraints);
            audioTrack = mPeerFactory.createAudioTrack(kVHAudioTrackId, audioSource);
            return audioTrack;
        }
    }

    /**
     * Existing tracks are removed first so that regenerating does not leave duplicates in the
     * stream.
     */
    private void generateVideoTracks() {
        removeVideoTracks();
        VideoTrack localVideoTrack = createLocalVideoTrack();
        if (localVideoTrack != null) {
            mediaStream.addTrack(localVideoTrack);
        }
    }

    private void generateAudioTracks() {
        removeAudioTracks();
        AudioTrack localAudioTrack = createLocalAudioTrack();
        if (localAudioTrack != null) {
            mediaStream.addTrack(localAudioTrack);
        }
    }

    private void removeVideoTracks() {
        if (mediaStream == null) {
            return;
        }
        for (VideoTrack localTrack : mediaStream.videoTracks) {
            mediaStream.removeTrack(localTrack);
        }
    }

    private void removeAudioTracks() {
        if (mediaStream == null) {
            return;
        }

        for (AudioTrack localTrack : mediaStream.audioTracks) {
            mediaStream.removeTrack(localTrack);
        }
    }

    /**
     * Sends the full mute state for both audio and video, not just the flag that changed. Without
     * a signaling channel nothing is sent and finish is never called.
     */
    private void sendMuteStreamMsg(JSONObject muteStream, FinishCallback finish) {
        if (muteStream == null) {
            LogManager.e("muteStream==null");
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

    /**
     * currentTrackIndex is the position among the stream's video tracks followed by its audio
     * tracks.
     */
    public interface StatsReportCallback {
        void onResponse(int trackCount, int currentTrackIndex, Map<String, String> report);
    }

    /**
     * kbps is 0 for an SSRC's first sample.
     */
    public interface StatsCallback {
        void onResponse(String mediaType, long kbps, Map<String, String> stat);
    }

    /**
     * These integer values are what streamOption carries under streamType, and they are what the
     * code compares against.
     */
    public enum PelvadorStreamType {
        PelvadorStreamTypeOnlyAudio(0),
        PelvadorStreamTypeOnlyVideo(1),
        PelvadorStreamTypeAudioAndVideo(2),
        PelvadorStreamTypeScreen(3),
        PelvadorStreamTypeFile(4);

        private int _value;

        PelvadorStreamType(int Value) {
            _value = Value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * These values are the indices into kDefualtFrameResolutionTable.
     */
    public enum PelvadorFrameResolutionValue {
        PelvadorFrameResolution192x144(0),
        PelvadorFrameResolution240x160(1),
        PelvadorFrameResolution320x240(2),
        PelvadorFrameResolution480x360(3),
        PelvadorFrameResolution570x432(4),
        PelvadorFrameResolution640x480(5);

        private int _value;

        PelvadorFrameResolutionValue(int Value) {
            _value = Value;
        }

        public int getValue() {
            return _value;
        }
    }
}
