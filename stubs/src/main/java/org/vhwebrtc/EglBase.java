// Stand-in for the WebRTC engine's EglBase; no GL here, it only keeps a context object.
package org.vhwebrtc;

public class EglBase {
    public static class Context {
    }

    private Context mContext = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    public void release() {
        mContext = null;
    }
}
