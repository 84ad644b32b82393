// Stand-in for org.webrtc.SurfaceViewRenderer: a plain SurfaceView. Media is plain, so nothing is drawn; the
// first frame it is given after init (the plain frame of a remote VideoTrack) is reported through
// onFirstFrameRendered on the caller's thread, as EglRenderer reports it from its render thread. A frame
// listener gets one grab of the plain surface (a blank bitmap of the view's size times the scale), then is
// dropped, as EglRenderer drops it after one frame.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EglRenderer.FrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        firstFrameRendered = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public synchronized void release() {
        rendererEvents = null;
        frameListeners.clear();
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.add(listener);
        handler.post(() -> {
            if (frameListeners.remove(listener)) {
                listener.onFrame(Bitmap.createBitmap(Math.max(1, (int) (getWidth() * scale)),
                        Math.max(1, (int) (getHeight() * scale)), Bitmap.Config.ARGB_8888));
            }
        });
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        synchronized (this) {
            events = firstFrameRendered ? null : rendererEvents;
            firstFrameRendered = true;
        }
        if (events != null) {
            events.onFirstFrameRendered();
        }
    }
}
