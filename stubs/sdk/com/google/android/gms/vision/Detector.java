// Stand-in for Google Mobile Vision's Detector.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public abstract SparseArray<T> detect(Frame frame);

    public void release() {
    }
}
