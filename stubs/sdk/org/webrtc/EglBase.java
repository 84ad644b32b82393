// Stand-in for org.webrtc.EglBase: a plain context without GL and without a surface.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public boolean hasSurface() {
        return false;
    }

    public void release() {
    }
}
