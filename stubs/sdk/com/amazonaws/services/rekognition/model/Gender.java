// Stand-in for the AWS SDK's Rekognition Gender ("Male" / "Female").
package com.amazonaws.services.rekognition.model;

public class Gender {

    private final String value;

    public Gender(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
