/*
 * Loads OpenCV's native library on the first call; later calls return at once.
 */
package org.op.opencv;

/** loads OpenCV's native library once */
public class CvLib {
    private static boolean loaded = false;

    public static synchronized void loadLibrary() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally();
            loaded = true;
        }
    }
}
