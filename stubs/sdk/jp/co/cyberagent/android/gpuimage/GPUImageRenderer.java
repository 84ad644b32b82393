// Stand-in for the app's GPUImage fork's GPUImageRenderer: without OpenGL no sticker is drawn.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRenderer {

    public static void setFaceSticker(String name) {
    }
}
