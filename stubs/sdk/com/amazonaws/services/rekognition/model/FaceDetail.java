// Stand-in for the AWS SDK's Rekognition FaceDetail.
package com.amazonaws.services.rekognition.model;

public class FaceDetail {

    private final AgeRange ageRange;
    private final Gender gender;

    public FaceDetail(AgeRange ageRange, Gender gender) {
        this.ageRange = ageRange;
        this.gender = gender;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    public Gender getGender() {
        return gender;
    }
}
