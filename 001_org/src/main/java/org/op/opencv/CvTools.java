/*
 * Static OpenCV helpers that convert between BufferedImage and Mat, resize, split channels,
 * sharpen, encode images and release Mats. The static initializer loads the native library before
 * IMGPROCERR is built, because building that field already creates a native Mat, so the two static
 * parts must stay in this order. Methods that build a Mat allocate a new one and return it without
 * changing the input Mat. The caller owns each returned Mat and frees it with release, which also
 * accepts null and collections.
 */
package org.op.opencv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.op.tools.misc.ImageTools;
import org.op.tools.misc.ResourceLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** OpenCV helpers; every method that returns a Mat returns a new one */
public class CvTools {
    static {
        // Static parts run in textual order, so this must stay above IMGPROCERR, whose getMat call
        // creates a native Mat.
        CvLib.loadLibrary();
    }

    /** the "processing error" placeholder image */
    public static final Mat IMGPROCERR = getMat(ResourceLoader.getImage(CvTools.class.getResourceAsStream("/org/op/tools/res/img_proc_err.jpg")));

    public static Mat convertColorMode(Mat src, int cvtColorCode) {
        Mat dst = new Mat();
        Imgproc.cvtColor(src, dst, cvtColorCode);
        return dst;
    }

    public static Mat resize(Mat src, Size size) {
        Mat dst = new Mat();
        // INTER_AREA averages source pixels, which suits shrinking; the 0, 0 scale factors are
        // ignored because an explicit size is given.
        Imgproc.resize(src, dst, size, 0, 0, Imgproc.INTER_AREA);
        return dst;
    }

    /** the largest size of the aspect ratio of w x h that fits into maxW x maxH */
    public static Size fitIn(double w, double h, double maxW, double maxH) {
        // The smaller scale factor keeps both sides within bounds, e.g. 1920x1080 into 800x600
        // gives min(0.4167, 0.5556), so 800x450.
        double ratio = Math.min(maxW / w, maxH / h);
        return new Size(Math.round(w * ratio), Math.round(h * ratio));
    }

    public static void release(Mat m) {
        if (m != null) {
            m.release();
        }
    }

    public static void release(Collection<Mat> mats) {
        if (mats != null) {
            for (Mat m : mats) {
                release(m);
            }
        }
    }

    public static List<Mat> getChannels(Mat m) {
        List<Mat> channels = new ArrayList<>();
        // Core.split fills the list with one new single-channel Mat per channel, and the caller
        // must release each of them.
        Core.split(m, channels);
        return channels;
    }

    public static void saveImg(Mat m, String path) {
        Imgcodecs.imwrite(path, m);
    }

    /** a 3-channel BGR image */
    public static Mat loadImage(String path) {
        return Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR);
    }

    public static List<Mat> loadImages(String[] paths, int imreadFlags) {
        List<Mat> mats = new ArrayList<>();
        for (String path : paths) {
            mats.add(Imgcodecs.imread(path, imreadFlags));
        }
        return mats;
    }

    /** any BufferedImage as 8UC3 BGR; null for null */
    public static Mat getMat(BufferedImage img) {
        if (img == null) {
            return null;
        }
        // CV_8UC3 expects bytes in B,G,R order, which only TYPE_3BYTE_BGR stores, so any other
        // image type is converted first.
        BufferedImage bgr = img.getType() == BufferedImage.TYPE_3BYTE_BGR ? img : ImageTools.convert(img, BufferedImage.TYPE_3BYTE_BGR);
        Mat m = new Mat(bgr.getHeight(), bgr.getWidth(), CvType.CV_8UC3);
        // Copies the whole raster in one call; its length is rows x cols x 3 because the image is
        // 3-byte BGR.
        m.put(0, 0, ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData());
        return m;
    }

    /** an 8UC3 BGR (or 8UC1 gray) Mat as BufferedImage */
    public static BufferedImage getImage(Mat m) {
        // One channel becomes a gray image and any other count becomes 3-byte BGR; get then copies
        // the Mat bytes straight into the image's backing array.
        int type = m.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage img = new BufferedImage(m.cols(), m.rows(), type);
        m.get(0, 0, ((DataBufferByte) img.getRaster().getDataBuffer()).getData());
        return img;
    }

    public static MatOfPoint2f getPoint2f(MatOfPoint pts) {
        MatOfPoint2f result = new MatOfPoint2f();
        // An empty point set yields an empty MatOfPoint2f; otherwise convertTo turns the integer
        // coordinates into 32-bit floats.
        if (!pts.empty()) {
            pts.convertTo(result, CvType.CV_32FC2);
        }
        return result;
    }

    /** unsharp mask; amount 1.0 leaves the image as it is */
    public static Mat sharpenUSM(Mat src, double amount) {
        Mat blurred = new Mat();
        // Size 0,0 lets OpenCV derive the kernel size from sigma 3.
        Imgproc.GaussianBlur(src, blurred, new Size(0, 0), 3);
        Mat dst = new Mat();
        // dst = src*amount + blurred*(1-amount); amount 1.5 gives 1.5*src - 0.5*blurred, which
        // pushes edges away from their blurred value.
        Core.addWeighted(src, amount, blurred, 1 - amount, 0, dst);
        blurred.release();
        return dst;
    }

    /** the Mat encoded as BMP; null on failure */
    public static InputStream getImageInputStream(Mat m) {
        MatOfByte buf = new MatOfByte();
        // imencode returns false when the Mat cannot be encoded, and then null is returned; on
        // success the stream reads a Java array copied from the encoded buffer.
        if (!Imgcodecs.imencode(".bmp", m, buf)) {
            return null;
        }
        return new ByteArrayInputStream(buf.toArray());
    }
}
