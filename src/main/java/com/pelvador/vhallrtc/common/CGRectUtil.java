/*
 * Computes where a source frame should be drawn inside a container while keeping its aspect ratio.
 * The fit calculation shows the whole frame centered, with empty bands on one axis. The fill
 * calculation covers the container and centers the overflow past its edges. Both compare the
 * source-to-container ratios of width and height to pick which side to pin to the container. They
 * then scale the other side proportionally and offset it by half the difference, in
 * container-local coordinates.
 */
package com.pelvador.vhallrtc.common;

/**
 * 根据容器尺寸计算视图的适应/填充区域
 */
public class CGRectUtil {
    /**
     * Mutable rectangle with public float fields; the calculators return new instances except when
     * the ratios are equal.
     */
    public static class CGRect{
        public float x;
        public float y;
        public float width;
        public float height;
        public CGRect(float x,float y,float w,float h){
            this.x = x;
            this.y = y;
            this.width = w;
            this.height  =h;
        }
    }

    public static String toStringWithRect(CGRect rect){
        return "X:"+rect.x+" Y:"+rect.y+" Width:"+rect.width+" Height:"+rect.height;
    }

    public static CGRect adjustFitScreenFrame(CGRect originRect, CGRect containerRect){
        // A zero-sized container would make the ratios divide by zero, so an all-zero rectangle is
        // returned instead.
        if (containerRect.width == 0 || containerRect.height == 0){
            return  new CGRect(0,0,0,0);// 异常情况
        }
        // A larger width ratio means the source is relatively wider, e.g. source 1920x1080 in
        // container 1000x1000 gives 1.92 against 1.08.
        float wScale = originRect.width / containerRect.width;
        float hScale = originRect.height / containerRect.height;
        if (wScale > hScale) {// will be full with width
            float scaledWidth = containerRect.width;
            float scaledHeight = containerRect.width / originRect.width * originRect.height;
            // The offset is positive here, centering the frame with empty bands: in the example,
            // height 562.5 gives y = 218.75.
            float startPointY = -(scaledHeight - containerRect.height)/2;
            return new CGRect(0, startPointY, scaledWidth, scaledHeight);
        } else if (wScale < hScale) {// will be full with height
            float scaledHeight = containerRect.height;
            float scaledWidth = containerRect.height / originRect.height * originRect.width;
            float startPointX = -(scaledWidth - containerRect.width)/2;
            return new CGRect(startPointX, 0, scaledWidth, scaledHeight);
        }
        // With equal ratios the caller's container object itself has its origin zeroed and is
        // returned, not a copy.
        containerRect.x = 0;
        containerRect.y = 0;
        return containerRect;
    }


    public static CGRect adjustFillScreenFrame(CGRect originRect, CGRect containerRect) {
        if (containerRect.width == 0 || containerRect.height == 0){
            return  new CGRect(0,0,0,0);// 异常情况
        }
        float wScale = originRect.width / containerRect.width;
        float hScale = originRect.height / containerRect.height;
        if (wScale > hScale) {// will be full with height
            float scaledHeight = containerRect.height;
            // Pinning height makes width overflow: 1920x1080 into 1000x1000 gives width about
            // 1777.8 and x about -388.9, cropping equally on both sides.
            float scaledWidth = containerRect.height / originRect.height * originRect.width;
            float startPointX = -(scaledWidth - containerRect.width)/2;
            return new CGRect(startPointX, 0, scaledWidth, scaledHeight);
        } else if (wScale < hScale) {// will be full with width
            float scaledWidth = containerRect.width;
            float scaledHeight = containerRect.width / originRect.width * originRect.height;
            float startPointY = -(scaledHeight - containerRect.height)/2;
            return new CGRect(0, startPointY, scaledWidth, scaledHeight);
        }
        containerRect.x = 0;
        containerRect.y = 0;
        return containerRect;
    }

}
