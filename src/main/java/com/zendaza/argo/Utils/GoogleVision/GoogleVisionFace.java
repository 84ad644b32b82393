/*
 * Runs the Google Play services face detector on one still bitmap and decides, for each face
 * found, whether the detected landmarks include both eyes, the bottom of the mouth and the nose
 * base. Each landmark type found is set as a bit in a long mask, which must hold every bit of a
 * mask built from those four required types. The callback's onSuccess or onFailure is called with
 * null, once per face. A null bitmap, no faces, or a StackOverflowError during detection each
 * produce a single onFailure.
 */
package com.zendaza.argo.Utils.GoogleVision;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.view.FaceDetecter.SafeFaceDetector;

import java.util.List;

public class GoogleVisionFace {

    static final String TAG = "GoogleVisionFace";

    /**
     * The callback may be null, in which case detection still runs but nothing is reported.
     */
    public static void detectFace(Context context, Bitmap bitmap, final Utils.ActionCallback<Void> callback) {
        // create a face detector Builder
        FaceDetector.Builder detectorBuilder = new FaceDetector.Builder(context);
        // Tracking is turned off because the image is a single still frame, not part of a video
        // stream.
        detectorBuilder.setTrackingEnabled(false);
        // All landmarks are requested because the mask check needs the eye, mouth and nose
        // positions.
        detectorBuilder.setLandmarkType(FaceDetector.ALL_LANDMARKS);

        // create a Detector for detecting a face
        FaceDetector detector = detectorBuilder.build();
        SafeFaceDetector safeDetector = new SafeFaceDetector(detector);

        try {

        if (bitmap != null) {
            // build a frame from the bitmap
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();

            // detect the face
            SparseArray<Face> faces = safeDetector.detect(frame);

            // Zero faces is reported as a failure.
            if (faces.size() > 0) {
                // collect each face's landmarks into a bit mask and compare it with the required mask
                for(int i=0;i<faces.size();i++) {
                    List<Landmark> landmarks = faces.valueAt(i).getLandmarks();

                    // The type name is used only in the log line below.
                    String type = "unknown";
                    // starts with no landmark bit set
                    long statMask = 0;
                    for (Landmark landmark : landmarks) {
                        switch (landmark.getType()) {
                            case Landmark.LEFT_CHEEK:
                                type = "left cheek";
                                break;
                            case Landmark.BOTTOM_MOUTH:
                                type = "mouth";
                                break;
                            case Landmark.LEFT_MOUTH:
                                type = "left mouth";
                                break;
                            case Landmark.RIGHT_EYE:
                                type = "right eye";
                                break;
                            case Landmark.NOSE_BASE:
                                type = "nose";
                                break;
                            case Landmark.RIGHT_MOUTH:
                                type = "right mouth";
                                break;
                            case Landmark.RIGHT_CHEEK:
                                type = "right cheek";
                                break;
                            case Landmark.LEFT_EYE:
                                type = "left eye";
                                break;
                            default:
                                type = "unknown";
                                break;
                        }
                        CustomLog.v(TAG, "landmark type : " + landmark.getType() + " , " + type + " , " + landmark.getPosition());
                        // The shift is done in int and then widened to long; a landmark type that
                        // appears twice sets the same bit again.
                        statMask |= 1 << landmark.getType();
                    }
                    // The face passes when the collected mask holds every bit of the required mask.
                    if ((~statMask & ((1 << Landmark.LEFT_EYE) | (1 << Landmark.RIGHT_EYE) | (1 << Landmark.BOTTOM_MOUTH) | (1 << Landmark.NOSE_BASE))) == 0) {
                        if(callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if(callback != null) {
                            callback.onFailure(null);
                        }
                    }
                    // This rebuilds the required mask only for the log line below.
                    long requiredMask = (1 << Landmark.LEFT_EYE) | (1 << Landmark.RIGHT_EYE) | (1 << Landmark.BOTTOM_MOUTH) | (1 << Landmark.NOSE_BASE);
                    CustomLog.v(TAG, "face mask state :  , " + requiredMask + " , " + statMask);
                }

            } else {
                if(callback != null) {
                    callback.onFailure(null);
                }
            }

        } else {
            if(callback != null) {
                callback.onFailure(null);
            }
        }
        } catch (StackOverflowError e) {
            if(callback != null) {
                callback.onFailure(null);
            }
        } finally {
            detector.release();
        }
    }

}
