// Stand-in for the app's GPUImage fork's MlKitAvailability: no ML Kit check ever runs here, so
// its unavailability is never determined.
package jp.co.cyberagent.android.gpuimage.sticker;

public final class MlKitAvailability {

    public static boolean isDeterminedUnavailable() {
        return false;
    }
}
