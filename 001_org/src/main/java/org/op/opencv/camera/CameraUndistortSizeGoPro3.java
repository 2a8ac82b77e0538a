/*
 * Picks the size an image should be treated as before undistortion, from its resolution and a lens
 * field-of-view letter. 4000x3000 and 3920x2160 map to 4000x3000, 1920x1080 and 1280x720 depend on
 * the lens, and anything else gets 4000x3000.
 */
package org.op.opencv.camera;

import org.opencv.core.Size;

@Deprecated
public class CameraUndistortSizeGoPro3 implements ICameraUndistortSize {

    /**
     * @param fov w, m, s  | null
     */
    @Override
    public Size getSizeForImageToUndistort(Size size, Object fov) {

        int w = (int) size.width;
        int h = (int) size.height;
        // String.valueOf turns null into "null", so a missing lens is handled like "w"; case and
        // surrounding spaces are ignored, so " M" matches "m".
        String lens = String.valueOf(fov).toLowerCase().trim();

        if ((w == 4000 && h == 3000) || (w == 3920 && h == 2160)) {
            return new Size(4000, 3000);
        }

        if (w == 1920 && h == 1080) {
            if (lens.equals("w") || lens.equals("null")) {
                return new Size(2000, 1500);
            } else if (lens.equals("m")) {
                return new Size(3000, 2250);
            } else if (lens.equals("s")) {
                return new Size(4000, 3000);
            }
        }

        // For 1280x720 with lens "m" the result is 2000x1500; an unknown letter falls through to
        // 4000x3000.
        if (w == 1280 && h == 720) {
            if (lens.equals("w") || lens.equals("null")) {
                return new Size(1333, 1000);
            } else if (lens.equals("m")) {
                return new Size(2000, 1500);
            } else if (lens.equals("s")) {
                return new Size(2640, 1980);
            }
        }

        return new Size(4000, 3000);
    }

}
