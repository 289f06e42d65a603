package com.pelvador.vhallrtc.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.vhwebrtc.SurfaceViewRenderer;

/**
 * Render view of a stream's video. While auto focus is off, a tap on it focuses the local camera
 * on the tapped area.
 */
public class VHRenderView extends SurfaceViewRenderer {
    // Set by Stream.addRenderView, cleared by removeRenderView.
    public Stream stream;
    private boolean mAutoFocus = true;

    public VHRenderView(Context context) {
        super(context);
    }

    public VHRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeAutoFocusEnable(boolean enable) {
        mAutoFocus = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAutoFocus || null == stream) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            stream.doOnAreaFocus((int) event.getX(), (int) event.getY(), getWidth(), getHeight());
        }
        return true;
    }
}
