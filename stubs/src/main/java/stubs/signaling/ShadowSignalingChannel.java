// Stand-in for the native library vhallrtc_signaling_jni behind SignalingChannel: a Robolectric
// shadow that talks to the in-process SignalingServer and does the pixel conversions in Java.
package stubs.signaling;

import com.pelvador.vhallrtc.client.SignalingChannel;
import com.pelvador.vhallrtc.common.LogManager;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = SignalingChannel.class, isInAndroidSdk = false)
public class ShadowSignalingChannel {
    private static final String mTag = "ShadowSignalingChannel";
    private static final AtomicLong sHandles = new AtomicLong();

    @RealObject
    private SignalingChannel mChannel;

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded: this shadow replaces it.
    }

    @Implementation
    protected long CreateSignalingChannel() {
        // Handles come from a process-wide counter starting at 1; nothing native stands behind
        // them, and DestorySignalingChannel here ignores its handle.
        return sHandles.incrementAndGet();
    }

    @Implementation
    protected void DestorySignalingChannel(long signalingChannel) {
    }

    @Implementation
    protected void Init(int credential) {
    }

    @Implementation
    protected int Connect(String token, Object tokenCallback) {
        if (null == token) {
            return -1;
        }
        // A null token gives -1 at once; otherwise 0 means only that the request was queued, and
        // the join result reaches tokenCallback later on the server's thread.
        SignalingServer.get().request(this, SignalingChannel.Token, token, (SignalingChannel.EventCallback) tokenCallback);
        return 0;
    }

    @Implementation
    protected void Disconnect() {
        SignalingServer.get().leave(this);
    }

    @Implementation
    protected void SendMessage(String type, String msg, Object callback) {
        SignalingServer.get().request(this, type, msg, (SignalingChannel.EventCallback) callback);
    }

    @Implementation
    protected static void EnabledebugLog(boolean enable) {
        // The native library's own debug log: this shadow has none.
    }

    /**
     * With more than one layer, the first sent video ssrc gets layers - 1 more ssrcs and a SIM group.
     */
    @Implementation
    protected static String EnableSimulcast(String sdp, int layers) {
        if (null == sdp || layers <= 1 || sdp.contains("a=ssrc-group:SIM")) {
            return sdp;
        }
        StringBuilder out = new StringBuilder();
        boolean video = false;
        for (String line : sdp.split("\r?\n")) {
            out.append(line).append("\r\n");
            if (line.startsWith("m=")) {
                video = line.startsWith("m=video");
            } else if (video && line.startsWith("a=ssrc:") && line.contains(" cname:")) {
                long ssrc = Long.parseLong(line.substring(7, line.indexOf(' ')));
                StringBuilder group = new StringBuilder("a=ssrc-group:SIM " + ssrc);
                for (int i = 1; i < layers; i++) {
                    out.append("a=ssrc:").append(ssrc + i).append(line.substring(line.indexOf(' '))).append("\r\n");
                    group.append(' ').append(ssrc + i);
                }
                out.append(group).append("\r\n");
                video = false;
            }
        }
        return out.toString();
    }

    /**
     * Copies the padded source rows into the packed destination.
     */
    @Implementation
    protected static void ConvertABGRPlaneToData(byte[] src, byte[] dst, int width, int height, int pixelStride, int rowPadding) {
        int row = width * pixelStride;
        for (int y = 0; y < height; y++) {
            System.arraycopy(src, y * (row + rowPadding), dst, y * row, row);
        }
    }

    /**
     * ScreenRecorder passes (RGBA source, NV21 destination, width, height). BT.601 video range,
     * chroma taken from the top-left pixel of each 2x2 block.
     */
    @Implementation
    protected static void ConvertABGR8888ToYUV420SP(byte[] rgba, byte[] nv21, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (0 == (x & 1) && 0 == (y & 1)) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    @Implementation
    protected static void YUV420spToRBGA(byte[] nv21, byte[] rgba, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x & ~1);
                int c = 298 * ((nv21[y * width + x] & 0xff) - 16);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int p = (y * width + x) * 4;
                rgba[p] = clip((c + 409 * v + 128) >> 8);
                rgba[p + 1] = clip((c - 100 * u - 208 * v + 128) >> 8);
                rgba[p + 2] = clip((c + 516 * u + 128) >> 8);
                rgba[p + 3] = (byte) 255;
            }
        }
    }

    private static byte clip(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    /**
     * Hands a server event to the channel's private emit(type, args), as the native side does.
     */
    void emitEvent(String type, String args) {
        try {
            Method emit = SignalingChannel.class.getDeclaredMethod("emit", String.class, String.class);
            emit.setAccessible(true);
            emit.invoke(mChannel, type, args);
        } catch (ReflectiveOperationException e) {
            LogManager.e(mTag, "emit " + type + " failed: " + e);
        }
    }
}
