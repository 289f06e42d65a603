// Stand-in for the WebRTC engine's SurfaceViewRenderer: a view that takes frames and draws nothing.
package org.vhwebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearImage() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
