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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上报类
 */
public class LogReport {
    private static LogReport mInstance = null;
    public static  final  String kHost = "host";
    public static  final  String kVer = "ver";
    public static  final  String kPublishTime = "release_date";
    public static  final  String kSession = "s";
    public static  final  String kBU = "bu";
    public static  final  String kDT = "dt";//设备信息
    public static final String kOSV = "osv";


    /**
     * 日志上报关键字
     */
    public enum PelvadorLogReportKey {
        //与信令服务建立连接/成功
        kSignalingConnectSuccess(182001),
        //与信令服务断开/正常
        kSignalingDisconnect(182002),
        //发布端日志
        kCallPublishMethod(182005),
        kSendPublishSignaling(182006),
        kSendPublishSignalingSuccess(182007),
        kLocalStreamCreatePeerconnection(182008),
        kLocalStreamSendOffer(182009),
        kLocalStreamRecvAndHandleAnswer(182010),
        kLocalStreamSendCandidate(182011),
        kLocalStreamRecvReadySignaling(182012),

        //订阅端日志
        kCallSubscribeMethod(182013),
        kSendSubscribeSignaling(182014),
        kSendSubscribeSignalingSuccess(182015),
        kRemoteStreamCreatePeerconntion(182016),
        kRemoteStreamSendOffer(182017),
        kRemoteStreamRecvAndHandleAnswer(182018),
        kRemoteStreamSendCandidate(182019),

        kRemoteStreamRecvReadySignaling(182020),
        kNewStreamEnterRoom(182021),
        //订阅发布统计信息
        kSubscribeInfo(182003),
        kPublishInfo(182004),

        kCallUnpublishMethod(182022),
        kSendUnpublishSignaling(182023),
        kSendUnpublishSignalingSuccess(182024),
        kCallUnsubscribeMethod(182025),
        kSendUnsubscribeSignaling(182026),
        kCallSignalingDisconnectionMethod(182027),
        kRemoteStreamLeaveRoom(182028),
        kSendUnsubscribeSignalingSuccess(182029),

        //初始化本地流
        kInitLocalStreamParam(182030),
        //监控数据上报统一字段
        kMinitorPublishInfo(182100),
        kMinitorSubscribeInfo(182101),

        //房间属性变更
        kConfigRoomBroadCast(182201),

        //房间属性变更结果
        kConfigRoomBroadCastSuccess(182201),

        //合图布局模式变更
        kMixLayoutModeBroadCast(182201),

        kMixLayoutModeBroadCastSuccess(182201),
        //切换主屏
        kMixLayoutMainScreenBroadCast(182201),

        kMixLayoutMainScreenBroadCastSuccess(182201),
        //开始直播
        kStartRoomBroadCast(182201),

        kStartRoomBroadCastSuccess(182201),
        //停止直播
        kStopRoomBroadCast(182201),

        kStopRoomBroadCastSuccess(182201),

        //init local stream
        kInitLocalStream(182501),

        kStartRender(182502),

        kStopRender(182503),
        //call mute audio
        kCallMuteAudioMethod(182504),
        //call mute video
        kCallMuteVideoMethod(182505),

        kConfigVioceChange(182508),

        //上报版本信息
        kReportVersionInfo(182601),
        //与信令服务建立连接/失败
        kSignalingConnectFailure(184001),
        //调用publish接口失败
        kCallPublishMethodFail(184002),
        //向服务器发送publish信令失败
        kSendPublishSignalingFail(184003),
        //发布端PeerConnection断开
        kLocalStreamPeerconnectionDisconnected(184004),
        //远端用户退出房间
        kRemoteUserQuitRoom(184005),
        //调用subscribe失败
        kCallSubscribeMethodFail(184006),
        //向服务器发送subscribe信令失败
        kSendSubscribeSignalingFail(184007),
        kRemoteStreamPeerconnectionDisconnected(184008),
        //调用unpublish接口失败
        kCallUnpublishMethodFail(184009),
        //发送unpublish信令失败
        kSendUnpublishSignalingFail(184010),
        //调用unsubscribe接口失败
        kCallUnsubscribeMethodFail(184011),
        //发送unsubscribe信令失败
        kSendUnsubcribeSignalingFail(184012),
        //信令服务断开连接
        kSignalingServerDisconnected(184013),


        kConfigRoomBroadCastFail(184201),
        kMixLayoutModeBroadCastFail(184202),
        kMixLayoutMainScreenBroadCastFail(184203),
        kStartRoomBroadCastFail(184204),
        kStopRoomBroadCastFail(184205);

        private int _value;
        PelvadorLogReportKey(int v){
            this._value = v;
        }
        public int getValue(){
            return this._value;
        }

    }

    /**
     * 日志上报错误码
     */
    public enum PelvadorLogReportErrorCode {
        //初始错误码
        kNoneError(-1),
        //拉流失败
        kSubscribeError(4001),
        //拉流成功
        kSubscribeSuccess(2002),
        //推流失败
        kPublishError(4002),
        //推流成功
        kPublishSuccess(2003);

        private int _value;
        PelvadorLogReportErrorCode(int v){
            this._value = v;
        }
        public int getValue(){
            return this._value;
        }
    }


    /**
     * Returns 32 lowercase hex chars, or "" for null or empty input or when MD5 is unavailable.
     * The b & 0xff turns a negative byte such as -1 into 255 ("ff"), and single digits are padded
     * so 0x0a gives "0a".
     */
    public static String md5(String string) {
        if(string!=null && !string.isEmpty()){
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                byte[] bytes = md5.digest(string.getBytes());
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
        }
        return  "";
    }

    private LogReport(){

    }

    /**
     * Process-wide singleton; the session id is derived once from a random UUID plus the current
     * time and is shared by every report.
     */
    public static LogReport instance(){
        synchronized (LogReport.class) {
            if (mInstance == null) {
                mInstance = new LogReport();
                String uuid = UUID.randomUUID().toString();
                mInstance.sessionId = LogReport.md5(uuid+System.currentTimeMillis());
            }
            return mInstance;
        }
    }

    private long mLogId = 0;
    /**
     * Ids start at 1 and increase by one for every URL built, including both URLs of a stream
     * stats report.
     */
    long getLogId(){
        return ++mLogId;
    }

    public String reportUrl;
    public String reportMonitorUrl;
    public String sessionId;
    public JSONObject logDataInfo = new JSONObject();
    public int bu = 0;

    /**
     * Keeps the passed object itself as the base info and modifies it in place. It returns true
     * for any non-null input, even if a JSON step failed.
     */
    public boolean setLogDataInfo(JSONObject data){
        if (data == null){
            return false;
        }
        this.logDataInfo = data;
        try {
            if (logDataInfo.has(kHost)) {
                this.reportUrl = logDataInfo.getString(kHost);

                try {
                    URL url = new URL(reportUrl);
                    // getPort() is -1 when the URL has no explicit port, so the port is only kept
                    // when given. Path and query are replaced by "/monitor".
                    if (url.getPort() > 0){
                        reportMonitorUrl = url.getProtocol()+"://"+url.getHost()+":"+url.getPort()+"/monitor";
                    }else {
                        reportMonitorUrl = url.getProtocol()+"://"+url.getHost()+"/monitor";
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                LogManager.i("reportMonitorUrl:"+reportMonitorUrl);
                // Host is removed so it is not repeated inside every token.
                this.logDataInfo.remove(kHost);
            } else {
                LogManager.e("data info is not contain host.");
            }

            if (logDataInfo.has(kBU)){
                // optInt yields 0 when the value is not a number.
                this.bu = logDataInfo.optInt(kBU);
            } else {
                LogManager.w("bu field is empty.");
            }
            String systemVersion = VHTool.getSystemVersion();
            if (systemVersion!= null){
                logDataInfo.put(kOSV,"android "+ systemVersion);
            }
            String model = VHTool.getSystemModel();
            if (model != null) {
                logDataInfo.put(kDT, model);
            }
            logDataInfo.put(kVer,Tool.getSDKVersion());
            logDataInfo.put(kPublishTime,Tool.getPublishTime());
            logDataInfo.put(kSession, this.sessionId);

        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.e("JSONException catch.");
        }
        return true;
    }

    public void reportLogWithKey(PelvadorLogReportKey key){
        reportLogWithKeyAndStreamId(key,null,null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key,String streamId){
        reportLogWithKeyAndStreamId(key,streamId,null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key,String streamId,String msg){
        reportLogWithKeyAndStreamId(key,streamId,msg,null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key,String streamId,String msg,JSONObject moreInfo) {
        // Nothing is sent until setLogDataInfo has supplied a host.
        if (this.logDataInfo == null || this.reportUrl == null){
            return;
        }
        JSONObject data = null;

        try {
            // Copies the base info through a string round trip so per-call fields never reach the
            // shared object.
            data = new JSONObject(this.logDataInfo.toString());
            if (streamId != null) {
                data.put(StreamLogReport.kStreamId, streamId);
            }
            if (msg != null) {
                data.put("_msg", msg);
            }
            //添加更多字段
            if (moreInfo != null) {
                Iterator<String> it = moreInfo.keys();
                while (it.hasNext()) {
                    String keyValue = it.next();
                    // Keys from moreInfo overwrite base fields and the stream id or message of the
                    // same name.
                    data.put(keyValue, moreInfo.get(keyValue));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //token Base64 编码
        String token = data.toString();

        String url = null;
        String useUrl = null;
        // Only the signaling connect and disconnect keys go to the host URL; every other key goes
        // to the monitor URL.
        if (key == PelvadorLogReportKey.kSignalingConnectSuccess || key == PelvadorLogReportKey.kSignalingDisconnect) {
            useUrl = this.reportUrl;
        }else {
            useUrl = this.reportMonitorUrl;
        }
        try {
            // NO_WRAP keeps the Base64 token on one line so it fits in the query string.
            url = useUrl+"?"+"k="+key.getValue() + "&s="+this.sessionId + "&id="+this.getLogId() + "&bu="+this.bu+ "&token="+new String(Base64.encode(token.getBytes(),Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogManager.d("report url:"+url+"token:"+token);
        //发送请求
        HttpRequest.httpGetAsyncRequest(url);
    }

    /**
     * Per-stream reporters keyed by stream id string; all access in the methods below synchronizes
     * on this.
     */
    public HashMap<String ,StreamLogReport> mStreamLogReportDic = new HashMap<>();
    public void streamStart(Stream stream){
        if (stream == null){
            return;
        }
        StreamLogReport streamReport = null;
        synchronized (this){
            // An already known stream reuses its reporter, so its timer is kept and only the byte
            // baseline is reset.
            if (mStreamLogReportDic.containsKey(stream.streamId)){
                streamReport = mStreamLogReportDic.get(stream.streamId+"");
            } else {
                streamReport = new StreamLogReport();
                mStreamLogReportDic.put(stream.streamId+"",streamReport);
            }
        }
        streamReport.stream = stream;
        streamReport.streamStart(stream.streamId);

    }

    /**
     * Sends the final report, then forgets the stream. Unknown ids are ignored.
     */
    public void streamStop(String streamId){
        if (streamId == null){
            return;
        }
        synchronized (this){
            if (mStreamLogReportDic.containsKey(streamId+"")){
                StreamLogReport streamReport = mStreamLogReportDic.get(streamId+"");
                streamReport.streamStop();
                mStreamLogReportDic.remove(streamId+"");
            }
        }
    }

    /**
     * Reports the publish or subscribe error code, then drops the stream's entry.
     */
    public void streamError(String streamId){
        if (streamId == null){
            return;
        }
        synchronized (this){
            if (mStreamLogReportDic.containsKey(streamId+"")){
                StreamLogReport streamReport = mStreamLogReportDic.get(streamId+"");
                streamReport.streamError();
                mStreamLogReportDic.remove(streamId+"");
            }
        }
    }

    /**
     * Each stop waits up to one second for stats while this lock is held, so this can block about
     * one second per stream.
     */
    public void streamAllStop(){
        synchronized (this){
            for (String streamid:mStreamLogReportDic.keySet()){
                StreamLogReport streamReport = mStreamLogReportDic.get(streamid);
                if (streamReport != null){
                    streamReport.streamStop();
                }
            }
            mStreamLogReportDic.clear();
        }
    }
}
