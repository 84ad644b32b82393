// Stand-in for the AWS SDK's Rekognition DetectFacesRequest.
package com.amazonaws.services.rekognition.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetectFacesRequest {

    private Image image;
    private final List<String> attributes = new ArrayList<>();

    public void setImage(Image image) {
        this.image = image;
    }

    public DetectFacesRequest withAttributes(String... attributes) {
        this.attributes.addAll(Arrays.asList(attributes));
        return this;
    }

    public List<String> getAttributes() {
        return attributes;
    }
}
