// Stand-in for the app's GPUImage fork: there is no OpenGL here, so nothing is drawn and the camera
// is not read. A frame listener gets one grab of the plain surface (a blank bitmap of the view's
// size), then is dropped. It keeps the filter it is given, as the library does.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    private GPUImageFilter filter;
    private GLSurfaceView view;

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
        this.view = view;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
    }

    public void addFrameListener(FrameListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFrame(
                Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }
}
