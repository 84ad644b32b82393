// Stand-in for the AWS SDK's Rekognition DetectFacesResult.
package com.amazonaws.services.rekognition.model;

import java.util.ArrayList;
import java.util.List;

public class DetectFacesResult {

    private final List<FaceDetail> faceDetails = new ArrayList<>();

    public List<FaceDetail> getFaceDetails() {
        return faceDetails;
    }
}
