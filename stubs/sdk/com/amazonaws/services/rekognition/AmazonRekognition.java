// Stand-in for the AWS SDK's AmazonRekognition.
package com.amazonaws.services.rekognition;

import com.amazonaws.services.rekognition.model.DetectFacesRequest;
import com.amazonaws.services.rekognition.model.DetectFacesResult;

public interface AmazonRekognition {
    DetectFacesResult detectFaces(DetectFacesRequest request);
}
