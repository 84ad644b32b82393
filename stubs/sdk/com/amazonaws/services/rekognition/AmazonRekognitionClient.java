// Stand-in for the AWS SDK's AmazonRekognitionClient: the service is not reachable from here, and
// it finds no face in any image.
package com.amazonaws.services.rekognition;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.rekognition.model.DetectFacesRequest;
import com.amazonaws.services.rekognition.model.DetectFacesResult;

public class AmazonRekognitionClient implements AmazonRekognition {

    public AmazonRekognitionClient(AWSCredentials credentials) {
    }

    @Override
    public DetectFacesResult detectFaces(DetectFacesRequest request) {
        return new DetectFacesResult();
    }
}
