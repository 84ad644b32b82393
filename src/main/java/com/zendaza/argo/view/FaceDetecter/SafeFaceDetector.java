/*
 * Wraps a face detector and pads frames smaller than the native detector handles safely: the
 * bitmap is drawn at the top-left of a larger blank one. Face positions stay the same, since the
 * picture is not moved.
 */
package com.zendaza.argo.view.FaceDetecter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

public class SafeFaceDetector extends Detector<Face> {

    private static final int MIN_DIMENSION = 147;

    private final Detector<Face> mDelegate;

    public SafeFaceDetector(Detector<Face> delegate) {
        mDelegate = delegate;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null && (bitmap.getWidth() < MIN_DIMENSION || bitmap.getHeight() < MIN_DIMENSION)) {
            Bitmap padded = Bitmap.createBitmap(Math.max(bitmap.getWidth(), MIN_DIMENSION),
                    Math.max(bitmap.getHeight(), MIN_DIMENSION), Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(bitmap, 0, 0, null);
            frame = new Frame.Builder().setBitmap(padded).build();
        }
        return mDelegate.detect(frame);
    }
}
