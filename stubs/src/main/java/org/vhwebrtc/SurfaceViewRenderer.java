// Stand-in for the WebRTC engine's SurfaceViewRenderer: a view that takes frames and reports them to its events; no GL drawing.
package org.vhwebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents mRendererEvents;
    private boolean mReleased;
    private boolean mMirror;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mFrameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        mRendererEvents = rendererEvents;
        mReleased = false;
        clearImage();
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    // Forgets the shown frame, so the next frame counts as a first frame again.
    public synchronized void clearImage() {
        mFrameWidth = 0;
        mFrameHeight = 0;
        mFrameRotation = 0;
    }

    public synchronized void release() {
        mReleased = true;
        mRendererEvents = null;
        clearImage();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first, changed;
        int width = frame.getBuffer().getWidth(), height = frame.getBuffer().getHeight();
        synchronized (this) {
            if (mReleased) {
                return;
            }
            first = 0 == mFrameWidth;
            changed = width != mFrameWidth || height != mFrameHeight || frame.getRotation() != mFrameRotation;
            mFrameWidth = width;
            mFrameHeight = height;
            mFrameRotation = frame.getRotation();
            events = mRendererEvents;
        }
        if (null != events) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (changed) {
                events.onFrameResolutionChanged(width, height, frame.getRotation());
            }
        }
    }
}
