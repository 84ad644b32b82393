/*
 * Sends a bitmap to the Amazon Rekognition face detection service and reports every detected face,
 * or an error text, through a FaceCallback. Credentials are supplied by an anonymous
 * AWSCredentials that reads static key fields on BaseActivity. The bitmap is encoded to JPEG in
 * memory and sent as raw image bytes.
 */
package com.zendaza.argo.Utils.AwsRekognition;

import android.graphics.Bitmap;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.Attribute;
import com.amazonaws.services.rekognition.model.DetectFacesRequest;
import com.amazonaws.services.rekognition.model.DetectFacesResult;
import com.amazonaws.services.rekognition.model.FaceDetail;
import com.amazonaws.services.rekognition.model.Image;
import com.zendaza.argo.Base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class AwsRekognition {

    static String TAG = "AwsRekognition";
    public interface FaceCallback {
        public void faceDetected(FaceDetail faceDetail);
        public void faceError(String errorMessage);
    }


    /**
     * The keys are read from BaseActivity each time the client asks for them, so the values
     * current at request time are used.
     */
    static AWSCredentials awsCredentials = new AWSCredentials() {
        @Override
        public String getAWSAccessKeyId() {
            return BaseActivity.AWS_REKOGNITION_ACCESS_KEY_ID;
        }

        @Override
        public String getAWSSecretKey() {
            return BaseActivity.AWS_REKOGNITION_SECRET_KEY;
        }
    };

    /**
     * Builds a new client on every call, and detectFaces blocks the calling thread until the
     * service replies.
     */
    public static void awsFace(Bitmap bitmap, final FaceCallback callback) {
        AmazonRekognition rekognitionClient = new AmazonRekognitionClient(awsCredentials);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG as close as possible to the bitmap, at the cost of a larger
        // request.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bitmapdata = stream.toByteArray();
        ByteBuffer imageBytes = ByteBuffer.wrap(bitmapdata);

        Image image = new Image();
        image.withBytes(imageBytes);

        DetectFacesRequest request = new DetectFacesRequest();
        request.setImage(image);
        // Asks for the full set of face attributes rather than the service's default subset.
        request.withAttributes(Attribute.ALL.toString());

        try {
            DetectFacesResult result = rekognitionClient.detectFaces(request);
            List<FaceDetail> faceDetails = result.getFaceDetails();

            // faceDetected runs once for each face; an empty result calls neither callback.
            for (FaceDetail face : faceDetails) {
                if (request.getAttributes().contains( Attribute.ALL.toString())) {
                        callback.faceDetected(face);
                } else {
                    //Assume "DEFAULT" case.
                    System.out.println("Here's the default set of attributes:");
                }
            }
        } catch (AmazonClientException | IllegalArgumentException e) {
            // Client-side, service and argument errors become faceError with the exception text;
            // other runtime exceptions reach the caller.
            callback.faceError(e.toString());
        }
    }

}
