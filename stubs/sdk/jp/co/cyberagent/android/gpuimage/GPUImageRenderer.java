// Stand-in for the app's GPUImage fork's GPUImageRenderer: it keeps the face sticker it is given,
// but without OpenGL no sticker is drawn.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRenderer {

    private static String faceSticker;

    public static void setFaceSticker(String name) {
        faceSticker = name;
    }
}
