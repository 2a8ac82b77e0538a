/*
 * Rotates frames by the angle in the rotate job part, then crops them to a rectangle stored as
 * fractions of the frame. Angles of 90, 180/-180 and 270/-90 degrees are done with in-place
 * transposes and flips. Any other angle whose magnitude exceeds 0.01 degrees goes through an
 * affine warp and a crop to the rectangle from calcRect, inherited from FilterTrans2D. For video,
 * that crop is then resized back to the frame size. The crop step runs after every rotation path
 * unless setCrop(false) was called.
 */
package org.op.video.filter;

import java.awt.Rectangle;

import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterRotate extends FilterTrans2D {
    private static final String label = JavaApplication.getLabel("ctrotate");

    private boolean cropEnabled = true;

    @Override
    public String getComputingTimeProcess() {
        return label;
    }

    @Override
    public void process(Image2Process process) {
        if (!process.getJobParts().jpRotate.isEnabled()) return;

        RandomError.exception();
        Image2Process frame = (Image2Process) RandomError.makeNull(process);

        // The pre-rotation shape is captured here, because rotateAndFit needs it to scale and pad
        // the turned frame back into the original width and height.
        final double oWidth = frame.getMat().size().width;
        final double oHeight = frame.getMat().size().height;

        boolean rotated = false;

        double rotationAngle = frame.getJobParts().jpRotate.getAngle();
        if (MathTools.equals(rotationAngle, 90.0)) {
            rotated = true;

            rotateAndFit(frame, oWidth, oHeight);
        } else
        if (MathTools.equals(rotationAngle, 180.0) || MathTools.equals(rotationAngle, -180.0)) {
            rotated = true;
            rotate180(frame);
        } else
        if (MathTools.equals(rotationAngle, 270.0) || MathTools.equals(rotationAngle, -90.0)) {
            rotated = true;
            rotate180(frame);

            rotateAndFit(frame, oWidth, oHeight);
        }

        //free rotation by any other angle
        if (!rotated) {
            double rotationAngleA = -frame.getJobParts().jpRotate.getAngle();
            if (Math.abs(rotationAngleA) > 0.01) {
                boolean isImage = frame.getJob().isImage();
                Size oFSize = frame.getMat().size();
                double oH = oFSize.height;
                double oW = oFSize.width;
                Point SRC_CENTER = new Point(oW/2, oH/2);
                Mat matrix = Imgproc.getRotationMatrix2D(SRC_CENTER, rotationAngleA, 1.0);
                Mat rotImg = new Mat();
                // The rotation centre is the source centre, so the rotated content stays around
                // the source area. The output canvas is twice the size in each direction, so
                // content turned past the source edges is kept.
                Imgproc.warpAffine(frame.getMat(), rotImg, matrix, new Size(2*oW, 2*oH), Imgproc.INTER_CUBIC);
                // calcRect takes the angle in radians and, with fixRatio true, returns a rectangle
                // centred on the rotated content with the frame's aspect ratio.
                Rectangle rota =  calcRect(oW, oH, new Trans2D(0,0,rotationAngleA / 180 * Math.PI), true);

                Mat rotImgCropped = new Mat();
                Point SRC_CENTER2 = new Point(rota.x+rota.width/2, rota.y+rota.height/2);
                Imgproc.getRectSubPix(rotImg, new Size(rota.width, rota.height), SRC_CENTER2, rotImgCropped);
                // Still images keep the smaller cropped size. Video frames are scaled back to the
                // input size so every frame of the stream has equal dimensions.
                if (isImage) {
                    frame.setMat(rotImgCropped);
                } else {
                    Mat scaled = CvTools.resize(rotImgCropped, oFSize);
                    rotImgCropped.release();
                    frame.setMat(scaled);
                }
            }
        }

        //cutback frame
        if (cropEnabled) {
            Rectangle4d cutBack = frame.getJobParts().jpRotate.getCropRect();
            try {
                Mat mat = frame.getMat();

                int width = mat.width();
                int height = mat.height();

                // Fractions become pixels here, for example x=0.1 and w=0.8 on a 1920-wide frame
                // give x=192 and width=1536.
                Rectangle rect = new Rectangle(
                        (int) (cutBack.x * width),
                        (int) (cutBack.y * height),
                        (int) (cutBack.w * width),
                        (int) (cutBack.h * height));
                // A crop covering the whole frame returns early and skips the copy.
                if (rect.x==0 && rect.y ==0 && rect.width==width && rect.height==height) return;

                Mat result = new Mat();
                //crop calculated area
                rect.width = MathTools.clamp(rect.width, 2, width);
                rect.height = MathTools.clamp(rect.height, 2, height);
                rect.x = MathTools.clamp(rect.x, 0, width - rect.width);
                rect.y = MathTools.clamp(rect.y, 0, height - rect.height);
                // getRectSubPix takes a centre point, so the centre is derived from the clamped
                // rectangle with integer halving.
                Imgproc.getRectSubPix(mat, new Size(rect.width, rect.height), new org.opencv.core.Point(rect.x + rect.width / 2, rect.y + rect.height / 2), result);
                frame.setMat(result);
            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }
    }

    @Override
    public void setJob(Job job) {
    }

    public void rotate180(Image2Process cFrame) {
        rotate90(cFrame.getMat());
        rotate90(cFrame.getMat());
    }
    
    /**
     * For video not marked vertical, the turned frame is scaled to fit and padded with black
     * borders back toward the original shape. For example, 1920x1080 becomes 1080x1920 after
     * turning, is scaled to about 607x1080, and gets 656-pixel left and right borders.
     */
    private void rotateAndFit(Image2Process cFrame, double oWidth, double oHeight) {
        boolean isImage=false;
        
        rotate90(cFrame.getMat());
        isImage = cFrame.getJob().isImage();

        if (!isImage && !cFrame.getJob().isVertical()) {
            Mat mat = cFrame.getMat();

            int height = mat.height();
            int width = mat.width();

            Mat sFrame = null;
            double r = oWidth / oHeight;
            
            int top =0, left=0;
            if (r>=1.0) {
                if (height>oHeight) {
                    sFrame = CvTools.resize(mat,new Size(oHeight/r,oHeight));
                    mat.release();
                    left = (int) Math.abs(((sFrame.width()-oWidth))/2);
                } else {
                    sFrame = CvTools.resize(mat, new Size(oWidth,oHeight/r));
                    mat.release();
                    top = (int) Math.abs(((sFrame.height()-oHeight))/2);
                }
            } else {
                if (width>oWidth) {
                    sFrame = CvTools.resize(mat, new Size(oWidth, oWidth*r));
                    mat.release();
                    top = (int) Math.abs(((sFrame.height()-oHeight))/2);
                } else {
                    sFrame = CvTools.resize(mat, new Size(oHeight*r,oHeight));
                    mat.release();
                    left = (int) Math.abs(((sFrame.width()-oWidth))/2);
                }
            }
            Mat nFrame = new Mat((int)oWidth,(int)oHeight,sFrame.type());
            Core.copyMakeBorder(sFrame, nFrame, top, top, left, left, Core.BORDER_CONSTANT, new Scalar(0));
            sFrame.release();
            cFrame.setMat(nFrame);
        }
    }
    
    /**
     * A transpose followed by a flip around the vertical axis turns the matrix 90 degrees
     * clockwise, in place. Empty matrices are left untouched.
     */
    public void rotate90(Mat mat) {
        if (mat.width()<=0 || mat.height()<=0) return;
        Core.transpose(mat, mat);
        Core.flip(mat, mat, 1); 
    }

    public void setCrop(boolean crop) {
        this.cropEnabled = crop;
    }
}
