// Stand-in for the app's GPUImage fork: there is no OpenGL here, so nothing is drawn, the camera
// is not read, and no frame ever reaches a frame listener. It keeps the filter it is given, as the
// library does.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    private GPUImageFilter filter;

    public interface ErrorListener {
        void onError(Throwable error);
    }

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    /** The error listener is for GL failures, which cannot happen without GL. */
    public GPUImage(Context context, ErrorListener errorListener) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
    }

    public void addFrameListener(FrameListener listener) {
    }
}
