// Stand-in for Google Mobile Vision's Face.
package com.google.android.gms.vision.face;

import java.util.List;

/**
 * Holds landmarks only, unlike Mobile Vision's Face.
 */
public class Face {

    private final List<Landmark> landmarks;

    public Face(List<Landmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
