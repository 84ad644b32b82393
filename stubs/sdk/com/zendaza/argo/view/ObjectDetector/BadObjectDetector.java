// Stand-in for the app's on-device bad-object detector (a TensorFlow Lite model, ArgoConstants.TF_API_MODEL_FILE
// with its labels TF_API_LABELS_FILE), which cannot be had here: it finds nothing in any frame.
package com.zendaza.argo.view.ObjectDetector;

import android.graphics.Bitmap;

import com.zendaza.argo.Fragment.CallPagerFragment;

public class BadObjectDetector implements CallPagerFragment.ObjectDetector {

    @Override
    public boolean isBadObject(Bitmap bitmap) {
        return false;
    }
}
