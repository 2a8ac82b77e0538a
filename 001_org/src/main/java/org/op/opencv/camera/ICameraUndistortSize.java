/*
 * Maps an image size and lens setting to the size used for undistortion.
 */
package org.op.opencv.camera;

import org.opencv.core.Size;

@Deprecated
public interface ICameraUndistortSize {
    Size getSizeForImageToUndistort(Size size, Object fov);
}
