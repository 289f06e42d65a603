package com.pelvador.vhallrtc.logreport;

import android.util.Base64;

import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.HttpRequest;
import com.pelvador.vhallrtc.common.LogManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单路流的统计日志上报
 */
public class StreamLogReport {
    /**
     * Stats are gathered every 30 s; the first gather runs 30 s after start.
     */
    private static final long period = 30000L;
    private static final String kRTCStatsTypeSSRC = "ssrc";
    private static final String kRTCStatsBytesSent = "bytesSent";
    private static final String kRTCStatsBytesReceived = "bytesReceived";
    private static final String kRTCStatsBytesKey = "bytesKey";
    private static final String kRTCStatsBytes = "bytes";
    private  static final String kRTCStatsLastDate = "lastDate";
    private static final String kRTCStatsMediaTypeKey = "mediaType";
    private static final String KDizDes02 = "biz_des02";

    private static final String kGoogFrameHeightSent = "googFrameHeightSent";
    private static final String kGoogFrameWidthSent = "googFrameWidthSent";
    private static final String kGoogFrameHeightReceived = "googFrameHeightReceived";
    private static final String kGoogFrameWidthReceived = "googFrameWidthReceived";

    private static final int PelvadorStreamStatusTypeStart = 0;
    private static final int PelvadorStreamStatusTypesStop = 1;
    public static final String kStreamId = "p";//流id
    public static final String kErrorCode = "errorcode";
    public static final String kBitRate = "bitrate";
    public static final String kTF = "tf";
    public static final String kTT = "tt";
    public static final String kUF = "uf";
    public static final String kOS = "os";
    public static final String kWidth = "videoWidth";
    public static final String kHeight = "videoHeight";
    private HashMap<String ,HashMap<String,String>> mStatsBySSRC = new HashMap<>();
    private HashMap<String,String> mAllSSRC = new HashMap<>();
    private Object lock = new Object();
    public Stream stream;

    private Timer mStatsTimer;
    private TimerTask timerTask;
    private long bytes;
    /**
     * The timer is created only once per instance. Later calls only reset the baseline to 0 bytes
     * at the current time.
     */
    public void streamStart(String streamId){
        if (mStatsTimer == null){
            mStatsTimer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    gatherTrackStats(LogReport.PelvadorLogReportErrorCode.kNoneError,PelvadorStreamStatusTypeStart );
                }
            };
            mStatsTimer.schedule(timerTask,period,period);
        }

        HashMap<String,String> bytesMap = new HashMap<>();
        bytesMap.put(kRTCStatsBytes,"0");
        bytesMap.put(kRTCStatsLastDate,System.currentTimeMillis()+"");
        mStatsBySSRC.put(kRTCStatsBytesKey,bytesMap);
    }

    /**
     * The final report after cancelling is tagged with a success code and biz_des02 2.
     */
    public void streamStop(){
        if (mStatsTimer != null){
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if (timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }
        LogReport.PelvadorLogReportErrorCode errorCode;
        if (this.stream.isLocal){
            errorCode = LogReport.PelvadorLogReportErrorCode.kPublishSuccess;
        }else {
            errorCode = LogReport.PelvadorLogReportErrorCode.kSubscribeSuccess;
        }
        gatherTrackStats(errorCode,PelvadorStreamStatusTypesStop);
    }

    public void streamError(){
        LogReport.PelvadorLogReportErrorCode errorCode;
        if (this.stream.isLocal){
            errorCode = LogReport.PelvadorLogReportErrorCode.kPublishError;
        }else {
            errorCode = LogReport.PelvadorLogReportErrorCode.kSubscribeError;
        }
        gatherTrackStats(errorCode,PelvadorStreamStatusTypesStop);
    }

    /**
     * The callback delivers one map per SSRC. Bytes are summed, and the report is sent after the
     * last index. The calling thread waits at most one second and then returns whether or not the
     * callback finished.
     */
    private void gatherTrackStats(final LogReport.PelvadorLogReportErrorCode errorCode, final int type){
        // Counters are reset for each gather. putAll lets later SSRCs overwrite earlier keys, so
        // frame size comes from whichever SSRC reported it last.
        bytes = 0;
        mAllSSRC.clear();
        stream.getRTCLegacyStatsReport(new Stream.StatsReportCallback() {
            @Override
            public void onResponse(int num, int index, Map<String, String> ssrcDict) {
                String statsBytes = "";
                if (stream.isLocal){
                    statsBytes = kRTCStatsBytesSent;
                }else {
                    statsBytes = kRTCStatsBytesReceived;
                }
                mAllSSRC.putAll(ssrcDict);
                // A local stream counts bytesSent, a remote one bytesReceived; the value is parsed
                // as an int.
                bytes += Integer.valueOf(ssrcDict.get(statsBytes));
                // Index is zero-based, so with num = 2 the report is sent at index 1.
                if (num-1 <= index){
                    //统计数据
                    ArrayList<Long> result = calculateBitrateForStatsReport(bytes);
                    //更新最后统计时间
                    HashMap<String,String> bytesMap = new HashMap<>();
                    // The new total becomes the baseline for the next interval before sending.
                    bytesMap.put(kRTCStatsBytes,bytes+"");
                    bytesMap.put(kRTCStatsLastDate,System.currentTimeMillis()+"");
                    mStatsBySSRC.put(kRTCStatsBytesKey,bytesMap);
                    //统计数据
                    LogReport logReport = LogReport.instance();
                    LogReport.PelvadorLogReportKey key =  LogReport.PelvadorLogReportKey.kSignalingConnectSuccess,minitorKey = LogReport.PelvadorLogReportKey.kSignalingConnectSuccess;
                    String token = null;
                    try {
                        JSONObject tokenDic = new JSONObject(logReport.logDataInfo.toString());
                        tokenDic.put(kStreamId, stream.streamId);
                        if (stream.isLocal) {
                            tokenDic.put(kUF,result.get(0));
                            if (mAllSSRC.containsKey(kGoogFrameHeightSent)){
                                tokenDic.put(kHeight,mAllSSRC.get(kGoogFrameHeightSent));
                            }

                            if(mAllSSRC.containsKey(kGoogFrameWidthSent)){
                                tokenDic.put(kWidth,mAllSSRC.get(kGoogFrameWidthSent));
                            }
                            key = LogReport.PelvadorLogReportKey.kPublishInfo;
                            minitorKey = LogReport.PelvadorLogReportKey.kMinitorPublishInfo;
                        } else {
                            tokenDic.put(kTF, result.get(0));
                            if (mAllSSRC.containsKey(kGoogFrameHeightReceived)){
                                tokenDic.put(kHeight,mAllSSRC.get(kGoogFrameHeightReceived));
                            }

                            if(mAllSSRC.containsKey(kGoogFrameWidthReceived)){
                                tokenDic.put(kWidth,mAllSSRC.get(kGoogFrameWidthReceived));
                            }
                            key = LogReport.PelvadorLogReportKey.kSubscribeInfo;
                            minitorKey = LogReport.PelvadorLogReportKey.kMinitorSubscribeInfo;
                        }
                        // biz_des02 is 1 for periodic reports and 2 for stop or error reports.
                        if (type == PelvadorStreamStatusTypeStart) {
                            tokenDic.put(KDizDes02, 1);
                        } else {
                            tokenDic.put(KDizDes02, 2);
                        }
                        tokenDic.put(kOS,stream.isOverseas);
                        tokenDic.put(kBitRate,result.get(1));
                        tokenDic.put(kTT,result.get(2));
                        // kNoneError (-1) is left out; any positive code is included.
                        if(errorCode.getValue() > 0) {
                            tokenDic.put(kErrorCode, errorCode.getValue());
                        }
                        token = tokenDic.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //token Base64 编码
                    String url = null;
                    try {
                        // The same token goes to the host URL under the info key and to the
                        // monitor URL under the monitor key.
                        url = logReport.reportUrl+"?"+"k="+key.getValue() + "&s="+logReport.sessionId + "&id="+logReport.getLogId() + "&bu="+logReport.bu+ "&token="+new String(Base64.encode(token.getBytes(),Base64.NO_WRAP), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LogManager.d("report url:"+url+"token:"+token);
                    //发送请求
                    HttpRequest.httpGetAsyncRequest(url);

                    //监控数据
                    try {
                        url = logReport.reportMonitorUrl+"?"+"k="+minitorKey.getValue() + "&s="+logReport.sessionId + "&id="+logReport.getLogId() + "&bu="+logReport.bu+ "&token="+new String(Base64.encode(token.getBytes(),Base64.NO_WRAP), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    HttpRequest.httpGetAsyncRequest(url);

                    // Wakes gatherTrackStats. If the callback arrives after the one second
                    // timeout, nobody is waiting and this does nothing.
                    synchronized (lock){
                        lock.notify();
                    }
                }
            }
        });

        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns [delta bytes, kbit/s, elapsed ms] since the last baseline. For example, 3,750,000
     * bytes over 30 s gives 3,750,000*8/30/1000 = 1000 kbit/s and 30000 ms. A total below the
     * baseline counts as 0 bytes. The result is null without a baseline, which streamStart always
     * sets.
     */
    private ArrayList<Long>  calculateBitrateForStatsReport(long bytes) {
        if(mStatsBySSRC.containsKey(kRTCStatsBytesKey)){
            //bytes
            Map<String,String> dic = mStatsBySSRC.get(kRTCStatsBytesKey);
            long bytesValue = Long.valueOf(dic.get(kRTCStatsBytes));
            long lastDateValue = Long.valueOf(dic.get(kRTCStatsLastDate));
            long lastBytes = 0;
            if(bytes > bytesValue) {
                lastBytes = bytes - bytesValue;
            }

            double lastTS = (System.currentTimeMillis() - lastDateValue)/1000.0;
            // The final division truncates to whole kbit/s.
            long result = (long)(lastBytes*8/Math.abs(lastTS))/1000;

            ArrayList<Long> reslut = new ArrayList<>();
            reslut.add(lastBytes);
            reslut.add(result);
            reslut.add((long)(lastTS*1000));
            return reslut;
        }

        return null ;
    }
}
