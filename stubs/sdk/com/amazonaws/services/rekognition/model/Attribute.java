// Stand-in for the AWS SDK's Rekognition Attribute.
package com.amazonaws.services.rekognition.model;

public enum Attribute {
    DEFAULT, ALL
}
