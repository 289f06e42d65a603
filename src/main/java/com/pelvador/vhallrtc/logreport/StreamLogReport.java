/*
 * Samples a stream's legacy WebRTC stats on timers, turns the byte counters into per-interval
 * deltas and kilobit rates, and sends the results as Base64 JSON tokens in asynchronous GET
 * requests built from LogReport's shared settings. streamStart seeds a baseline sample in each
 * cache map and starts the timers. streamStop and streamError send one last report. Each gather
 * method requests stats, and its callback builds and sends the report once the final report of the
 * batch arrives; the timer thread meanwhile waits on lock for at most one second. For a local
 * stream, a third timer turns the latest captured frame into a small JPEG thumbnail and reports it
 * every 15 seconds.
 */
package com.pelvador.vhallrtc.logreport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Base64;
import android.util.Log;

import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.HttpRequest;
import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.common.Tool;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.VideoFrame;

/**
 * Stream流上报工具类
 */
public class StreamLogReport{

    private static final String mTag = "StreamLogReport";

    /**
     * 数据采集间隔
     */
    private static final long period = 30 * 1000;
    /**
     * 数据采集间隔3s
     */
    private static final long infoPeriod = 3 * 1000;

    /**
     * 截图间隔 15s
     */
    private static final long screenShotsPeriod = 15 * 1000;

    /**
     * Type of the stream stat
     */
    private static final String kRTCStatsTypeSSRC = "ssrc";
    /**
     * 总上行字节数
     */
    private static final String kRTCStatsBytesSent = "bytesSent";
    /**
     * 总下行字节数
     */
    private static final String kRTCStatsBytesReceived = "bytesReceived";
    /**
     * The single key under which every cache map below keeps its most recent baseline sample.
     */
    private static final String kRTCStatsBytesKey = "bytesKey";
    /**
     * Inner key for the baseline's cumulative byte count, stored as a decimal string; the matching
     * time key is one of the four *LastDate names below.
     */
    private static final String kRTCStatsBytes = "bytes";
    /**
     * 总流，最后更新时间
     */
    private static final String kRTCStatsAllLastDate = "ALLlastDate";
    /**
     * 全部流，最后更新时间
     */
    private static final String kRTCStatsAllStreamLastDate = "ALLStreamlastDate";
    /**
     * 音频流，最后更新时间
     */
    private static final String kRTCStatsAudioLastDate = "AudiolastDate";
    /**
     * 视频流，最后更新时间
     */
    private static final String kRTCStatsVideoLastDate = "VideolastDate";
    /**
     * Media type of the stream
     */
    private static final String kRTCStatsMediaTypeKey = "mediaType";

    /**
     * 区分上报详情
     */
    private static final String kBizDes02 = "biz_des02";

    /**
     * Frame height sent
     */
    private static final String kGoogFrameHeightSent = "googFrameHeightSent";

    /**
     * Frame width sent
     */
    private static final String kGoogFrameWidthSent = "googFrameWidthSent";

    /**
     * Frame height received
     */
    private static final String kGoogFrameHeightReceived = "googFrameHeightReceived";

    /**
     * Frame width received
     */
    private static final String kGoogFrameWidthReceived = "googFrameWidthReceived";

    /**
     * Periodic reports use this status and put biz_des02 = 1 in the token; final reports use Stop
     * and put biz_des02 = 2.
     */
    private static final int PelvadorStreamStatusTypeStart = 0;

    private static final int PelvadorStreamStatusTypeStop = 1;

    public static final String kStreamId = "p";
    public static final String kErrorCode = "errorcode";
    public static final String kBitRate = "bitrate";
    //下行字节数
    public static final String kTF = "tf";
    /**
     * Carries result index 2 of calculateBitrateForStatsReport, the milliseconds elapsed since the
     * previous sample. kUF and kTF carry that result's index 0, the byte delta, not a running
     * total.
     */
    public static final String kTT = "tt";
    //上行字节数
    public static final String kUF = "uf";

    /**
     * Filled from stream.isOverseas.
     */
    public static final String kOS = "os";
    public static final String kWidth = "v_width";
    public static final String kHeight = "v_height";

    //缓存stat结果里的字节数和时间
    private HashMap<String, HashMap<String, String>> mStatsBySSRC = new HashMap<>();
    //缓存stat结果里全部流的字节数和时间
    private HashMap<String, HashMap<String, String>> mStatsByStreamSSRC = new HashMap<>();
    //缓存stat结果里的全部数据
    private HashMap<String, String> mAllSSRC = new HashMap<>();
    //缓存视频流的字节数和时间
    private HashMap<String, HashMap<String, String>> mVideoStatsBySSRC = new HashMap<>();
    //缓存音频流的字节数和时间
    private HashMap<String, HashMap<String, String>> mAudioStatsBySSRC = new HashMap<>();
    //缓存stat_mAudio结果里数据
    private HashMap<String, String> mAudioSSRC = new HashMap<>();
     //缓存stat_mVideo结果里数据
    private HashMap<String, String> mVideoSSRC = new HashMap<>();

    /**
     * Monitor used to hand off between threads: the timer thread waits on it after asking for
     * stats, and the stats callback notifies it once the report has been sent.
     */
    private Object lock = new Object();
    /**
     * Runs the 30-second summary task and, because infoTimerTask is also scheduled on it, the
     * 3-second task. Both run on this Timer's single thread, one after the other.
     */
    private Timer mStatsTimer;
    private TimerTask timerTask;

    private Timer mInfoStatsTimer;
    private TimerTask infoTimerTask;

    /**
     * Created only for a local stream; it drives ScreenShots every 15 seconds.
     */
    private Timer mScreenShotsTimer;
    private TimerTask screenShotsTimerTask;

    /**
     * Receives audio levels from getRTCAudioInfo. streamStart replaces it only when given a
     * non-null delegate.
     */
    private LogReport.LogReportDelegate mLogReportDelegate;
    /**
     * Must be set before streamStart and before any timer fires. The gather methods, streamStop
     * and streamError read its fields without checking it for null.
     */
    public Stream stream;

    /**
     * Running sums of the byte counters for the current batch of stats reports. bytes and
     * infobytes are reset before each request; videobytes and audiobytes keep the last value seen.
     */
    private long bytes;
    private long infobytes;
    private long videobytes;
    private long audiobytes;

    private NV21ToBitmap bitmapConverter;

    /**
     * Timers are created only on the first call. A later call only swaps in a new delegate and
     * resets every baseline to zero bytes at the current time, so the next bitrate measures from
     * that moment.
     */
    public void streamStart(LogReport.LogReportDelegate delegate,String streamId) {
        if (mStatsTimer == null) {
            mStatsTimer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    gatherTrackStats(LogReport.PelvadorLogReportErrorCode.kNoneError,PelvadorStreamStatusTypeStart);
                }
            };
            // The first summary goes out 30 s after start and then every 30 s.
            mStatsTimer.schedule(timerTask, period, period);

            mInfoStatsTimer = new Timer();
            infoTimerTask = new TimerTask() {
                @Override
                public void run() {
                    gatherAVTrackStats(LogReport.PelvadorLogReportErrorCode.kNoneError,PelvadorStreamStatusTypeStart);
                    getRTCAudioInfo(streamId);
                }
            };
            // The detailed report and the audio-level poll run 3 s after start and then every 3 s,
            // on the same thread as the summary task.
            mStatsTimer.schedule(infoTimerTask, infoPeriod, infoPeriod);
        }

         if (delegate != null)
            mLogReportDelegate = delegate;

        // The baselines start at "0" bytes so the first interval's delta is the whole counter. For
        // example, 375,000 bytes sent in the first 30 s gives 375000 × 8 / 30 / 1000 = 100 kbps.
        HashMap<String, String> allbytesMap = new HashMap<>();
        allbytesMap.put(kRTCStatsBytes, "0");
        allbytesMap.put(kRTCStatsAllLastDate, "" + System.currentTimeMillis());
        mStatsBySSRC.put(kRTCStatsBytesKey, allbytesMap);

        HashMap<String, String> allStreambytesMap = new HashMap<>();
        allStreambytesMap.put(kRTCStatsBytes, "0");
        allStreambytesMap.put(kRTCStatsAllStreamLastDate, "" + System.currentTimeMillis());
        mStatsByStreamSSRC.put(kRTCStatsBytesKey, allStreambytesMap);

        HashMap<String, String> videobytesMap = new HashMap<>();
        videobytesMap.put(kRTCStatsBytes, "0");
        videobytesMap.put(kRTCStatsVideoLastDate, "" + System.currentTimeMillis());
        mVideoStatsBySSRC.put(kRTCStatsBytesKey, videobytesMap);

        HashMap<String, String> audiobytesMap = new HashMap<>();
        audiobytesMap.put(kRTCStatsBytes, "0");
        audiobytesMap.put(kRTCStatsAudioLastDate, "" + System.currentTimeMillis());
        mAudioStatsBySSRC.put(kRTCStatsBytesKey, audiobytesMap);

        //获取本地视频流的缩略图
        if(null != stream && stream.isLocal && mScreenShotsTimer == null) {
            // The check runs only at start, so a stream set afterwards, or a remote stream, never
            // gets a thumbnail timer.
            mScreenShotsTimer = new Timer();
            screenShotsTimerTask = new TimerTask() {
                @Override
                public void run() {
                    ScreenShots();
                }
            };
            mScreenShotsTimer.schedule(screenShotsTimerTask, screenShotsPeriod, screenShotsPeriod);
        }
    }

    /**
     * Converts NV21 bytes to an ARGB_8888 Bitmap with the RenderScript YUV-to-RGB intrinsic. The
     * RenderScript allocations are created once and reused.
     */
    public static class NV21ToBitmap {

        private RenderScript rs;
        private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
        private Type.Builder yuvType, rgbaType;
        private Allocation in, out;
        /**
         * Creates the RenderScript context and the intrinsic once per converter; each conversion
         * then only copies data in and out.
         */
        public NV21ToBitmap(Context context) {
            rs = RenderScript.create(context);
            yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        }

        public Bitmap nv21ToBitmap(byte[] nv21, int width, int height){

            // The input and output allocations take their sizes from the first call's buffer
            // length and dimensions. Every later call must pass a frame of the same size and
            // shape.
            if (yuvType == null){
                yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
                in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

                rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
                out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
            }

            // The whole NV21 array is copied into the 1-D byte allocation, and the intrinsic
            // writes one RGBA pixel per output cell.
            in.copyFrom(nv21);

            yuvToRgbIntrinsic.setInput(in);
            yuvToRgbIntrinsic.forEach(out);

            // A new Bitmap is made on each call, so the caller owns the result.
            Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            out.copyTo(bmpout);
            return bmpout;
        }
    }

    /**
     * Rotates a semi-planar frame by 180°. The Y bytes are written in reverse order, then the
     * interleaved chroma pairs are written from the last pair to the first, with the two bytes
     * inside each pair kept in order. For a 2×2 frame the Y order becomes 3, 2, 1, 0 and its
     * single pair at 4, 5 is copied unchanged.
     */
    private static byte[] RotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        int count = 0;
        // Reversing the flat Y array reverses both the rows and the pixels within each row, which
        // is a 180° turn.
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }
        i = imageWidth * imageHeight * 3 / 2 - 1;
        // Steps back two bytes at a time from the end of the chroma area; data[i - 1] goes first
        // so that each pair keeps its byte order.
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth * imageHeight; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }

    private byte[] to270(byte[] data, int imageWidth, int imageHeight){
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

        // Rotate the Y luma
        int nWidth = 0, nHeight = 0;
        int wh = 0;
        int uvHeight = 0;

        if(imageWidth != nWidth || imageHeight != nHeight) {
            nWidth = imageWidth;
            nHeight = imageHeight;
            wh = imageWidth * imageHeight;
            uvHeight = imageHeight >> 1; // uvHeight = height / 2
        }

        //旋转Y
        int k = 0;
        for (int i = 0; i < imageWidth; i++) {
            int nPos = 0;
            for (int j = 0; j < imageHeight; j++) {
                yuv[k] = data[nPos + i];
                k++;
                nPos += imageWidth;
            }
        }
        for (int i = 0; i < imageWidth; i += 2) {
            int nPos = wh;
            for (int j = 0; j < uvHeight; j++) {
                yuv[k] = data[nPos + i];
                yuv[k + 1] = data[nPos + i + 1];
                k += 2;
                nPos += imageWidth;
            }
        }
        return RotateYUV420Degree180(yuv, imageWidth, imageHeight);
    }

    /**
     * Splits the interleaved chroma in place into two quarter planes: even bytes go to the first
     * plane and odd bytes to the second. The Y plane is left as it is.
     */
    void SemiPlanar2Planar(byte[] inpicture, int width, int height) {
        int planar = width * height;
        // Read from a copy of the pairs, as the second quarter-plane overwrites pairs not yet read.
        byte[] pairs = Arrays.copyOfRange(inpicture, planar, planar * 3 / 2);

        for (int i = 0; i < planar / 4; i++) {
            inpicture[planar + planar / 4 + i] = pairs[(i * 2) + 1];
            inpicture[planar + i] = pairs[(i * 2)];
        }
    }

    /**
     * Interleaves the two quarter chroma planes in place, the first plane's byte first in each
     * pair. For 4×2 (planar = 8, quarter = 2), chroma [U0, U1, V0, V1] becomes [U0, V0, U1, V1].
     */
    void Planar2SemiPlanar(byte[] inPicture, int width, int height) {
        int planar = width * height;
        // Read from a copy of the chroma, as the pairs overwrite quarter-plane bytes not yet read.
        byte[] chroma = Arrays.copyOfRange(inPicture, planar, planar * 3 / 2);
        for (int i = 0; i < planar / 4; i++) {
            inPicture[planar + i * 2] = chroma[i];
            inPicture[planar + i * 2 + 1] = chroma[planar / 4 + i];
        }

    }

    /**
     * Rotates a semi-planar frame 90° counter-clockwise, so the output is height wide and width
     * tall. For Y = [a b; c d], the rightmost column becomes the top row, giving [b d; a c].
     */
    private byte[] YUV420spRotate270(byte[] src, int width, int height) {
        int count = 0;
        int uvHeight = height >> 1;
        int imgSize = width * height;
        byte[] des = new byte[imgSize * 3 >> 1];
        // Reads source columns from right to left and each column from top to bottom, and writes
        // them as consecutive output rows.
        for (int j = width - 1; j >= 0; j--) {
            for (int i = 0; i < height; i++) {
                des[count++] = src[width * i + j];
            }
        }
        // Chroma columns are taken as pairs (j - 1, j) from the right edge leftwards. The loop
        // stops after j = 1, which covers the first pair of each chroma row.
        for (int j = width - 1; j > 0; j -= 2) {
            for (int i = 0; i < uvHeight; i++) {
                des[count++] = src[imgSize + width * i + j - 1];
                des[count++] = src[imgSize + width * i + j];
            }
        }
        return des;
    }

    /**
     * Does the same 180° turn as RotateYUV420Degree180: Y fully reversed, then chroma pairs
     * reversed as units.
     */
    private byte[] rotateYUV420Degree180(byte[] data, int w, int h) {
        int imgSize = w * h;
        int len = imgSize * 3 / 2;
        byte[] yuv = new byte[len];
        int i = 0;
        int count = 0;
        for (i = imgSize - 1; i >= 0; i--) {
            yuv[count++] = data[i];
        }
        for (i = len - 1; i >= imgSize; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }

    /**
     * Rotates a semi-planar frame 90° clockwise, so the output is height wide and width tall. For
     * Y = [a b; c d], each source column read from bottom to top gives an output row: [c a; d b].
     */
    public byte[] rotateYUV420SP90(byte[] src,int width,int height) {
        int wh = width * height;
        byte[] yuv = new byte[wh * 3 >> 1];

        // Rotate the Y luma
        int count = 0;
        // Output row i is source column i with j counting rows from the bottom, which gives the
        // clockwise turn.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                yuv[count++] = src[width * (height - 1 - j) + i];
            }
        }

        // Chroma pairs are moved as whole units, two bytes per step, over height/2 chroma rows,
        // again read bottom-up.
        for (int i = 0; i < width; i+=2) {
            int len = height>>1;
            int index = 0;
            for (int j = 0; j < len; j++) {
                index = wh + width * (len - 1 - j) + i;
                yuv[count] = src[index ];
                yuv[count + 1] = src[index + 1];
                count += 2;
            }
        }
        return yuv;
    }

    /**
     * Takes the latest local frame, scales it to 160×120 or 120×160, puts it in upright NV21
     * order, compresses it to JPEG and reports it as Base64. It does nothing for a remote stream
     * or when no frame has been captured yet.
     */
    private void ScreenShots() {
        if(null == stream || !stream.isLocal) return;
        VideoFrame frame = stream.mLocalVideoFrame;
        if(frame == null) return;
        // getRotated* give the dimensions after rotation. The switch below swaps them back for 90°
        // and 270°, so the crop covers the unrotated buffer in full.
        int width = frame.getRotatedWidth(), height = frame.getRotatedHeight();
        int scaledwidth = 160,scaledheight = 120;
        switch (frame.getRotation()) {
            case 0:
            case 180:
                width = frame.getRotatedWidth();
                height = frame.getRotatedHeight();
                break;

            case 90:
            case 270:
                width = frame.getRotatedHeight();
                height = frame.getRotatedWidth();
                break;
            default:
                break;
        }
        // Keeps the buffer's aspect orientation: a buffer taller than it is wide is scaled to
        // 120×160 instead of 160×120.
        if(width < height){
            scaledwidth = 120;
            scaledheight = 160;
        }
        LogManager.d(mTag,"Rotation"+frame.getRotation()+"width："+width+" height："+height);
        // Crops the whole frame and scales it down to the thumbnail size. Both scaledBuffer and buffer
        // are released after conversion.
        VideoFrame.Buffer scaledBuffer = frame.getBuffer().cropAndScale(0, 0, width, height,scaledwidth, scaledheight);
        // toI420 returns a separate buffer, so both it and scaledBuffer must be released once the
        // bytes have been copied out.
        VideoFrame.I420Buffer buffer = scaledBuffer.toI420();

        ByteBuffer date = ByteBuffer.allocateDirect(buffer.getWidth() * buffer.getHeight() * 3/2);
        byte[] data = new byte[scaledwidth * scaledheight * 3/2];
        // The planes are copied as contiguous blocks: Y at 0, U at w·h and V at w·h·5/4. For
        // 160×120 that is Y 19200 bytes, U at 19200 with 4800 bytes, and V at 24000 with 4800
        // bytes, 28800 in total.
        ByteBuffer yBuffer = buffer.getDataY();
        ByteBuffer uBuffer = buffer.getDataU();
        ByteBuffer vBuffer = buffer.getDataV();
        int strideY = buffer.getStrideY();
        int strideU = buffer.getStrideU();
        int strideV = buffer.getStrideV();
        //y为w*h
        yBuffer.get(data, 0, scaledwidth * scaledheight);
        //u v 各为w*h/4
        uBuffer.get(data, scaledwidth*scaledheight, scaledwidth * scaledheight/4);
        vBuffer.get(data, scaledwidth*scaledheight*5/4, scaledwidth * scaledheight/4);

        //转码
        if(stream.getStreamType() !=  Stream.PelvadorStreamType.PelvadorStreamTypeScreen.getValue()) {
            // For streams that are not screen shares, the chroma is interleaved into (U, V) pairs,
            // the layout that the rotation helpers move as units.
            Planar2SemiPlanar(data, scaledwidth, scaledheight);
        }

        // The 90° and 270° turns transpose the image, so the scaled width and height are swapped
        // to match; 180° keeps them.
        if(frame.getRotation() == 270){
            //旋转270
            data = YUV420spRotate270(data, scaledwidth, scaledheight);
            int temp = scaledwidth;
            scaledwidth = scaledheight;
            scaledheight = temp;
        }else if(frame.getRotation() == 180){
            //翻转
            data = rotateYUV420Degree180(data, scaledwidth, scaledheight);
        }else if(frame.getRotation() == 90){
            //旋转
            data = rotateYUV420SP90(data,scaledwidth, scaledheight);
            int temp = scaledwidth;
            scaledwidth = scaledheight;
            scaledheight = temp;
        }

        if(data != null){
            //转换
            if(stream.getStreamType() !=  Stream.PelvadorStreamType.PelvadorStreamTypeScreen.getValue()) {
                // The (U, V) pairs are split back into a U plane then a V plane. I420Tonv21 below
                // then interleaves them V-first, which gives the NV21 layout that YuvImage
                // expects.
                byte[] data_out = new byte[scaledwidth * scaledheight * 3/2];
                NV21toI420SemiPlanar(data, data_out, scaledwidth, scaledheight);
                data = data_out;

            }
            // Every path reaches YuvImage with NV21 bytes laid out for the current scaled size.
            data = I420Tonv21(data, scaledwidth, scaledheight);
        }

        // Both buffers are released after their bytes have been copied into data and before the
        // JPEG step.
        scaledBuffer.release();
        buffer.release();

        // A null strides argument makes YuvImage treat the rows as tightly packed at the given
        // width.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, scaledwidth, scaledheight, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        // Compresses the whole thumbnail at quality 80.
        yuvImage.compressToJpeg(new Rect(0, 0, scaledwidth,scaledheight), 80, os);

        byte[] jpg = os.toByteArray();

        String token = null;
        try {
            // NO_WRAP keeps the Base64 on one line, and an empty encoding is not reported.
            token = new String(Base64.encode(jpg, Base64.NO_WRAP), "UTF-8");
            if(token.length() >0) {
                LogReport logReport = LogReport.instance();
                logReport.reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kScreenShots, stream.streamId, token);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new NV21 array built from I420. Y is copied unchanged, then each VU pair takes V
     * from the second quarter plane and U from the first. For 4×2 (total 8), the VU area becomes
     * data[10], data[8], data[11], data[9].
     */
    public static byte[] I420Tonv21(byte[] data, int width, int height) {
        byte[] ret = new byte[data.length];
        int total = width * height;

        ByteBuffer bufferY = ByteBuffer.wrap(ret, 0, total);
        ByteBuffer bufferVU = ByteBuffer.wrap(ret, total, total / 2);

        bufferY.put(data, 0, total);
        // The loop runs total/4 times and writes two bytes each time, which fills the total/2
        // chroma bytes.
        for (int i = 0; i < total / 4; i += 1) {
            bufferVU.put(data[i + total + total / 4]);
            bufferVU.put(data[total + i]);
        }

        return ret;
    }

    /**
     * Swaps the two bytes of every chroma pair in place and returns the same array, so the input
     * is changed.
     */
    public static byte[] Nv12ToNv21(byte[] data, int w, int h) {
        byte[] cvt = data;
        int total = w * h;
        ByteBuffer bufferVU = ByteBuffer.wrap(data, 0, total);
        int m = 0;
        int n = 0;
        // Runs (h/2)·(w/2) times, once per chroma pair, and moves total two bytes forward each
        // time. The ByteBuffer only gives access to the backing array, which is the input itself.
        for (m = 0; m < h / 2; m++) {
            for (n = 0; n < w / 2; n++) {
                byte tmp = bufferVU.array()[total];
                bufferVU.array()[total] = bufferVU.array()[total + 1];
                bufferVU.array()[total + 1] = tmp;
                total = total + 2;
                bufferVU = ByteBuffer.wrap(data, 0, total);
            }
        }
        cvt = bufferVU.array();

        return cvt;
    }

    /**
     * Copies Y into i420bytes and splits the interleaved chroma there: each pair's first byte goes
     * to the first quarter plane and its second byte to the second. i420bytes must hold at least
     * w·h·3/2 bytes.
     */
    private void NV21toI420SemiPlanar(byte[] nv21bytes, byte[] i420bytes, int width, int height) {
        int 	i = 0;
        int 	total = width * height;
        int nLen = total/4;
        System.arraycopy(nv21bytes, 0, i420bytes, 0, total);
        // nLen = total/4 pairs. For 160×120 that is 4800 pairs read from offset 19200.
        for (i=0;i<nLen;i++) {
            i420bytes[total + i] = 	nv21bytes[total + 2*i];
            i420bytes[total + nLen +i] = nv21bytes[total + 2*i +1];
        }
    }

    /**
     * The stats timers and summary task are cancelled first, so no periodic run follows the final
     * report. Cancelling does not stop a task that is already running.
     */
    public void streamStop() {
        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if (mInfoStatsTimer != null) {
            mInfoStatsTimer.cancel();
            mInfoStatsTimer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        // The final report marks success by direction: publish for a local stream, subscribe for a
        // remote one. It blocks for up to one second while the stats come back.
        LogReport.PelvadorLogReportErrorCode	errorCode;
        if(stream.isLocal){
            errorCode = LogReport.PelvadorLogReportErrorCode.kPublishSuccess;
        }else{
            errorCode = LogReport.PelvadorLogReportErrorCode.kSubscribeSuccess;
        }
        gatherTrackStats(errorCode,PelvadorStreamStatusTypeStop);

        // The thumbnail timer is stopped after the final report, so one more screenshot can still
        // happen during that wait.
        if (mScreenShotsTimer != null) {
            mScreenShotsTimer.cancel();
            mScreenShotsTimer = null;
        }

        if (screenShotsTimerTask != null) {
            screenShotsTimerTask .cancel();
            screenShotsTimerTask = null;

        }

    }

    /**
     * Sends a final-type summary with the publish or subscribe error code. The timers keep
     * running; streamStop has to be called to stop them.
     */
    public void streamError() {
        LogReport.PelvadorLogReportErrorCode	errorCode ;
        if(stream.isLocal){
            errorCode = LogReport.PelvadorLogReportErrorCode.kPublishError;
        }else{
            errorCode = LogReport.PelvadorLogReportErrorCode.kSubscribeError;
        }
        gatherTrackStats(errorCode,PelvadorStreamStatusTypeStop);
    }

    /**
     * Polls the audio level and passes it to the delegate. A local stream reports audioInputLevel
     * and a remote one audioOutputLevel; the value is parsed as an int and sent with the streamId.
     */
    public void getRTCAudioInfo(String streamId) {
        if(null == stream || mLogReportDelegate == null) return;
        stream.getRTCAudioInfo(new Stream.StatsReportCallback() {
            @Override
            public void onResponse(int total, int current, Map<String, String> resultInfo) {
                // An empty result, or one without the key for this direction, produces no
                // callback.
                if(resultInfo.size() > 0){
                    if (stream.isLocal) {
                        if(mLogReportDelegate != null && resultInfo.containsKey("audioInputLevel")) {
                            mLogReportDelegate.onAudioLevel(streamId,Integer.parseInt(resultInfo.get("audioInputLevel")));
                        }
                    }else {
                        if(mLogReportDelegate != null && resultInfo.containsKey("audioOutputLevel")){
                            mLogReportDelegate.onAudioLevel(streamId,Integer.parseInt(resultInfo.get("audioOutputLevel")));
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the 3-second monitor report. It collects every stats report of one request, splits
     * video from audio by mediaType, computes total, video and audio bitrates from their own
     * baselines, and sends one JSON array to the monitor URL.
     */
    private void gatherAVTrackStats(final LogReport.PelvadorLogReportErrorCode errorCode, final int type) {
        if(stream.isLocal && stream.getRenderViews() != null && stream.getRenderViews().size() >0){
        }
        // The maps and the total are cleared before the request so the batch reflects this request
        // only. The audio and video byte fields are not cleared and keep their last values.
        mAudioSSRC.clear();
        mVideoSSRC.clear();
        infobytes = 0;
        stream.getRTCLegacyStatsReport(new Stream.StatsReportCallback() {
            @Override
            public void onResponse(int total, int current, Map<String, String> resultInfo) {
                // Callback work is serialized on mVideoSSRC, because the maps and sums it changes
                // are shared across callbacks.
                synchronized (mVideoSSRC) {
                    String statsBytes;
                    if (stream.isLocal) {
                        statsBytes = kRTCStatsBytesSent;
                    } else  {
                        statsBytes = kRTCStatsBytesReceived;
                    }

                    // Every report must carry the byte counter for this direction, and the value
                    // must parse as an int; otherwise Integer.valueOf throws
                    // NumberFormatException.
                    infobytes += Integer.valueOf(resultInfo.get(statsBytes)).longValue();

                    if (resultInfo.containsKey(kRTCStatsMediaTypeKey)) {
                        if (resultInfo.get(kRTCStatsMediaTypeKey).equals("video")) {
                            // The putAll calls merge the reports, so a later report of the same
                            // type overwrites keys with the same names.
                            mVideoSSRC.putAll(resultInfo);

                            // The video byte count is overwritten, not added, so with several
                            // video reports the last one decides the value.
                            videobytes = Integer.valueOf(resultInfo.get(statsBytes)).longValue();
                            Log.d(mTag," videobytes"+videobytes+"  kRTCStatsBytesSent: "+Integer.valueOf(resultInfo.get(statsBytes)).longValue());
                        } else {
                            mAudioSSRC.putAll(resultInfo);
                            audiobytes = Integer.valueOf(resultInfo.get(statsBytes)).longValue();
                        }
                    }
                    // Sends only when current reaches total - 1, the last callback of the batch
                    // when indices run from 0 to total - 1. Each bitrate is worked out before its
                    // baseline is replaced. Example: 1,500,000 total bytes against a baseline of
                    // 1,125,000 taken 3 s earlier gives 375000 × 8 / 3 / 1000 = 1000 kbps.
                    if ((total - 1) <= current) {

                        //全部流的实时码率
                        ArrayList<Long> result = calculateBitrateForStatsReport(infobytes, mStatsByStreamSSRC, kRTCStatsAllStreamLastDate);
                        HashMap<String, String> bytesMap = new HashMap<>();
                        bytesMap.put(kRTCStatsBytes, infobytes + "");
                        bytesMap.put(kRTCStatsAllStreamLastDate, "" + System.currentTimeMillis());
                        mStatsByStreamSSRC.put(kRTCStatsBytesKey, bytesMap);
                        //视频流的实时码率
                        ArrayList<Long> videoresult = calculateBitrateForStatsReport(videobytes,mVideoStatsBySSRC,kRTCStatsVideoLastDate);
                        HashMap<String, String> vbytesMap = new HashMap<>();
                        vbytesMap.put(kRTCStatsBytes, videobytes + "");
                        vbytesMap.put(kRTCStatsVideoLastDate, "" + System.currentTimeMillis());
                        mVideoStatsBySSRC.put(kRTCStatsBytesKey, vbytesMap);

                        //音频流的实时码率
                        ArrayList<Long> audioresult = calculateBitrateForStatsReport(audiobytes,mAudioStatsBySSRC,kRTCStatsAudioLastDate);
                        HashMap<String, String> abytesMap = new HashMap<>();
                        abytesMap.put(kRTCStatsBytes, audiobytes + "");
                        abytesMap.put(kRTCStatsAudioLastDate, "" + System.currentTimeMillis());
                        mAudioStatsBySSRC.put(kRTCStatsBytesKey, abytesMap);

                        // The request always uses the publish monitor key, for remote streams as
                        // well; the direction goes in "type".
                        String token = null;
                        LogReport logReport = LogReport.instance();
                        LogReport.PelvadorLogReportKey monitorKey = LogReport.PelvadorLogReportKey.kMinitorPublishInfo;

                        try {
                            // Parsing the string copy gives a new JSONObject, so the fields added
                            // below do not change LogReport's shared logDataInfo.
                            JSONObject	tokenDic = new JSONObject(logReport.logDataInfo.toString());
                            //添加上p，code等参数
                            tokenDic.put("p", stream.streamId);
                            tokenDic.put("s", logReport.sessionId);
                            tokenDic.put("ld", System.currentTimeMillis());
                            tokenDic.put("uid", logReport.userid);
                            tokenDic.put("aid", logReport.aid);
                            tokenDic.put("pf", logReport.pf);
                            tokenDic.put("ver", Tool.getSDKVersion());
                            tokenDic.put("vtype", stream.getStreamType());

                            // "sent" for a local stream and "recv" for a remote one, matching the
                            // byte counter chosen above.
                            if(stream.isLocal) {
                                tokenDic.put("type","sent");
                            }else {
                                tokenDic.put("type","recv");
                            }
                            tokenDic.put("avbw","");
                            // Video fields are added only when a video report arrived. v_kbytes is
                            // the raw cumulative byte count of the last video report, and
                            // v_kbitrate is index 1 of its bitrate result.
                            if(!mVideoSSRC.isEmpty()){
                                if(mVideoSSRC.containsKey(kRTCStatsTypeSSRC)) {
                                    tokenDic.put("v_ssrc", mVideoSSRC.get(kRTCStatsTypeSSRC));
                                }
                                tokenDic.put("v_kbytes", videobytes);
                                tokenDic.put("v_kbitrate", videoresult.get(1));
                                Log.d(mTag, "v_kbitrate: "+videoresult.get(1)+ "   videobytes:"+videobytes);

                                // Local streams report the send-side size, frame rate, packet and
                                // encode counters, along with the capture width, height and fps
                                // taken from the Stream.
                                if (stream.isLocal) {
                                    if (mVideoSSRC.containsKey(kGoogFrameHeightSent)) {
                                        tokenDic.put("v_height", mVideoSSRC.get(kGoogFrameHeightSent));
                                    }
                                    if (mVideoSSRC.containsKey(kGoogFrameWidthSent)) {
                                        tokenDic.put("v_width", mVideoSSRC.get(kGoogFrameWidthSent));
                                    }

                                    if (mVideoSSRC.containsKey("hugeFramesSent")) {
                                        tokenDic.put("v_fmcount", mVideoSSRC.get("hugeFramesSent"));
                                    }
                                    if (mVideoSSRC.containsKey("googFrameRateSent")) {
                                        tokenDic.put("v_fmrate", mVideoSSRC.get("googFrameRateSent"));
                                    }
                                    if (mVideoSSRC.containsKey("packetsSent")) {
                                        tokenDic.put("v_pkt", mVideoSSRC.get("packetsSent"));
                                    }
                                    if (mVideoSSRC.containsKey("packetsLost")) {
                                        tokenDic.put("v_pkt_lost", mVideoSSRC.get("packetsLost"));
                                    }
                                    if (mVideoSSRC.containsKey("framesEncoded")) {
                                        tokenDic.put("v_fmenc", mVideoSSRC.get("framesEncoded"));
                                    }
                                    //todo 编码time
                                    tokenDic.put("v_tet","");
                                    //todo 采集帧率
                                    tokenDic.put("v_avget","");
                                    if (mVideoSSRC.containsKey("qpSum")) {
                                        tokenDic.put("v_qpsum", mVideoSSRC.get("qpSum"));
                                    }
                                    tokenDic.put("v_srcw", stream.mVideoWidth);
                                    tokenDic.put("v_srch", stream.mVideoHeight);
                                    tokenDic.put("v_srcfmt", stream.mFps);
                                    //Todo 实时的tpsd
                                    tokenDic.put("v_tpsd", "");

                                } else {
                                    if (mVideoSSRC.containsKey(kGoogFrameHeightReceived)) {
                                        tokenDic.put("v_height", mVideoSSRC.get(kGoogFrameHeightReceived));
                                    }
                                    if (mVideoSSRC.containsKey(kGoogFrameWidthReceived)) {
                                        tokenDic.put("v_width", mVideoSSRC.get(kGoogFrameWidthReceived));
                                    }
                                    if (mVideoSSRC.containsKey("hugeFramesRecv")) {
                                        tokenDic.put("v_fmcount", mVideoSSRC.get("hugeFramesRecv"));
                                    }
                                    if (mVideoSSRC.containsKey("googFrameRateRecv")) {
                                        tokenDic.put("v_fmrate", mVideoSSRC.get("googFrameRateRecv"));
                                    }
                                    if (mVideoSSRC.containsKey("packetsRecv")) {
                                        tokenDic.put("v_pkt", mVideoSSRC.get("packetsRecv"));
                                    }
                                    if (mVideoSSRC.containsKey("packetsLost")) {
                                        tokenDic.put("v_pkt_lost", mVideoSSRC.get("packetsLost"));
                                    }
                                    if (mVideoSSRC.containsKey("googFreezeCount")) {
                                        tokenDic.put("v_drop", mVideoSSRC.get("googFreezeCount"));
                                    }
                                    if (mVideoSSRC.containsKey("googFramesDropped")) {
                                        tokenDic.put("v_freeze", mVideoSSRC.get("googFramesDropped"));
                                    }
                                    if (mVideoSSRC.containsKey("googJitterReceived")) {
                                        tokenDic.put("v_jit", mVideoSSRC.get("googJitterReceived"));
                                    }
                                }
                                // The NACK, PLI, FIR, RTT and codec fields are added for both
                                // directions. RTT is also copied to the top-level "rtt".
                                if (mVideoSSRC.containsKey("googNacksReceived")) {
                                    tokenDic.put("v_nack", mVideoSSRC.get("googNacksReceived"));
                                }
                                if (mVideoSSRC.containsKey("googPlisReceived")) {
                                    tokenDic.put("v_pli", mVideoSSRC.get("googPlisReceived"));
                                }
                                if (mVideoSSRC.containsKey("googFrisReceived")) {
                                    tokenDic.put("v_fir", mVideoSSRC.get("googFrisReceived"));
                                }
                                if (mVideoSSRC.containsKey("googRtt")) {
                                    tokenDic.put("v_rtt", mVideoSSRC.get("googRtt"));
                                    tokenDic.put("rtt", mVideoSSRC.get("googRtt"));
                                }
                                if (mVideoSSRC.containsKey("codecImplementationName")) {
                                    tokenDic.put("v_codecName", mVideoSSRC.get("codecImplementationName"));
                                }
                            }

                            //音频
                            if(!mAudioSSRC.isEmpty()){
                                // a_exist is "1" only when an audio report arrived; no field is
                                // added otherwise.
                                tokenDic.put("a_exist","1");
                                if(mAudioSSRC.containsKey(kRTCStatsTypeSSRC)) {
                                    tokenDic.put("a_ssrc", mAudioSSRC.get(kRTCStatsTypeSSRC));
                                }
                                if (mAudioSSRC.containsKey("audioInputLevel")) {
                                    tokenDic.put("a_level", mAudioSSRC.get("audioInputLevel"));
                                }
                                // If both audio level keys are present, the output level wins
                                // because it is written second.
                                if (mAudioSSRC.containsKey("audioOutputLevel")) {
                                    tokenDic.put("a_level", mAudioSSRC.get("audioOutputLevel"));
                                }
                                // a_kbytes is the audio report's cumulative byte count, not the
                                // per-interval delta.
                                tokenDic.put("a_kbytes", audiobytes);
                                tokenDic.put("a_kbitrate", audioresult.get(1));
                                if (stream.isLocal) {
                                    if (mAudioSSRC.containsKey("packetsSent")) {
                                        tokenDic.put("a_pkt", mAudioSSRC.get("packetsSent"));
                                    }
                                    if (mAudioSSRC.containsKey("packetsLost")) {
                                        tokenDic.put("a_pkt_lost", mAudioSSRC.get("packetsLost"));
                                    }
                                } else {
                                    if (mAudioSSRC.containsKey("packetsRecv")) {
                                        tokenDic.put("a_pkt", mAudioSSRC.get("packetsRecv"));
                                    }
                                    if (mAudioSSRC.containsKey("packetsLost")) {
                                        tokenDic.put("a_pkt_lost", mAudioSSRC.get("packetsLost"));
                                    }
                                }
                                if (mAudioSSRC.containsKey("googRtt")) {
                                    tokenDic.put("a_rtt", mAudioSSRC.get("googRtt"));
                                }
                                if (mAudioSSRC.containsKey("googJitterReceived")) {
                                    tokenDic.put("a_jit", mAudioSSRC.get("googJitterReceived"));
                                }
                            }

                            // The totals cover every report of the batch: the summed bytes as a
                            // string and the kbps worked out from the all-streams baseline.
                            tokenDic.put("t_kbytes",infobytes + "");
                            tokenDic.put("t_kbitrate", result.get(1));
                            // The monitor endpoint receives the token as a one-element JSON array.
                            JSONArray tokenArray = new JSONArray();
                            tokenArray.put(tokenDic);

                            token = tokenArray.toString();
                            Log.d(mTag, "onResponse: "+token);
                            String url = null;
                            try {
                                // The token is sent as a query parameter, Base64-encoded on one
                                // line with NO_WRAP, together with the monitor key, log id and bu.
                                url = logReport.reportMonitorUrl + "?k=" + monitorKey.getValue() +"&id="+ logReport.getLogId()
                                        + "&bu=" + logReport.bu + "&token=" + new String(Base64.encode(token.getBytes(),Base64.NO_WRAP), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            LogManager.d(mTag, url);

                            // Sent asynchronously, so the callback does not wait for the HTTP
                            // response.
                            HttpRequest.httpGetAsyncRequest(url);
                            // Wakes the timer thread waiting in the block below.
                            synchronized (lock) {
                                lock.notify();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        // Waits at most one second for the report to go out. If the last callback never comes, the
        // timer thread carries on after the timeout.
        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the periodic or final summary. It sums the byte counter over every report of one
     * request, computes the bitrate from the mStatsBySSRC baseline, and sends a publish or
     * subscribe info token to reportUrl.
     */
    private void gatherTrackStats(final LogReport.PelvadorLogReportErrorCode errorCode, final int type) {
        // The sum and the merged map are reset so that each request is counted from zero.
        bytes = 0;
        mAllSSRC.clear();
        // The callback runs once per report; only the last call (current ≥ total - 1) builds and
        // sends.
        stream.getRTCLegacyStatsReport(new Stream.StatsReportCallback() {
            @Override
            public void onResponse(int total, int current, Map<String, String> resultInfo) {
                String statsBytes;
                if (stream.isLocal) {
                    statsBytes = kRTCStatsBytesSent;
                } else {
                    statsBytes = kRTCStatsBytesReceived;
                }
                //返回总key-value
                mAllSSRC.putAll(resultInfo);
                // The counter for this direction must be present in each report and parse as an
                // int.
                bytes += Integer.valueOf(resultInfo.get(statsBytes)).longValue();
                // The baseline is replaced after the calculation, so the next run measures the
                // interval that starts now.
                if ((total - 1) <= current) {
                    //Calculates the realtime bitrate
                    ArrayList<Long> result = calculateBitrateForStatsReport(bytes, mStatsBySSRC, kRTCStatsAllLastDate);
                    HashMap<String, String> bytesMap = new HashMap<>();
                    bytesMap.put(kRTCStatsBytes, bytes + "");
                    bytesMap.put(kRTCStatsAllLastDate, "" + System.currentTimeMillis());
                    mStatsBySSRC.put(kRTCStatsBytesKey, bytesMap);
                    LogReport logReport = LogReport.instance();
                    // Both keys start as a default, and both branches below replace key;
                    // monitorKey is not read again.
                    LogReport.PelvadorLogReportKey key = LogReport.PelvadorLogReportKey.kSignalingConnectSuccess;
                    LogReport.PelvadorLogReportKey monitorKey = LogReport.PelvadorLogReportKey.kSignalingConnectSuccess;

                    String token = null;
                    try {
                        // Works on a parsed copy of the shared base data so that the base data is
                        // left as it is.
                        JSONObject tokenDic = new JSONObject(logReport.logDataInfo.toString()) ;

                        tokenDic.put(kStreamId, stream.streamId);
                        if (stream.isLocal) {
                            // The byte delta goes under "uf" for a local stream and under "tf" for
                            // a remote one, and the key selects publish or subscribe info.
                            tokenDic.put(kUF, result.get(0));
                            if (mAllSSRC.containsKey(kGoogFrameHeightSent)) {
                                tokenDic.put(kHeight,mAllSSRC.get(kGoogFrameHeightSent));
                            }
                            if (mAllSSRC.containsKey(kGoogFrameWidthSent)) {
                                tokenDic.put(kWidth,mAllSSRC.get(kGoogFrameWidthSent));
                            }
                            key = LogReport.PelvadorLogReportKey.kPublishInfo;

                        } else {
                            tokenDic.put(kTF, result.get(0));
                            if (mAllSSRC.containsKey(kGoogFrameHeightReceived)) {
                                tokenDic.put(kHeight,mAllSSRC.get(kGoogFrameHeightReceived));
                            }
                            if (mAllSSRC.containsKey(kGoogFrameWidthReceived)) {
                                tokenDic.put(kWidth,mAllSSRC.get(kGoogFrameWidthReceived));
                            }
                            key = LogReport.PelvadorLogReportKey.kSubscribeInfo;
                        }
                        //区分定时上报还是结束上报
                        if(type == PelvadorStreamStatusTypeStart){
                            tokenDic.put(kBizDes02,1);
                        }else{
                            tokenDic.put(kBizDes02,2);
                        }

                        // os takes stream.isOverseas as it is.
                        tokenDic.put(kOS, stream.isOverseas);

                        // bitrate is kbps and tt is the interval in milliseconds, both taken from
                        // the same calculation as the delta.
                        tokenDic.put(kBitRate, result.get(1));
                        tokenDic.put(kTT, result.get(2));
                        // Only codes with a positive value are added, so kNoneError reports carry
                        // no errorcode field unless its value is above zero.
                        if(errorCode.getValue() > 0){
                            tokenDic.put(kErrorCode, errorCode.getValue());
                        }
                        token = tokenDic.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String url = null;
                    try {
                        // The URL carries the report key, session id, log id, bu and the one-line
                        // Base64 token.
                        url = logReport.reportUrl + "?k=" + key.getValue() + "&s=" + logReport.sessionId+ "&id="+ logReport.getLogId()
                                + "&bu=" + logReport.bu + "&token=" + new String(Base64.encode(token.getBytes(),Base64.NO_WRAP), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LogManager.d(mTag, url);

                    HttpRequest.httpGetAsyncRequest(url);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });
        // Blocks the calling thread, a timer thread or the caller of streamStop or streamError,
        // for at most one second until the report has been sent.
        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Using the byte counter to get stat report
     *
     * @return ArrayList<Long> first: published cumulative byte size, second:realtime bitrate,
     * third: current automatic up/down reporting frequency
     */
    private ArrayList<Long> calculateBitrateForStatsReport(long value, HashMap<String, HashMap<String, String>> mapssrc, String lastdate) {
        if (mapssrc.containsKey(kRTCStatsBytesKey)) {
            Map<String, String> ssrcMap = mapssrc.get(kRTCStatsBytesKey);
            // Both baseline values are decimal strings written by streamStart or by the previous
            // report.
            long lastBytes = Long.valueOf(ssrcMap.get(kRTCStatsBytes));
            long lastStatsTS = Long.valueOf(ssrcMap.get(lastdate));
            // A counter that goes down, for example after the counters are reset, gives a zero
            // delta rather than a negative one.
            long accumulative = value > lastBytes ? value - lastBytes : 0;
            // The elapsed time is in fractional seconds; abs keeps the rate positive if the clock
            // goes backwards.
            double seconds = (System.currentTimeMillis() - lastStatsTS) / 1000.0;
            // Bits per second are truncated, then divided by 1000 in integer arithmetic: 100,000
            // bytes over 3 s gives 266,666 bps and then 266 kbps. When no time has passed, a
            // positive delta gives Infinity, which the long cast turns into Long.MAX_VALUE, and a
            // zero delta gives NaN, which casts to 0.
            long kbps = ((long) (accumulative * 8 / Math.abs(seconds))) / 1000;
            ArrayList<Long> result = new ArrayList<>();
            result.add(accumulative);
            result.add(kbps);
            // Index 2 is the interval turned back into whole milliseconds, for example 3.0004 s
            // becomes 3000.
            result.add((long) (seconds * 1000));
            return result;
        }
        // Reached only when the map has no baseline, that is, when streamStart has not seeded it.
        return null;
    }

}
