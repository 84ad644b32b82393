// Stand-in for Google Mobile Vision's FaceDetector: the face model is not on this device, so no
// face is ever found.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {

    public static final int ALL_LANDMARKS = 1;

    @Override
    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<>();
    }

    /** Tracking and landmarks change what a found face carries; none is found here. */
    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
