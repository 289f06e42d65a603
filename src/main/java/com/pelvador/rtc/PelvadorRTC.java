/*
 * Wraps one Room and at most one local camera or screen Stream behind a single facade, sharing one
 * EglBase and the room's peer connection factory with every stream it creates. Stream creation
 * first tears down the previous local stream and the beauty kit, then builds the new stream and
 * attaches a capture callback that forwards camera events to an optional IOnCameraListener. Room
 * calls are forwarded only while mRoom is non-null. Audio routing is started on entering and
 * stopped on leaving, always by posting to the main thread. release() runs leaveRoom() and then
 * disposes the stream, room, EglBase and beauty kit in that order.
 */
package com.pelvador.rtc;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.beautify.VHBeautifyKit;
import com.pelvador.rtc.beautify.CaptureBufferCallbackImpl;
import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.IFocusModeChangeListener;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.AppRTCAudioManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.EglBase;

/**
 * 对外开放的功能SDK入口
 */

public class PelvadorRTC implements IPelvadorRTC {

    private static final String TAG = "PelvadorRTC";
    /**
     * Built once in init() and never reassigned here, so the null checks elsewhere matter only to
     * subclasses, which can reach these protected fields.
     */
    protected Room mRoom;
    protected Context mContext;
    protected Stream mLocalStream;
    /**
     * One root EGL context is passed to the Room and to every Stream, so their video surfaces
     * share it; it is released last in release().
     */
    protected EglBase mRootEglBase;
    /**
     * Bound to the main looper so that audioManager.start() and stop() run there in the order they
     * were posted: an enter followed by a leave starts and then stops.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private AppRTCAudioManager audioManager;
    /**
     * Read when each capture event fires rather than when the stream is created, so
     * setCameraListener() can be called before or after createLocalStream().
     */
    private IOnCameraListener mCameraListener = null; //摄像头监听

    /**
     * @param context
     * @param softaec       是否使用软件回声消除
     * @param cpuOveruseDetection 是否开启CPU过载检测
     */

    public PelvadorRTC(Context context, boolean softaec, boolean cpuOveruseDetection) {
        init(context, softaec,cpuOveruseDetection);
    }

    public PelvadorRTC(Context context, boolean softaec) {
        // Defaults CPU overuse detection to on.
        init(context, softaec,true);
    }
    private void init(Context context, boolean softaec, boolean cpuOveruseDetection){
        // Fails fast, because Room, AppRTCAudioManager and every later Stream are built from this
        // context.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        mContext = context;
        mRootEglBase = EglBase.create();
        mRoom = new Room(mContext, null, softaec, mRootEglBase,false,cpuOveruseDetection);
        audioManager = AppRTCAudioManager.create(context);
    }



    /**
     * 创建本地采集流
     *
     * @param config
     * @param attr
     * @return
     */
    @Override
    public Stream createLocalStream(JSONObject config, String attr) {
        // Stats are stopped before dispose, and the field is cleared before the new Stream is
        // built. If construction throws, mLocalStream stays null instead of pointing at a disposed
        // stream.
        if(mLocalStream != null){
            mLocalStream.stopStats();
            mLocalStream.dispose();
            mLocalStream = null;
            VHBeautifyKit.getInstance().release();
        }
        // The stream takes its factory from mRoom, so the room must already exist; init()
        // guarantees that.
        mLocalStream = new Stream(mContext, mRootEglBase, mRoom.getPeerConnectionFactory(), config, attr);
        return withCaptureBufferCallback(mLocalStream);
    }

    @Override
    public Stream createLocalStream(int resolutionType, String attr,int numLayer) {
        // Default camera config: 15 fps, audio plus video. The caller picks only the resolution
        // type and the number of spatial layers. A JSONException is only logged, and whatever was
        // put is still passed on.
        JSONObject config = new JSONObject();
        try {
            config.put("videoFps", 15);
            config.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
            config.put("frameResolutionType", resolutionType);
            config.put("numSpatialLayers", numLayer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createLocalStream(config, attr);
    }

    /**
     * 创建本地屏幕共享流
     *
     * @param mMediaProjection
     * @param config:分辨率 帧率等
     * @param attr
     * @return 本地流
     */
    @Override
    public Stream createScreenLocalStream(MediaProjection mMediaProjection, JSONObject config, String attr) {
        // Replaces any current local stream, camera or screen, after stopping its stats and
        // disposing it. The beauty kit is released too, as on the camera path.
        if(mLocalStream != null){
            mLocalStream.stopStats();
            mLocalStream.dispose();
            mLocalStream = null;
            VHBeautifyKit.getInstance().release();
        }
        // Screen streams use the constructor that takes a leading int and the MediaProjection.
        // Apart from that the setup matches the camera path, including the capture callback.
        mLocalStream = new Stream( 1,mMediaProjection, mContext, mRootEglBase, mRoom.getPeerConnectionFactory(), config, attr);
        return withCaptureBufferCallback(mLocalStream);
    }

    @Override
    public Stream createScreenLocalStream(MediaProjection mMediaProjection, String attr,int numLayer) {
        // Default screen config: 1280x720 at 15 fps, with a bitrate window of 700 to 1024 kbps
        // starting at 800.
        JSONObject config = new JSONObject();
        try {
            config.put("videoFps", 15);
            config.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeScreen.getValue());
            config.put("videoWidth", 1280);
            config.put("videoHeight", 720);
            config.put("minBitrateKbps", 700);
            config.put("currentBitrateKbps", 800);
            config.put("maxBitrateKbps", 1024);
            config.put("numSpatialLayers", numLayer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createScreenLocalStream(mMediaProjection, config, attr);
    }

    private Stream withCaptureBufferCallback(Stream stream) {
        // Runs on every stream creation, screen streams included, which matters because the
        // replacement step in both create methods released the kit first.
        VHBeautifyKit.getInstance().loadFaceProcessor();
        if (null != mContext) {
            // The context is held only weakly by the device-level check.
            VHBeautifyKit.getInstance().judgeDeviceLevel(new WeakReference<>(mContext));
        }
        stream.setCaptureBufferCallback(new CaptureBufferCallbackImpl(){
            @Override
            public void onCameraError(String errMsg) {
                super.onCameraError(errMsg);
                if(null != mCameraListener){
                    mCameraListener.onCameraError(errMsg);
                }
            }

            // The listener has no freeze callback, so a frozen camera is reported through
            // onCameraError with the freeze message.
            @Override
            public void onCameraFreezed(String errMsg) {
                super.onCameraFreezed(errMsg);
                if(null != mCameraListener){
                    mCameraListener.onCameraError(errMsg);
                }
            }

            @Override
            public void onFirstFrameAvailable() {
                super.onFirstFrameAvailable();
                if(null != mCameraListener){
                    mCameraListener.onFirstFrame();
                }
            }
        });
        // Without this flag the callback above would be set but, presumably, not invoked; it is
        // enabled only after the callback is attached.
        stream.setEnableCaptureCallback(true);
        return stream;
    }

    /**************************
     房间相关api
     ********************************/
    /**
     * 进入直播房间
     *
     * @param roomToken 直播token
     * @param attr      用户属性
     */
    @Override
    public void enterRoom(String roomToken, String attr) {
        // An empty token or a missing room skips the connect, but the audio manager is started
        // anyway.
        if (!TextUtils.isEmpty(roomToken) && null != mRoom) {
            mRoom.connectWithEncodedToken(roomToken, attr);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                audioManager.start(null);
            }
        });

    }

    /**
     * Affects only the audio manager's routing choice and needs no room.
     */
    public void setDefaultAudioDevice(AppRTCAudioManager.AudioDevice audioDevice){
        this.audioManager.setDefaultAudioDevice(audioDevice);
    }

    @Override
    public void subscribeStream(Stream stream) {
        if (stream != null && null != mRoom) {
            mRoom.subscribe(stream);
        }
    }

    @Override
    public void unsubscribeStream(Stream stream) {
        if (stream != null && null != mRoom) {
            mRoom.unsubscribe(stream);
        }
    }

    /**
     * Works on any stream, remote or local, and does not check mRoom.
     */
    @Override
    public void switchDualStream(Stream stream, int dualStream, FinishCallback finish) {
        if(stream != null ){
            stream.switchDualStream(dualStream,finish);
        }
    }

    @Override
    public void publish() {
        // Publishes whichever stream the latest create call produced; if no stream was created,
        // nothing is sent.
        if (mLocalStream != null && null != mRoom) {
            mRoom.publish(mLocalStream);
        }
    }

    @Override
    public void unpublish() {
        // Only stats stop here; the local stream is neither disposed nor cleared, so it stays the
        // current stream.
        if (mLocalStream != null) {
            mLocalStream.stopStats();
        }
        if (null != mRoom) {
            mRoom.unpublish();
        }
    }

    @Override
    public void leaveRoom() {
        // The try keeps an exception from unpublish() from skipping room.leave() and the posted
        // audio stop.
        try {
            unpublish();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (null != mRoom) {
            mRoom.leave();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                audioManager.stop();
            }
        });

    }

    /**
     * 配置广播流
     * @param finish 配置结果回调
     */
    public void configRoomBroadCast(JSONObject config,String mode, final FinishCallback finish) {
        if (null != mRoom) {
            mRoom.configRoomBroadCast(config,mode, finish);
        }
    }

    /**
     * Example: layoutMode 1003 calls the adaptive variant with mode 3, and the mode string is not
     * passed; layoutMode 5 goes to setMixLayoutMode(5, mode).
     */
    public void setMixLayoutMode(int layoutMode,String mode,final FinishCallback finish){
        if (null != mRoom) {
            if(layoutMode>= 1000){// 1000 及以上为自适应布局，减去 1000 得到实际模式
                mRoom.setMixAdpaptiveLayoutMode(layoutMode-1000,finish);
            }
            else{
                mRoom.setMixLayoutMode(layoutMode,mode,finish);
            }
        }
    }

    /**
     * 打开文档流
     * @param finish
     */
    public void startDocCloudRender(String appId, String channelId, final FinishCallback finish){
        // A delay of -1 falls below the 0 <= delay test, so delayStopTime is left out of the
        // config; a delay of 0 is still sent.
        startDocCloudRender(appId,channelId,-1,finish);
    }
    public void startDocCloudRender(String appId, String channelId,long delay, final FinishCallback finish){
        if (null != mRoom) {
            JSONObject config = new JSONObject();
            try {
                config.put("appId", appId);
                config.put("channelId", channelId);
                if(0 <= delay){
                    config.put("delayStopTime", delay);
                }
                // The forward sits inside the try, so if building the config throws, the render
                // start is not sent and the callback gets nothing.
                startDocCloudRender(config,finish);
            }catch (JSONException exception){
                exception.printStackTrace();
            }

        }
    }

    public void startDocCloudRender(JSONObject config,final FinishCallback finish){
        if (null != mRoom) {
            mRoom.startDocCloudRender(config,finish);
        }
    }

    /**
     * 关闭文档流
     * @param appId
     * @param channelId
     * @param finish
     */
    public void stopDocCloudRender(String appId, String channelId, FinishCallback finish){
        // Defaults the mode to "rtc"; a null or empty mode given to the overload below omits the
        // key entirely.
        stopDocCloudRender(appId,channelId,"rtc",finish);
    }
    public void stopDocCloudRender(String appId, String channelId,String mode, FinishCallback finish){
        if (null != mRoom) {
            JSONObject config = new JSONObject();
            try {
                config.put("appId", appId);
                config.put("channelId", channelId);
                if(!TextUtils.isEmpty(mode)){
                    config.put("mode", mode);
                }
            }catch (JSONException exception){
                exception.printStackTrace();
            }
            // Unlike the start path, this call sits outside the try, so a partly built config is
            // still sent.
            stopDocCloudRender(config,finish);
        }
    }
    /**
     * 关闭文档流
     * @param config
     * @param finish
     */
    public void stopDocCloudRender(JSONObject config, FinishCallback finish){
        if (null != mRoom) {
            mRoom.stopDocCloudRender(config,finish);
        }
    }

    /**
     * 跳转切换 直播间广播(对应开始/继续开播)，
     * @param finish 开播成功回调
     */
    public void startRoomBroadCast(String mode ,final FinishCallback finish) {
        if (null != mRoom) {
            mRoom.startRoomBroadCast(mode, finish);
        }
    }

    /**
     * 停止广播直播间(暂停开播)
     * @param mode: 本次开播模式
     * @param finish  结果回调
     */
    public void stopRoomBroadCast(String mode ,final FinishCallback finish) {
        if (null != mRoom) {
            mRoom.stopRoomBroadCast(mode,finish);
        }
    }

    /**
     * 重连次数
     * @param times
     */
    public void setReconnectTimes(int times){
        // Negative counts are ignored without any error; zero is forwarded.
        if(mRoom != null && times >= 0) {
            mRoom.setReconnectTimes(times);
        }
    }

    @Override
    public void release() {
        // Unpublishes and leaves first, so the room is no longer sending when the stream is
        // disposed. The stream and room are then disposed before the EglBase that both were
        // created with.
        leaveRoom();
        if (mLocalStream != null) {
            mLocalStream.dispose();
        }
        if (null != mRoom) {
            mRoom.dispose();
        }
        if(null != mRootEglBase){
            mRootEglBase.release();
        }
        // Called even when no stream was ever created, so the kit is released in every case.
        VHBeautifyKit.getInstance().release();
    }

    @Override
    public void setListener(Room.RoomDelegate delegate) {
        if (null != mRoom) {
            // Replaces the room's delegate; the room's own method name is used as spelled.
            mRoom.setRoomDeleagte(delegate);
        }
    }
    /**
     * May be null to stop camera event forwarding.
     */
    public void setCameraListener(IOnCameraListener listener){
        mCameraListener = listener;
    }
    public interface IOnCameraListener{
        void onCameraError(String err);
        void onFirstFrame();
    }

    /**
     * 设置背景图
     * @param bgImage 背景图地址
     * @param mode 图片裁剪类型
     * @param finish
     */
    @Override
    public void setRoomBroadCastBackgroundImage(String bgImage, int mode, FinishCallback finish){
        if(isUrlLegal(bgImage)){
            if (null != mRoom) {
                JSONObject config = new JSONObject();
                JSONObject params = new JSONObject();
                boolean jsonResult =true;
                String jsonErr = null;
                try {
                    // Produces {"config":{"backgroundImage":url,"cropType":mode}}; the room call
                    // receives null as its second argument.
                    params.put("backgroundImage",bgImage);
                    params.put("cropType",mode);
                    config.put("config",params);
                } catch (JSONException e) {
                    jsonResult =false;
                    jsonErr = e.getMessage();
                    e.printStackTrace();
                }
                if(jsonResult){
                    mRoom.setRoomBroadCastBackgroundImage(config,null, finish);
                }else{
                    if(null != finish){
                        finish.onFinish(20031,jsonErr);
                    }
                }

            }else{
                sendRoomNullError(finish);
            }
        }else{
            sendUrlIllegalError(finish);
        }

    }

    /**
     * 重置背景图
     * @param finish
     */
    @Override
    public void resetRoomBroadCastBackgroundImage(FinishCallback finish) {
        if (null != mRoom) {
            JSONObject config = new JSONObject();

            try {
                // Reset sends only {"mode":"mix"}, with no image, matching the mixed-stream-only
                // use in the interface.
                config.put("mode","mix");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mRoom.reSetRoomBroadCastBackgroundImage(config,null,finish);
        }else{
            sendRoomNullError(finish);
        }
    }

    /**
     * 设置站位图
     * @param placeholderImage 站位图地址
     * @param finish
     */
    @Override
    public void setRoomBroadCastPlaceholderImage(String placeholderImage,FinishCallback finish){
        if(isUrlLegal(placeholderImage)){
            if (null != mRoom) {
                JSONObject config = new JSONObject();
                JSONObject params = new JSONObject();
                boolean jsonResult =true;
                String jsonErr = null;
                try {
                    // Same nesting as the background image, keyed "placeholderImage" and without a
                    // crop type.
                    params.put("placeholderImage",placeholderImage);
                    config.put("config",params);
                } catch (JSONException e) {
                    jsonResult =false;
                    jsonErr = e.getMessage();
                    e.printStackTrace();
                }
                if(jsonResult){
                    mRoom.setRoomBroadCastPlaceholderImage(config,null, finish);
                }else{
                    if(null != finish){
                        finish.onFinish(20031,jsonErr);
                    }
                }

            }else{
                sendRoomNullError(finish);
            }
        }else{
            sendUrlIllegalError(finish);
        }
    }

    /**
     * 重置站位图
     * @param finish
     */
    @Override
    public void resetRoomBroadCastPlaceholderImage(FinishCallback finish) {
        if (null != mRoom) {
            JSONObject config = new JSONObject();
            try {
                config.put("mode","mix");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mRoom.reSetRoomBroadCastPlaceholderImage(config,null,finish);
        }else{
            sendRoomNullError(finish);
        }
    }

    /**
     * 切换摄像头对焦模式
     * @param isAuto TRUE 自动模式，FALSE 手动模式
     * @param listener
     */
    @Override
    public void switchAutoFocusMode(boolean isAuto, IFocusModeChangeListener listener) {
        // Acts only on the current local stream; with no stream the listener is never called.
        if(null != mLocalStream){
            mLocalStream.switchAutoFocusMode(isAuto,listener);
        }
    }

    private boolean isUrlLegal(String url){
        // The prefix test is case-sensitive, and a null or empty URL is rejected without calling
        // startsWith.
        if(!TextUtils.isEmpty(url) && url.startsWith("https") ){
            return true;
        }
        return false;
    }

    /**
     * Every failure in this class shares code 20031, so callers can tell the causes apart only by
     * the message. A null callback drops the error.
     */
    private void sendUrlIllegalError(FinishCallback callback){
        if(null != callback){
            callback.onFinish(20031,"bg url is invalid, only support https");
        }
    }
    private void sendRoomNullError(FinishCallback callback){
        if(null != callback){
            callback.onFinish(20031,"Room instance should not be null");
        }
    }

    // 设置数据上报信息
    @Override
    public void setDataReport(JSONObject data) {
        // Dropped without any notice when no room exists.
        if (null != mRoom) {
            mRoom.setReportLogData(data);
        }
    }
}
