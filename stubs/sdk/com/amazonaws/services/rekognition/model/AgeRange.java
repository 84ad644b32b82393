// Stand-in for the AWS SDK's Rekognition AgeRange.
package com.amazonaws.services.rekognition.model;

public class AgeRange {

    private final Integer low;
    private final Integer high;

    /**
     * This stub takes both bounds here and never changes them; the AWS SDK class has only an empty
     * constructor and sets the bounds through setLow/setHigh or withLow/withHigh.
     */
    public AgeRange(Integer low, Integer high) {
        this.low = low;
        this.high = high;
    }

    public Integer getLow() {
        return low;
    }

    public Integer getHigh() {
        return high;
    }
}
