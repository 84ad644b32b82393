// Stand-in for the AWS SDK's Rekognition Image.
package com.amazonaws.services.rekognition.model;

import java.nio.ByteBuffer;

public class Image {

    private ByteBuffer bytes;

    public Image withBytes(ByteBuffer bytes) {
        this.bytes = bytes;
        return this;
    }
}
