package com.pelvador.rtc;

import android.media.projection.MediaProjection;

import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.IFocusModeChangeListener;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import org.json.JSONObject;

/**
 * Entry contract for one RTC session. In PelvadorRTC only one local stream exists at a time: each
 * createLocalStream or createScreenLocalStream call disposes the previous one, and publish() sends
 * the latest. Calls that need the room or a stream do nothing when either is null, except the
 * broadcast image methods, which report through finish. Image URLs must start with lowercase
 * "https". release() already calls leaveRoom(), which unpublishes first.
 */
public interface IPelvadorRTC {

    /**
     * 开启数据上报
     * @param data json格式的上报数据
     */
    public void setDataReport(JSONObject data) ;

    /**
     * 创建本地采集流
     * @param config 采集摄像头的分辨率等
     * @param attr：流属性
     * @return Stream对象
     */
    public Stream createLocalStream(JSONObject config, String attr);

    /**
     * 创建本地采集流
     * @param resolutionType 摄像头分辨率类型
     * @param attr：流属性
     * @param numLayer 空间层数
     * @return Stream对象
     */
    public Stream createLocalStream(int resolutionType, String attr, int numLayer);

    /**
     * 创建本地屏幕共享流
     * @param mMediaProjection MediaProjection实例
     * @param config json对象配置
     * @param attr： 流属性
     * @return Stream对象
     */
    public Stream createScreenLocalStream(MediaProjection mMediaProjection, JSONObject config, String attr);

    /**
     * 创建本地屏幕共享流
     * @param mMediaProjection MediaProjection实例
     * @param attr： 流属性
     * @param numLayer 空间层数
     * @return Stream对象
     */
    public Stream createScreenLocalStream(MediaProjection mMediaProjection, String attr, int numLayer);
    
    /**
     * 切换音视频 双流状态
     *
     * @param stream
     * @param dualStream 双流类型
     * @param finish     修改结果回调
     */
    public void switchDualStream(Stream stream, int dualStream, FinishCallback finish);
    /**
     * 加入直播间
     * @param roomToken 不可为空
     * @param attribute 用户属性
     */
    public void enterRoom(String roomToken, String attribute);

    /**
     * 订阅流
     * @param stream
     */
    public void subscribeStream(Stream stream);

    /**
     * 取消订阅某一路流
     * @param stream
     */
    public void unsubscribeStream(Stream stream);

    /**
     * 发布本地流
     */
    public void publish();

    /**
     * 取消发布
     */
    public void unpublish();

    /**
     * 离开直播间
     */
    public void leaveRoom();

    /**
     * 释放资源
     */
    public void release();

    /**
     * 直播间状态及事件回调监听
     *
     * @param delegate
     */
    public void setListener(Room.RoomDelegate delegate);

    /**
     * 设置直播间背景(仅在服务器混流模式下使用)
     * @param bgImage 背景图片--仅支持https
     * @param mode 图片裁剪类型
     * @param finish 结果回调
     */
    public void setRoomBroadCastBackgroundImage(String bgImage,int mode,FinishCallback finish);
    /**
     * 恢复背景(仅在服务器混流模式下使用)
     * @param finish 结果回调
     */
    public void resetRoomBroadCastBackgroundImage(FinishCallback finish);

    /**
     * 设置站位图(仅在服务器混流模式下使用)
     * @param bgImage 图片地址--仅支持https
     * @param finish 结果回调
     */
    public void setRoomBroadCastPlaceholderImage(String bgImage,FinishCallback finish);
    /**
     * 恢复站位图(仅在服务器混流模式下使用)
     * @param finish 结果回调
     */
    public void resetRoomBroadCastPlaceholderImage(FinishCallback finish);

    /**
     * 设置自动/手动 相机对焦模式
     * @param isAuto  true 自动模式，false 手动模式
     * @param listener 结果回调
     */
    public void switchAutoFocusMode(boolean isAuto, IFocusModeChangeListener listener);
}
