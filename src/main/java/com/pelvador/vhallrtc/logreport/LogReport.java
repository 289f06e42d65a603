/*
 * Builds event reports for the RTC SDK, sends them as HTTP GET requests, and keeps per-stream
 * report trackers. A single instance from instance() holds a session id, room identifiers from
 * setLogRoominfo and a base JSON of server and device fields from setLogDataInfo. setLogDataInfo
 * must receive a host field before any report goes out, because that field supplies both target
 * URLs. Each report call copies the base JSON, adds ids, time and message fields, Base64-encodes
 * it into the URL and hands that URL to HttpRequest. streamStart, streamStop, streamError and
 * streamAllStop manage a map of StreamLogReport objects keyed by stream id, under the instance
 * lock.
 */
package com.pelvador.vhallrtc.logreport;

import android.util.Base64;

import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHTool;
import com.pelvador.vhallrtc.common.HttpRequest;
import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.common.Tool;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReport {

    /**
     * Event codes for reports. getValue supplies the number sent as the k query parameter, so
     * changing a value changes what the server receives, while the constant's name and position
     * are never sent. Normal steps and successes use 182xxx values; failures and lost connections
     * mostly use 184xxx.
     */
    public enum PelvadorLogReportKey {
        kSignalingConnectSuccess(182001),//连接信令服务器成功
        kSignalingDisconnect(182002),//与信令服务器断开连接
        kCallPublishMethod(182005),//调VHRoom的publish方法
        kSendPublishSignaling(182006),//给信令服务器发送publish指令
        kSendPublishSignalingSuccess(182007),//产生了给信令服务器发送publish指令的回调
        kLocalStreamCreatePeerconnection(182008),//创建本地流peerconnection成功
        kLocalStreamSendOffer(182009),//本地流peerconnection createOffer success
        kLocalStreamRecvAndHandleAnswer(182010),//peerconnection setRemoteDescription success
        kLocalStreamSendCandidate(182011),//发送本地peerconnection的信息给信令服务器
        kLocalStreamRecvReadySignaling(182012),//可以发布的信令
        kCallSubscribeMethod(182013),//调VHRoom的subscribe方法
        kSendSubscribeSignaling(182014),//给信令服务器发送q=subscribe指令
        kSendSubscribeSignalingSuccess(182015),//给信令服务器发送q=subscribe指令回调生成
        kRemoteStreamCreatePeerconntion(182016),//创建远端流peerconnection成功
        kRemoteStreamSendOffer(182017),//远端流peerconnection createOffer success
        kRemoteStreamRecvAndHandleAnswer(182018),//远端流 peerconnection setRemoteDescription sucess
        kRemoteStreamSendCandidate(182019),//收到服务器发送的本地peerconnection的信息
        kRemoteStreamRecvReadySignaling(182020),  //收到服务器发送的"a":"ready"信令
        kNewStreamEnterRoom(182021),//新流进入房间 a: newstreamin
        kSubscribeInfo(182003), //订阅连接信息
        kPublishInfo(182004), //发布连接信息
        kCallUnpublishMethod(182022),//调VHRoom的unpublish方法
        kSendUnpublishSignaling(182023),//给信令服务器发送unpublish指令
        kSendUnpublishSignalingSuccess(182024),//给信令服务器发送unpublish指令回调
        kCallUnsubscribeMethod(182025),//调VHRoom的unsubscribe方法
        kSendUnsubscribeSignaling(182026),//给信令服务器发送unsubscribe指令
        kCallSignalingDisconnectionMethod(182027),//调VHRoom的disconnect方法
        kRemoteStreamLeaveRoom(182028),//远端流离开房间，接收信令里"s":"streamremove"
        kSendUnsubscribeSignalingSuccess(182029),//信令服务器发来订阅成功的回调 "s"unsubscribe
        kInitLocalStreamParam(182030),
        kMinitorPublishInfo(182100),//监控上报发布数据
        kMinitorSubscribeInfo(182101),//监控上报订阅数据
        kConfigRoomBroadCast(182201),//设置混流参数
        kConfigRoomBroadCastSuccess(182202),//设置混流参数成功
        kRoomBroadCastMixOptionSuccess(182212),//混流类型设置成功回调
        kMixLayoutModeBroadCast(182203),//设置准备混服类型参数
        kMixLayoutModeBroadCastSuccess(182204),//设置准备混服类型参数回调成功
        kMixLayoutMainScreenBroadCast(182205),//设置准备混服类型参数
        kMixLayoutMainScreenBroadCastSuccess(182206),//设置准备混服类型参数回调成功
        kStartRoomBroadCast(182207),//发起混流
        kStartRoomBroadCastSuccess(182208),//发起混流回调
        kStopRoomBroadCast(182209),//取消混流
        kStopRoomBroadCastSuccess(182210),//取消混流回调
        kStopRoomBroadCastMixoption(182210),//取消混流回调
        kStopRoomBroadCastBackgroundImageSuccess(182215),//设置混流统一背景回调
        kMixAdaptiveLayoutModeBroadCast(182213),
        kMixAdaptiveLayoutModeBroadCastFail(184207),
        kMixAdaptiveLayoutModeBroadCastSuccess(182214),//设置混流自适应布局回调

        kStartDocCloudRender(182033),//开启文档云端渲染
        kStopDocCloudRender(182034),//关闭文档云端渲染
        kStartDocCloudResult(182035),//开启文档云端渲染回调
        kStopDocCloudResult(182036),//关闭文档云端渲染回调
        kDocCloudEvent(182039),//文档云端渲染事件

        kInitLocalStream(182501),//用户调vhall 的initStream方法
        kInitLocalStreamFail(184501),//用户调用vhall 的initStream方法失败
        kStartRender(182502),//开始渲染-create方法
        kStopRender(182503),//停止渲染-destory方法
        kCallMuteAudioMethod(182504),//静音
        kCallMuteVideoMethod(182505),//禁画
        kScreenShots(182506),//截屏
        kConfigVioceChange(182508),//设置变声属性
        kReportVersionInfo(182601),//上报当前sdk版本信息
        kSignalingConnectFailure(184001),//连接信令服务器失败
        kCallPublishMethodFail(184002),//调VHRoom的publish方法失败
        kSendPublishSignalingFail(184003),//给信令服务器发送publish指令 失败回调
        kLocalStreamPeerconnectionDisconnected(184004),//本地流的peerconnection disconned 或者 closed
        kRemoteUserQuitRoom(184005),//收到q=streamin，然后用户退出房间
        kCallSubscribeMethodFail(184006),//调VHRoom的subscribe的方法
        kSendSubscribeSignalingFail(184007),//给信令服务器发送q=subscribe指令失败回调
        kRemoteStreamPeerconnectionDisconnected(184008),//远端流的peerconnection disconned 或者 closed
        kCallUnpublishMethodFail(184009),//调VHRoom的unpublish方法失败
        kSendUnpublishSignalingFail(184010),//给信令给服务器发送unpublish指令 失败回调
        kCallUnsubscribeMethodFail(184011),//调VHRoom的dounsubscribe
        kSendUnsubcribeSignalingFail(184012),//给信令给服务器发送q=unsubscribe指令回调
        kSignalingServerDisconnected(184013),//和信令服务器连接断开

        kConfigRoomBroadCastFail(184201),//设置混流参数失败
        kMixLayoutModeBroadCastFail(184202),//设置准备混服类型参数回调失败
        kMixLayoutMainScreenBroadCastFail(184203),//设置准备混服主屏玩家参数回调失败
        kStartRoomBroadCastFail(184204),//发起混流回调 失败
        kStopRoomBroadCastFail(184205),//取消混流回调 失败
        kRoomBroadCastMixOptionFail(184206),//混流类型设置回调 失败
        kStopRoomBroadCastBackgroundImageFail(184208);//设置混流统一背景回调 失败
        private int _value;

        PelvadorLogReportKey(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }


    /**
     * Keys in the server-info JSON given to setLogDataInfo or added by it. host is read and then
     * removed, so it is not copied into report bodies.
     */
    public static final String kHost = "host";// 上报到服务器的地址
    public static final String kVer = "ver";// pelvador SDK的版本号
    public static final String kPublishTime = "release_date"; //发布时间
    public static final String kSession = "s"; //session ID
    public static final String kBU = "bu";

    public String userid;//用户id;
    public String sessionId;//会话id
    public String reportUrl; //信令服务器上报地址
    public String reportMonitorUrl; //监控服务器上报地址
    public String aid;//渠道号
    public String cid;//业务id
    public String localstreamid;//本地流id
    /**
     * Base fields copied into every report; setLogDataInfo replaces the whole object.
     */
    public JSONObject logDataInfo = new JSONObject(); // server info
    /**
     * Business unit taken from the bu field; stays 0 if setLogDataInfo never receives one.
     */
    public int bu = 0;
    private static final String mTag = "LogReport";
    private static LogReport mInstance = null;
    /**
     * Last id handed out by getLogId, so the first report gets 1.
     */
    private long mLogId = 0;
    public static final String kDT = "dt";// 设备信息
    public static final String kOSV = "osv";// 操作系统版本
    public static final String kUA = "ua";
    /**
     * Platform code sent as pf; stays 5 unless setLogRoominfo receives a non-negative value.
     */
    public int pf = 5;


    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or an empty string for null or empty
     * input or a missing algorithm. Each byte is masked with 0xff so negative bytes map to 0-255,
     * then padded to two digits: byte -1 gives "ff", and byte 10 gives "a", which becomes "0a".
     * The input is encoded with the platform default charset.
     */
    public static String md5(String string) {
        if (string == null || string.isEmpty()) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte bytes[] = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private LogReport() {
    }

    ;

    /**
     * Lazily creates the single instance under the class lock. The session id is made once here by
     * hashing a random UUID plus the current time, so every report from this instance carries the
     * same s value.
     */
    public static LogReport instance() {
        synchronized (LogReport.class) {
            if (mInstance == null) {
                mInstance = new LogReport();
                mInstance.sessionId = md5(UUID.randomUUID().toString() + System.currentTimeMillis());
            }
        }
        return mInstance;
    }

    /**
     * Synchronized so concurrent reports get distinct, increasing ids.
     */
    synchronized long getLogId() {
        mLogId++;
        return mLogId;
    }

    /**
     * Empty strings and a negative pf leave the earlier values in place, so a caller can update
     * one field by passing empty strings for the rest. Each string must be non-null because
     * isEmpty is called on it. Always returns true.
     */
    public boolean setLogRoominfo(String uid, String aid, String cid, int pf) {
        if (!uid.isEmpty()) {
            this.userid = uid;
        }
        if (!aid.isEmpty()) {
            this.aid = aid;
        }
        if (!cid.isEmpty()) {
            this.cid = cid;
        }
        if (pf >= 0) {
            this.pf = pf;
        }
        return true;
    }

    public void setLocalstreamid(String localstreamid) {
        this.localstreamid = localstreamid;
    }

    // 初始化report的基本配置
    public boolean setLogDataInfo(JSONObject logInfo) {
        if (logInfo == null) {
            return false;
        }
        // 更新logDataInfo
        this.logDataInfo = logInfo;
        // 更新report使用的URL
        try {
            if (this.logDataInfo.has(kHost)) {
                this.reportUrl = this.logDataInfo.getString(kHost);
                try {
                    URL url = new URL(this.reportUrl);
                    // getPort returns -1 when the URL names no port, so a port is written only
                    // when one was given. The original path and query are dropped and /monitor
                    // takes their place: scheme https, host h, port 8443 and path /log give the
                    // same scheme, host and :8443 followed by /monitor.
                    if (url.getPort() > 0) {
                        this.reportMonitorUrl = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/monitor";
                    } else {
                        this.reportMonitorUrl = url.getProtocol() + "://" + url.getHost() + "/monitor";
                    }
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();

                }
                LogManager.i(mTag, "reportMonitorUrl:" + this.reportMonitorUrl);

                this.logDataInfo.remove(kHost);
            } else {
                LogManager.e(mTag, "data info is not contain host.");
            }

            if (this.logDataInfo.has(kBU)) {
                // optInt yields 0 when the value cannot be read as an int.
                this.bu = this.logDataInfo.optInt(kBU);
            } else {
                LogManager.w(mTag, "bu field is empty.");
            }

            // The same OS string fills both osv and ua, and each device field is skipped when
            // VHTool returns null.
            String osVersion = VHTool.getSystemVersion();
            if (osVersion != null) {
                this.logDataInfo.put(kOSV, "android " + osVersion);
                this.logDataInfo.put(kUA, "android " + osVersion);
            }
            String devicetype = VHTool.getSystemModel();
            if (devicetype != null) {
                this.logDataInfo.put(kDT, devicetype);
            }
            // Version, release date and session id go into the base, so every report copies them.
            this.logDataInfo.put(kVer, Tool.getSDKVersion());
            this.logDataInfo.put(kPublishTime, Tool.getPublishTime());
            this.logDataInfo.put(kSession, this.sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.e(mTag, "JSONException catch.");
        }
        // Returns true whenever logInfo is non-null, even if a JSONException stopped the updates
        // partway.
        return true;
    }

    /**
     * The shorter forms fill missing arguments with null and the code with -1, the value meaning
     * that no code is appended.
     */
    public void reportLogWithKey(PelvadorLogReportKey k) {
        reportLogWithKeyAndStreamId(k, null, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey k, String streamId) {
        reportLogWithKeyAndStreamId(k, streamId, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey k, String streamId, String msg) {
        reportLogWithKeyAndStreamId(k, streamId, msg, -1);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey k, String streamId, String msg, int code) {
        reportLogWithKeyAndStreamId(k, streamId, msg, code, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey k, String streamId, String msg, int code, JSONObject jsonObject) {
        if (this.logDataInfo == null) {
            return;
        }
        // Nothing is sent until setLogDataInfo has stored a host, since reportUrl is null until
        // then.
        if (this.reportUrl == null) {
            return;
        }
        JSONObject infoObject = null;
        try {
            // Round-trips the base through its string form to get a separate object, so the
            // per-report fields below never end up in logDataInfo.
            infoObject = new JSONObject(this.logDataInfo.toString());
            infoObject.put("uid", userid);
            infoObject.put("aid", aid);
            infoObject.put("cid", cid);
            infoObject.put("s", this.sessionId);
            // Each report takes a fresh id from the shared counter; ld is the send time in
            // milliseconds.
            infoObject.put("id", this.getLogId());
            infoObject.put("bu", bu);
            infoObject.put("pf", pf);
            infoObject.put("ld", System.currentTimeMillis());
            infoObject.put("ver", Tool.getSDKVersion());
            if (streamId != null) {
                infoObject.put("p", streamId);
            }
            // The code is appended only when msg is present and code is not -1. For example, msg
            // "timeout" with code 500 gives "timeout:500", and with code -1 it gives "timeout". A
            // null msg gives an empty _m whatever the code.
            if (msg != null) {
                String _msg = msg;
                if (code != -1) {
                    _msg = _msg + ":" + String.valueOf(code);
                }
                infoObject.put("_m", _msg);
            } else {
                infoObject.put("_m", "");
            }
            // Extra fields are copied last, so a key such as uid or s in jsonObject overrides the
            // value set above.
            if (jsonObject != null) {
                Iterator it = jsonObject.keys();
                while (it.hasNext()) {
                    String item = (String) it.next();
                    infoObject.put(item, jsonObject.get(item));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String infoStr = infoObject.toString();

        String reportUrl = null;
        // Only the signaling connect and disconnect keys go to the host URL; every other key goes
        // to the derived monitor URL.
        switch (k) {
            case kSignalingConnectSuccess:
            case kSignalingDisconnect: {// 信令连接与断开上报到主地址，其余上报到监控地址
                reportUrl = this.reportUrl;

            }
            break;
            default:
                reportUrl = this.reportMonitorUrl;
                break;
        }
        String _reportUrl = null;
        try {
            // The whole JSON body travels in the token parameter as Base64 without line breaks,
            // and the numeric key goes in k.
            _reportUrl = reportUrl
                    + "?k=" + k.getValue()
                    + "&token=" + new String(Base64.encode(infoStr.getBytes(), android.util.Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogManager.d(mTag, "report url:" + _reportUrl + "token:" + infoStr);

        // The URL is handed to HttpRequest; no response is read in this method.
        HttpRequest.httpGetAsyncRequest(_reportUrl);

    }

    /**
     * Callback passed through streamStart to the stream's StreamLogReport, taking a user string
     * and an int volume.
     */
    public interface LogReportDelegate {
        void onAudioLevel(String user, int volume);
    }

    /**
     * Reuses the tracker already registered for this stream id, or creates and registers a new
     * one; a null stream is ignored. Only the map access is locked, and the tracker's stream field
     * and its streamStart call are set outside the lock.
     */
    public void streamStart(LogReportDelegate delegate, Stream s) {
        if (s == null) {
            return;
        }
        StreamLogReport streamLogReport = null;
        synchronized (this) {
            if (this.mStreamLogReportDic.containsKey(s.streamId)) {
                streamLogReport = this.mStreamLogReportDic.get(s.streamId + "");
            } else {
                streamLogReport = new StreamLogReport();
                this.mStreamLogReportDic.put(s.streamId + "", streamLogReport);
            }
        }
        streamLogReport.stream = s;
        streamLogReport.streamStart(delegate, s.streamId);
    }

    /**
     * Stops the tracker for this id and drops it from the map in one locked step; an unknown or
     * null id does nothing.
     */
    public void streamStop(String streamId) {
        if (streamId == null) {
            return;
        }
        StreamLogReport streamLogReport = null;
        synchronized (this) {
            if (this.mStreamLogReportDic.containsKey(streamId + "")) {
                streamLogReport = this.mStreamLogReportDic.get(streamId + "");
                streamLogReport.streamStop();
                this.mStreamLogReportDic.remove(streamId + "");
            }
        }

    }

    /**
     * Works like streamStop, but calls streamError on the tracker before removing it.
     */
    public void streamError(String streamId) {
        if (streamId == null) {
            return;
        }
        StreamLogReport streamLogReport = null;
        synchronized (this) {
            if (this.mStreamLogReportDic.containsKey(streamId + "")) {
                streamLogReport = this.mStreamLogReportDic.get(streamId + "");
                streamLogReport.streamError();
                this.mStreamLogReportDic.remove(streamId + "");
            }
        }

    }

    /**
     * Stops every tracker, then empties the map, all under the instance lock, so streamStart
     * cannot add a stream in between.
     */
    public void streamAllStop() {
        synchronized (this) {
            Set<String> keys = this.mStreamLogReportDic.keySet();
            for (String streamId : keys) {
                StreamLogReport streamLogReport = this.mStreamLogReportDic.get(streamId);
                if (streamLogReport != null) {
                    streamLogReport.streamStop();
                }
            }
            this.mStreamLogReportDic.clear();
        }
    }

    /**
     * Trackers keyed by stream id as a string; the stream methods above read and change the map
     * only inside synchronized(this).
     */
    public HashMap<String, StreamLogReport> mStreamLogReportDic = new HashMap<String, StreamLogReport>();

    public static enum PelvadorLogType {
        kInfoLogType(5001),
        kLiveInfoLogType(5002);
        private int _value;

        PelvadorLogType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Result codes. kNoneError's -1 is the same value that reportLogWithKeyAndStreamId treats as
     * no code to append.
     */
    public static enum PelvadorLogReportErrorCode {
        kNoneError(-1),                ///无错误的情况
        kSubscribeError(4001),        ///订阅失败
        kSubscribeSuccess(2002),    ///订阅成功
        kPublishError(4002),        ///发布失败
        kPublishSuccess(2003),        ///发布成功
        ;

        private int _value;

        PelvadorLogReportErrorCode(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

}
